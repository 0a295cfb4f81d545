/*
 * Holds the SQL Server JDBC URL, user and password, each read from a system property with a local
 * fallback.
 */
package com.example.staffevidence;

public class Connect {
    public String db_connect_string = System.getProperty("db_connect_string", "jdbc:jtds:sqlserver://localhost:1433/StaffEvidence");
    public String db_userid = System.getProperty("db_userid", "sa");
    public String db_password = System.getProperty("db_password", "");
}
