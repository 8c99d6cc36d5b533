/*
 * Creates the table the first time the database file is opened. SQLiteOpenHelper calls onCreate
 * only when the file is new, and calls onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
package com.galriren.ry.pay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's passenger database and creates the table PassengerDao reads and writes:
 * passengerinfos(_id, name, idno, phone).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "passenger.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists passengerinfos("
                + "_id integer primary key autoincrement, name varchar(50), idno varchar(50), phone varchar(50))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only reruns the create statement. Because that statement says "if not exists", an
        // existing table keeps its rows and its columns are not changed.
        onCreate(db);
    }
}
