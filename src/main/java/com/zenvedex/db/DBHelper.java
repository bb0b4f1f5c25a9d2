/*
 * Opens the app's SQLite database and creates the t_device table: one row per saved device with
 * name, MAC, user credentials, a 0/1 direct-connection flag and the last connection time in epoch
 * milliseconds.
 */
package com.zenvedex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "tbb_regomii_jhii";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id is the only key; nothing in the schema stops two rows from sharing
        // a MAC.
        db.execSQL("create table if not exists t_device("
                + "_id integer primary key autoincrement,"
                + "devicename text," + "devicemac text," + "username text,"
                + "userpwd text," + "directconnection integer,"
                + "connectdatetime real)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when DB_VERSION is raised above the stored version, and dropping t_device
        // discards every saved device.
        db.execSQL("drop table if exists t_device");
    }

}
