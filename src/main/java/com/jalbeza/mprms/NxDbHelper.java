/*
 * Stores device entries (name, type, model, encrypted user and password, address and port, DDNS
 * settings, ch and a codec column) in one SQLite table behind a single shared helper. Callers get
 * the helper with getHelperInstance and release it with exitInstance. Every query and write goes
 * through getdb, which opens the writable database once and caches it in idb. User and password
 * pass through AxStrCrypto.AES128_4N_ENCRYPT before each insert or update, and onUpgrade applies
 * the same encryption to rows written by schema version DB_VER_OLD or older.
 */
package com.jalbeza.mprms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalbeza.mprms.lib.AxStrCrypto;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.lib.NxLog;

import java.util.ArrayList;

public class NxDbHelper extends SQLiteOpenHelper {

    /**
     * The shared helper, created on the first getHelperInstance call; exitInstance sets it back to
     * null, so the next call builds a new helper with an empty idb.
     */
    private static NxDbHelper gInstance = null;

    public static final String DB_DEV_TABLE = "dev";
    public static final String COL_ID    = "_id";
    public static final String COL_NAME  = "name";
    public static final String COL_DEVICE_TYPE = "device_type";
    public static final String COL_MODEL = "model";
    public static final String COL_USER  = "user";
    public static final String COL_PASSWORD = "password";
    public static final String COL_IP    = "ip";
    public static final String COL_PORT  = "port";
    public static final String COL_DDNSIP = "ddnsip";
    public static final String COL_DDNSPORT = "ddnsport";
    public static final String COL_DDNSID   = "ddnsid";
    public static final String COL_DDNSUSE  = "ddnsuse";
    public static final String COL_CH       = "ch";
    public static final String COL_PUSHUSE = "codec";

    /**
     * These positions follow the column order in DB_CREATE, so they are valid only for cursors
     * from SELECT * such as fetchAllRows and fetchRow; reordering the CREATE statement shifts
     * every index.
     */
    public static final int    ID_COL_ID    = 0;
    public static final int    ID_COL_NAME  = 1;
    public static final int    ID_COL_DEVICE_TYPE = 2;
    public static final int    ID_COL_MODEL = 3;
    public static final int    ID_COL_USER  = 4;
    public static final int    ID_COL_PASSWORD  = 5;
    public static final int    ID_COL_IP    = 6;
    public static final int    ID_COL_PORT  = 7;
    public static final int    ID_COL_DDNSIP  = 8;
    public static final int    ID_COL_DDNSPORT  = 9;
    public static final int    ID_COL_DDNSID  = 10;
    public static final int    ID_COL_DDNSUSE  = 11;
    public static final int    ID_COL_CH   = 12;
    public static final int    ID_COL_PUSHUSE = 13;


    private static final String TAG = "DbHelper";

    /**
     * DB_VER is passed to SQLiteOpenHelper, so raising it runs onUpgrade on existing installs.
     * Only upgrades from versions up to DB_VER_OLD re-encrypt credentials, which keeps rows from
     * version 9 on, already encrypted, from being encrypted twice.
     */
    private static final int    DB_VER_OLD = 8;
    private static final int    DB_VER     = 9;
    /**
     * Cached writable handle owned by this helper instance; getdb fills it on first use.
     */
    public  SQLiteDatabase      idb = null;


    /**
     * Column names here are literal strings that must stay equal to the COL_* constants; the
     * column named codec is the one COL_PUSHUSE refers to.
     */
    private static final String DB_CREATE =
            "create table "+ DB_DEV_TABLE +" (_id integer primary key autoincrement, "

                    + "name text not null, "
                    + "device_type" +  " integer, "
                    + "model" +  " integer, "
                    + "user" +      " text not null,"
                    + "password" +      " text not null,"

                    + "ip" +        " text not null,"
                    + "port" +          " integer not null,"

                    + "ddnsip" +        " text,"
                    + "ddnsport" +          " integer,"
                    + "ddnsid" +        " text,"
                    + "ddnsuse" +          " integer, "
                    + "ch"      +         " integer,"
                    + "codec"      +         " integer);"
            ;


    /**
     * Synchronized so concurrent first calls cannot create two helpers; only the first caller's
     * Context is used, and later contexts are ignored.
     */
    public static synchronized NxDbHelper getHelperInstance(Context context) {

        if ( gInstance == null){
            NxLog.d("Create NxDbHelper");
            gInstance = new NxDbHelper(context);
        }

        return gInstance;
    }


