-- Stand-in for the office SQL Server (run by H2 in MSSQLServer mode): the two tables that the sync uses.
CREATE TABLE IF NOT EXISTS users (
    UserID INT IDENTITY PRIMARY KEY,
    FullName VARCHAR(100),
    Sector VARCHAR(100),
    Password VARCHAR(100),
    IDCARD VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS RaportetPika23 (
    ID INT IDENTITY PRIMARY KEY,
    [User] VARCHAR(100),
    HyrjeP INT,
    DaljeP INT,
    DaljePa INT,
    KthimPa INT,
    Koha VARCHAR(50),
    SoftID VARCHAR(100),
    Hzy INT,
    Dzy INT,
    Pika VARCHAR(20),
    KohaI VARCHAR(50),
    Synced VARCHAR(1)
);
