/*
 * Runs a background upload of reports from the local staffevidence.db file in the KIT folder on
 * external storage to a SQL Server table, through the jTDS JDBC driver. The outer newdownload
 * starts an AsyncTask whose background step calls newupload. newupload creates the config and
 * Raportet tables if needed, then either seeds the last-sent ID or hands newer rows to syncupload.
 * syncupload sends rows one at a time through ngarkoshenimet, which inserts with bound parameters
 * and advances LastID through updaterecord. The loop stops at the first failed insert by checking
 * the shared hec flag.
 */
package com.example.staffevidence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Newsyncupload {
    /**
     * Bound as the Pika parameter of every insert; the table name RaportetPika23 is fixed in the
     * SQL text.
     */
    public String Pika="Pika23";
    Connect co=new Connect();
    /**
     * Starts the upload task and returns before any work is done.
     */
    public void newdownload()
    {
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute("upload");
    }
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        private String resp;
        SQLiteDatabase db; List <String> Userat =new ArrayList<>(); SQLiteDatabase mydb;
        String path = Environment.getExternalStorageDirectory().toString()+"/KIT";
        String dbpath = path+"/";       String filen = "Users.db";String filenn = "staffevidence.db";
        /**
         * hec records whether the latest server insert succeeded; syncupload reads it to decide
         * whether to go on.
         */
        public int RIDM=0; public boolean hec=false;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Syncing...");
            try {
                newupload();
            }
            catch (Exception e) {
                e.printStackTrace();
                // The message becomes the result passed to onPostExecute; after a normal run resp
                // stays null.
                resp=e.getMessage();
            }
            return resp;
        }
        @Override
        protected void onPostExecute(String result) {

        }
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(String... text) {

        }
        /**
         * Delegates to newupload, so both entry names run the same upload.
         */
        public void newdownload() throws SQLException {
            newupload();
        }

        public void newupload() throws SQLException {
            try{
                mydb= SQLiteDatabase.openDatabase(dbpath+filenn,null, SQLiteDatabase.CREATE_IF_NECESSARY);
                mydb.execSQL("CREATE TABLE if not exists config" +
                        "(UserID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+
                        ",LastID INTEGER)");
                // This column order fixes the indexes that syncupload reads: 7 is Dzy, 8 is Hzy
                // and 9 is SoftID.
                mydb.execSQL("CREATE TABLE if not exists Raportet" +
                        "(RID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                        ", User TEXT, HyrjeP INTEGER, DaljeP INTEGER, DaljePa INTEGER, KthimPa INTEGER" +
                        ", Koha TEXT, Dzy INTEGER, Hzy INTEGER, SoftID TEXT)");
                Cursor cursor = mydb.rawQuery("SELECT LastID FROM Config",null);
                int nr=cursor.getCount();
                Log.w("COUNT -> ",""+cursor.getCount());
                // A LastID row means earlier progress exists, so every report above that ID is
                // sent.
                if(nr>0 && cursor.moveToNext()){
                    int MAXRID = cursor.getInt(0);
                    syncupload(MAXRID,1);
                    RIDM=MAXRID;
                }
                else {
                    // On an empty Raportet, MAX yields one NULL row; the concatenation logs it as
                    // null and getInt reads 0, so LastID is seeded to 0 and the next run sends
                    // every report.
                    Cursor rap = mydb.rawQuery("SELECT MAX(RID) as ID FROM Raportet",null);
                    int nmr=rap.getCount();
                    if(nmr>0 && rap.moveToNext()){
                        Log.e("MAXRID",""+rap.getString(0));
                        int MAXRID = rap.getInt(0);
                        // Nothing is uploaded on this path: reports present at seeding time count
                        // as already sent.
                        mydb.execSQL("Insert into config(LastID) values("+MAXRID+");");
                    }
                }
                cursor.close();
            }
            catch(Exception e){
                Log.w("Exception",e.toString());
            }
        }
        public void syncupload(int MAXRID,int lloji){
            try
            {
                mydb= SQLiteDatabase.openDatabase(dbpath+filenn,null, SQLiteDatabase.CREATE_IF_NECESSARY);
                // Rows come back in cursor order, since the query has no ORDER BY, and the lloji
                // argument is not read.
                Cursor cursor=mydb.rawQuery("SELECT * FROM Raportet where RID > "+MAXRID,null);
                int nr=cursor.getCount();
                Log.w("counti tek > RID",nr+"-maxrid-"+MAXRID);
                if (cursor != null && cursor.moveToFirst())
                {
                    // Example: rows 5, 6 and 7 sit above LastID 4 and row 6 fails. Row 5 is sent
                    // and LastID becomes 5, then row 6 sets hec to false and the loop ends before
                    // row 7. The next run starts after 5.
                    do {
                        Log.w("RID-->",cursor.getString(0).toString());
                        String User = cursor.getString(1);
                        String HyrjeP = cursor.getString(2);
                        String DaljeP = cursor.getString(3);
                        String DaljePa = cursor.getString(4);
                        String KthimPa = cursor.getString(5);
                        String Koha = cursor.getString(6);
                        String SoftID = cursor.getString(9);
                        String Hzy = cursor.getString(8);
                        String Dzy = cursor.getString(7);
                        RIDM = cursor.getInt(0);
                        ngarkoshenimet(RIDM,User,HyrjeP,DaljeP,DaljePa,KthimPa,Koha,SoftID,Hzy,Dzy,Pika);
                        Log.w("RIDM",""+RIDM);
                    }while(hec && cursor.moveToNext());
                }
                cursor.close();
            }
            catch(Exception e) {
                Log.w("Exception",e.toString());
            }
        }
        public void updaterecord(int RID){
            Log.w("Ngarkimi"," -- "+RID);
            try
            {
                mydb= SQLiteDatabase.openDatabase(dbpath+filenn,null, SQLiteDatabase.CREATE_IF_NECESSARY);
                // Changes only the config row with UserID 1, which is the row seeded on a fresh
                // table.
                mydb.execSQL("update config set LastID="+RID+" where UserID=1;");
            }
            catch(Exception e) {
                Log.w("Exception",e.toString());
            }
        }

        /**
         * Binds all eleven values as strings in column order, the numeric fields included, so the
         * driver and server do the type conversion. KohaI is the device's current time in
         * MM/dd/yyyy HH:mm:ss.
         */
        public void ngarkoshenimet(int RIDM,String User,String HyrjeP,String DaljeP,String DaljePa,String KthimPa,String Koha,String SoftID,String Hzy,String Dzy,String Pika){
            Connection con;
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String date1 = df.format(Calendar.getInstance().getTime());
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
                con = DriverManager.getConnection(co.db_connect_string ,co.db_userid,co.db_password);
                PreparedStatement stmt2 = con.prepareStatement("INSERT INTO RaportetPika23([User],[HyrjeP],[DaljeP],[DaljePa],[KthimPa],[Koha],[SoftID],[Hzy],[Dzy],[Pika],KohaI,Synced)"+
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,'0')");
                String[] vlerat = {User,HyrjeP,DaljeP,DaljePa,KthimPa,Koha,SoftID,Hzy,Dzy,Pika,date1};
                for (int i = 0; i < vlerat.length; i++)
                    stmt2.setString(i + 1, vlerat[i]);
                stmt2.executeUpdate();

                // Runs only after a successful insert, so LastID never moves past a report the
                // server did not accept.
                updaterecord(RIDM);
                con.close();
                hec=true;
            } catch (Exception e) {
                Log.w("Error", e);
                // Ends syncupload's loop; any exception here has this effect, a failed connection
                // included.
                hec=false;
            }
        }
        /**
         * Upserts one user keyed by Password rather than FullName and marks the row with Updated
         * 1. mydb is closed afterwards, so the next call reopens it.
         */
        public void CheckUsers(String IDCARD,String Password){
            try
            {
                mydb= SQLiteDatabase.openDatabase(dbpath+filen,null, SQLiteDatabase.CREATE_IF_NECESSARY);
                Cursor cursor=mydb.rawQuery("SELECT * FROM Users where Password=?",new String[]{Password});
                int nrc=cursor.getCount();
                if(nrc>0) //there is and update
                {
                    mydb.execSQL("update users set FullName=?,Password=?,Updated=1 where Password=?",new Object[]{IDCARD,Password,Password});
                    Log.w("Update","True");
                }
                else { //insert the data to the SQLite Database
                    Log.w("Insert","True");
                    mydb.execSQL("INSERT into users(FullName,Password,Updated) values(?,?,1)",new Object[]{IDCARD,Password});
                }
                mydb.close();
            }
            catch(Exception e){
                Log.w("Exception",e.toString());
            }
        }

    }
}