    /**
     * Closes the helper's database and drops the instance; a later getHelperInstance then starts
     * with idb null, so getdb reopens the file.
     */
    public static synchronized void exitInstance(){

        NxLog.d("Close NxDbHelper");

        if ( gInstance != null ){
            gInstance.close();
        }
        gInstance = null;
    }


    private NxDbHelper(Context context) {
        // The file name and DB_VER decide whether onCreate or onUpgrade runs the first time the
        // database is opened.
        super(context, "jalbezaDB", null, DB_VER);
    }


    /**
     * Runs only when the database file does not exist yet; a failing CREATE is logged and not
     * rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try{
            NxLog.d("CREATE DB Ver : " + DB_VER);
            db.execSQL(DB_CREATE);
        }catch(SQLiteException ex){
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Leaves the schema unchanged and only rewrites credentials in place. For an 8 to 9 upgrade,
     * each row gets two updates keyed by its _id, one for user and one for password. If encrypting
     * the password throws, that row keeps its already updated user and its plain password. From
     * version 9 upward the cursor is opened and closed without changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        Log.w("nsys", "Upgrading database from version " + oldversion + " to " + newversion );
        Cursor mCursor = db.rawQuery("SELECT * FROM " + DB_DEV_TABLE, null);

        // older versions stored user and password in plain text; encrypt them
        if ( oldversion <= DB_VER_OLD) {
            if (mCursor != null && mCursor.moveToFirst()) {
                Log.w("nsys", "Upgrading database...");
                do {
                    int nidx = mCursor.getColumnIndex(COL_ID);
                    int id = mCursor.getInt(nidx);

                    int id_user = mCursor.getColumnIndex(COL_USER);
                    String user = mCursor.getString(id_user);

                    int id_pw = mCursor.getColumnIndex(COL_PASSWORD);
                    String password = mCursor.getString(id_pw);

                    try {
                        String ret = AxStrCrypto.AES128_4N_ENCRYPT(user);
                        ContentValues updateValues = new ContentValues();
                        updateValues.put(COL_USER, ret);
                        db.update(DB_DEV_TABLE, updateValues, COL_ID + "=" + id, null);
                        ret = AxStrCrypto.AES128_4N_ENCRYPT(password);
                        updateValues = new ContentValues();
                        updateValues.put(COL_PASSWORD, ret);
                        db.update(DB_DEV_TABLE, updateValues, COL_ID + "=" + id, null);
                    } catch (Exception e) {
                        NxLog.d("db err : " + e.getMessage());
                        e.printStackTrace();
                    }
                } while (mCursor.moveToNext());
            }
        }
        if (mCursor != null) mCursor.close();
    }

    /**
     * All public methods reach the database through here, so the file is opened at first use, not
     * in the constructor.
     */
    private SQLiteDatabase getdb() {
        if (idb == null) {
            idb = getWritableDatabase();
        }
        return idb;
    }

    /**
     * Returns true only when a row with that _id existed and was removed.
     */
    public boolean deleteRow(long _rowid) {
        return getdb().delete(DB_DEV_TABLE, COL_ID + "=" + _rowid, null) > 0;
    }

    /**
     * A null where clause removes every row; on an already empty table this returns false.
     */
    public boolean deleteRowAll() {
        return getdb().delete(DB_DEV_TABLE, null, null) > 0;
    }

    /**
     * COUNT(*) always yields exactly one row, so an empty table returns 0 through the normal path;
     * the TOTAL alias is what getColumnIndex looks up.
     */
    public long getDeviceCount() {
        if ( getdb() == null ){
            return 0;
        }

        Cursor mCursor = getdb().rawQuery("SELECT COUNT(*) AS TOTAL FROM " + DB_DEV_TABLE, null);
        if ( mCursor != null ){

            int index = mCursor.getColumnIndex("TOTAL");
            mCursor.moveToFirst();
            int count = mCursor.getInt(index);
            mCursor.close();
            return count;
        }
        return  0;
    }

    /**
     * The caller owns the returned cursor and must close it; its columns are in DB_CREATE order,
     * so the ID_COL_* indices apply.
     */
    public Cursor fetchAllRows() {

        return getdb().rawQuery("SELECT * FROM " + DB_DEV_TABLE, null);
    }

