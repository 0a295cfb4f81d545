/*
 * Robolectric tests that launch the app against a live SQL Server reached through Connect, then
 * inspect the SQLite files it leaves under KIT. Each test seeds the server tables, which are
 * emptied before every test, or the device databases, runs start() one or more times, and compares
 * rows flattened to text. start() returns only after a marker task queued on AsyncTask's serial
 * executor has run, so anything the activity queued there earlier has finished before the
 * assertions.
 */
package com.example.staffevidence;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Connect server = new Connect();
    private final String kit = Environment.getExternalStorageDirectory() + "/KIT/";

    /**
     * Opens a fresh connection for each statement and closes it afterwards, so no connection
     * outlives a call.
     */
    private void office(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(server.db_connect_string, server.db_userid, server.db_password)) {
            con.createStatement().executeUpdate(sql);
        }
    }

    /**
     * Flattens a result into text: columns are joined by ',' and each row ends with ';'. Two rows
     * of two columns give "a,b;c,d;", no rows give "", and SQL NULL appears as "null".
     */
    private String officeRows(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection con = DriverManager.getConnection(server.db_connect_string, server.db_userid, server.db_password)) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            while (rs.next()) {
                // JDBC columns start at 1, so the last column is the one where i equals the count
                // and gets ';'.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
            }
        }
        return rows.toString();
    }

    /**
     * Same format as officeRows, read from a KIT database file; CREATE_IF_NECESSARY means a
     * missing file is created empty rather than failing to open.
     */
    private String deviceRows(String file, String sql) {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(kit + file, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // Cursor columns start at 0, so the last one is count - 1.
            for (int i = 0; i < c.getColumnCount(); i++) rows.append(c.getString(i)).append(i < c.getColumnCount() - 1 ? "," : ";");
        }
        c.close();
        db.close();
        return rows.toString();
    }

    /**
     * Resolves the launcher activity from the package manifest and drives it through setup().
     */
    private void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.staffevidence");
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        CountDownLatch synced = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countDown happens only
        // after earlier queued tasks have completed.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        synced.await();
    }

    private void device(String file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(kit + file, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        db.execSQL(sql);
        db.close();
    }

    @Before
    public void emptyOffice() throws Exception {
        office("DELETE FROM users");
        office("DELETE FROM RaportetPika23");
    }

    @Test
    public void startDownloadsTheStaffWithAPassword() throws Exception {
        // Dren's Password is NULL, and the expected rows below leave Dren out.
        office("INSERT INTO users(FullName, Password, IDCARD) VALUES ('Ana', 'p1', 'A1'), ('Besa', 'p2', 'B2'), ('Dren', NULL, 'D4')");
        start();
        // The expected values hold IDCARD values in the FullName column.
        assertEquals("A1,p1;B2,p2;", deviceRows("Users.db", "SELECT FullName, Password FROM Users ORDER BY FullName"));
    }

    @Test
    public void downloadUpdatesByIdcardAndDropsWhatTheServerDropped() throws Exception {
        office("INSERT INTO users(FullName, Password, IDCARD) VALUES ('Ana', 'p1', 'A1'), ('Besa', 'p2', 'B2')");
        start();
        office("UPDATE users SET Password = 'p9' WHERE IDCARD = 'A1'");
        office("DELETE FROM users WHERE IDCARD = 'B2'");
        office("INSERT INTO users(FullName, Password, IDCARD) VALUES ('Cen', 'p9', 'C3')");
        start();
        // After the second start, A1 carries its new password, B2 is gone, C3 has been added, and
        // Updated reads 0 on every row.
        assertEquals("A1,p9,0;C3,p9,0;", deviceRows("Users.db", "SELECT FullName, Password, Updated FROM Users ORDER BY FullName"));
    }

    @Test
    public void uploadMarksTheFirstRunThenSendsTheNewRecordsInOrder() throws Exception {
        start();
        // Without config, the next start meets a first run: the expected LastID is 1 and the
        // server stays empty, so the 'old' record is counted but not sent.
        device("staffevidence.db", "DROP TABLE config");
        device("staffevidence.db", "INSERT INTO Raportet(User, HyrjeP, Koha, Dzy, Hzy, SoftID) VALUES ('A1', 1, '08:00', 0, 0, 'old')");
        start();
        assertEquals("1;", deviceRows("staffevidence.db", "SELECT LastID FROM config"));
        assertEquals("", officeRows("SELECT [User] FROM RaportetPika23"));
        // the second record is refused by the server (HyrjeP out of its INT range): the third waits behind it
        device("staffevidence.db", "INSERT INTO Raportet(User, HyrjeP, DaljeP, DaljePa, KthimPa, Koha, Dzy, Hzy, SoftID) VALUES "
                + "('O''Neil', 1, 2, 3, 4, '16:30', 7, 8, 'T5'), ('A1', 3000000000, 0, 0, 0, '17:00', 0, 0, 'T5'), ('A1', 1, 0, 0, 0, '18:00', 0, 0, 'T5')");
        start();
        // The doubled quote in the insert arrives as O'Neil. Pika is filled as Pika23 and Synced
        // as 0, while the refused second record and the one behind it are absent.
        assertEquals("O'Neil,1,2,3,4,16:30,T5,8,7,Pika23,0;", officeRows("SELECT [User], HyrjeP, DaljeP, DaljePa, KthimPa, Koha, SoftID, Hzy, Dzy, Pika, Synced FROM RaportetPika23"));
        assertEquals("2;", deviceRows("staffevidence.db", "SELECT LastID FROM config"));
    }

    @Test
    public void serverDownKeepsTheUsersAndLastIdUntilItIsBack() throws Exception {
        office("INSERT INTO users(FullName, Password, IDCARD) VALUES ('Ana', 'p1', 'A1')");
        start();
        device("staffevidence.db", "INSERT INTO Raportet(User, Koha, SoftID) VALUES ('A1', '09:00', 'T5')");
        // setProperty returns the previous URL, which is restored in finally. Port 1 makes the
        // server unreachable for any Connect built during this start; the test's own server field
        // keeps the URL it read when it was built.
        String office = System.setProperty("db_connect_string", "jdbc:jtds:sqlserver://localhost:1/StaffEvidence");
        try {
            start();
        } finally {
            System.setProperty("db_connect_string", office);
        }
        assertEquals("A1,p1;", deviceRows("Users.db", "SELECT FullName, Password FROM Users"));
        // With the server down, users and LastID stay untouched; the next start uploads the 09:00
        // record and moves LastID to 1.
        assertEquals("0;", deviceRows("staffevidence.db", "SELECT LastID FROM config"));
        start();
        assertEquals("09:00;", officeRows("SELECT Koha FROM RaportetPika23"));
        assertEquals("1;", deviceRows("staffevidence.db", "SELECT LastID FROM config"));
    }
}