    /**
     * The cursor comes back already on its first row; when no row has that id it holds zero rows,
     * so callers must check its count before reading.
     */
    public Cursor fetchRow(long rowid) throws SQLException {

        Cursor mCursor =  getdb().rawQuery("SELECT * FROM "+DB_DEV_TABLE+" WHERE "+ COL_ID + "=" + rowid, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * Returns null rather than an empty list when the table has no rows. DISTINCT collapses
     * devices sharing an address, so two devices on one ip give one entry. Addresses are stored
     * unencrypted and are returned as stored, including empty strings.
     */
    public ArrayList<String> getAutoCompleteIP() {
        ArrayList<String> arrData = null;

        String select = String.format( "SELECT DISTINCT %s, %s FROM %s", COL_IP, COL_IP, DB_DEV_TABLE);

        Cursor mCursor = getdb().rawQuery( select, null);

        if(mCursor.moveToFirst()){

            int idx_ip = mCursor.getColumnIndex( COL_IP );

            ArrayList<String> list = new ArrayList<String>();

            do {
                list.add( mCursor.getString(idx_ip) );
            } while (mCursor.moveToNext());
            arrData = list;
        }

        mCursor.close();

        return arrData;
    }



    /**
     * Reuses one NxDevice for every entry, so a field not reassigned carries over from the
     * previous entry: "H-4" keeps the ip and pw of "H-16" and changes only name and port, and the
     * ddnsid set for the second "SDI-8" stays on the following entries until replaced. dev.id is
     * never assigned here, so every call takes the same insert-or-update branch of updateRow.
     */
    public void debugDBInsert()
    {

        NxDevice dev   = new NxDevice();

        dev.ddnsuse  = 0;

        dev.name     = "H-16";
        dev.ip       = "203.0.113.75";
        dev.port     = 3000;
        dev.pw       = "11111111";
        updateRow( dev );

        dev.name     = "H-4";
        dev.port     = 3005;
        updateRow( dev );

        dev.name     = "HL-4";
        dev.port     = 3002;
        updateRow( dev );


        dev.name     = "FD-16";
        dev.port     = 3003;
        updateRow( dev );

        dev.name     = "SDI-4";
        dev.port     = 3006;
        updateRow( dev );

        dev.name     = "SDI-4";
        dev.port     = 3006;
        updateRow( dev );


        dev.ip       = "203.0.113.60";
        dev.model    = 5;
        dev.name     = "SDI-8";
        dev.port     = 8100;
        updateRow( dev );

        dev.ip       = "203.0.113.67";
        dev.model    = 5;
        dev.name     = "SDI-8";
        dev.port     = 8200;
        dev.ddnsid   = "00091b140004";
        updateRow( dev );

        dev.ip       = "203.0.113.75";
        dev.model    = 1;
        dev.name     = "ADT110";
        dev.port     = 3100;
        dev.pw       = "admin";
        updateRow( dev );


        dev.name     = "HP-16";
        dev.port     = 3009;
        updateRow( dev );

        dev.name     = "HCP-4";
        dev.port     = 3007;
        updateRow( dev );

        dev.model    = 0;
        dev.name     = "9G (ddns)";
        dev.ip       = "203.0.113.14";
        dev.port     = 2000;
        dev.pw       = "";
        dev.ddnsid   = "G9FB000000000055";
        dev.ddnsuse  = 1;
        updateRow( dev );


        dev.name     = "4H (ddns)";
        dev.ip       = "203.0.113.14";
        dev.port     = 2400;
        dev.pw       = "";
        dev.ddnsid   = "H4F4006100000097";
        dev.ddnsuse  = 1;
        updateRow( dev );

        dev.name     = "16H (ddns)";
        dev.ip       = "203.0.113.14";
        dev.port     = 2400;
        dev.pw       = "";
        dev.ddnsid   = "H6F6035700000855";
        dev.ddnsuse  = 1;
        updateRow( dev );


        dev.name     = "16H.test";
        dev.ip       = "203.0.113.46";
        dev.port     = 2002;
        dev.pw       = "";
        updateRow( dev );

        dev.name     = "9H \ufffd\ub349\ucb4f";
        dev.ip       = "203.0.113.21";
        dev.port     = 2202;
        dev.pw       = "";
        updateRow( dev );

        dev.name     = "s";
        dev.ip       = "";
        dev.port     = 2000;
        dev.pw       = "";
        dev.ddnsid   = "H6F64EB300020147";
        dev.ddnsuse  = 1;
        updateRow( dev );
    }


    public void updateRow() {
    }


    /**
     * Writes every column from dev. An id of -1 inserts and returns the new rowid
     * (SQLiteDatabase.insert gives -1 on failure), cast down to int. Any other id updates that row
     * and returns the number of rows changed, 0 when the id is absent. If encryption throws, user
     * and password are left out of the values. An update then keeps the stored credentials, while
     * an insert is rejected by their NOT NULL constraints.
     */
    public int updateRow(NxDevice dev) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(COL_NAME, dev.name );
        updateValues.put(COL_DEVICE_TYPE, dev.device_type );
        updateValues.put(COL_MODEL, dev.model );

        try {
            String ret =  AxStrCrypto.AES128_4N_ENCRYPT(dev.user);
            updateValues.put(COL_USER, ret);
            ret =  AxStrCrypto.AES128_4N_ENCRYPT(dev.pw);
            updateValues.put(COL_PASSWORD, ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateValues.put(COL_IP, dev.ip );
        updateValues.put(COL_PORT, dev.port );
        updateValues.put(COL_DDNSIP, dev.ddnsip );
        updateValues.put(COL_DDNSPORT, dev.ddnsport );
        updateValues.put(COL_DDNSID, dev.ddnsid );
        updateValues.put(COL_DDNSUSE, dev.ddnsuse );
        updateValues.put(COL_CH, dev.ch );
        updateValues.put(COL_PUSHUSE, dev.pushuse);

        if (dev.id == -1) {
            //insert
            return (int) getdb().insert(DB_DEV_TABLE, null, updateValues);
        }
        else {
            //update
            return getdb().update(DB_DEV_TABLE, updateValues, COL_ID + "=" + dev.id, null);
        }
    }

    /**
     * Matches on ddnsid instead of _id and ignores dev.id. Every row sharing the ddnsid is
     * overwritten: with stored ids "ABC" and "abc" and dev.ddnsid "Abc", both rows change and 2 is
     * returned. Otherwise a new row is inserted and its rowid returned.
     */
    public int updateRowCheck(NxDevice dev) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(COL_NAME, dev.name );
        updateValues.put(COL_DEVICE_TYPE, dev.device_type );
        updateValues.put(COL_MODEL, dev.model );

        try {
            String ret =  AxStrCrypto.AES128_4N_ENCRYPT(dev.user);
            updateValues.put(COL_USER, ret);
            ret =  AxStrCrypto.AES128_4N_ENCRYPT(dev.pw);
            updateValues.put(COL_PASSWORD, ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateValues.put(COL_IP, dev.ip );
        updateValues.put(COL_PORT, dev.port );
        updateValues.put(COL_DDNSIP, dev.ddnsip );
        updateValues.put(COL_DDNSPORT, dev.ddnsport );
        updateValues.put(COL_DDNSID, dev.ddnsid );
        updateValues.put(COL_DDNSUSE, dev.ddnsuse );
        updateValues.put(COL_CH, dev.ch );
        updateValues.put(COL_PUSHUSE, dev.pushuse);

        int result = 0;

        try {
            // Both sides are upper-cased, so a ddnsid matches in any case; a null ddnsid matches
            // nothing and leads to an insert.
            result = getdb().update(DB_DEV_TABLE, updateValues, "upper(" + COL_DDNSID + ")=upper(?)", new String[]{ dev.ddnsid });
        }catch(Exception ex){
            // result stays 0, so the row is inserted below
        }

        if (result < 1) {
            //insert
            return (int) getdb().insert(DB_DEV_TABLE, null, updateValues);
        }

        return result;
    }


    /**
     * _fieldId is used directly as the column name and should be one of the COL_* constants;
     * returns the number of rows changed, 0 when no row has that id.
     */
    public int updateField(long id, String _fieldId, int val) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(_fieldId, val  );

        return getdb().update(DB_DEV_TABLE, updateValues, COL_ID + "=" + id, null);

    }

    /**
     * _where is raw SQL with no bound arguments; a null clause sets the field on every row.
     */
    public int updateFieldSetWhere(String _fieldId, String val, String _where) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(_fieldId, val );

        return getdb().update(DB_DEV_TABLE, updateValues, _where, null);
    }

    /**
     * Same as the int overload, but the value is bound as text.
     */
    public int updateField(long id, String _fieldId, String val) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(_fieldId, val );

        return getdb().update(DB_DEV_TABLE, updateValues, COL_ID + "=" + id, null);

    }

}
