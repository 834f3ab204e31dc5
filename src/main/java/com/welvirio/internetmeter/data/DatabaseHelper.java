/*
 * Creates and opens the SQLite file that holds daily usage. It defines one table,
 * MonthlyDataSaver: an autoincrement id, then dates, Mobiles, Wifis and totals. The store reads
 * these columns by index 1 to 4. On a version upgrade the table is dropped and recreated, which
 * discards every stored row.
 */
package com.welvirio.internetmeter.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String databaseName = "InternetDataBase.db";
    /**
     * Raising this number makes the next open call onUpgrade, which wipes the table.
     */
    private static int databaseVersion = 1;

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase) {
        try {
            // Column order matters because readers use positional indices. The dates and totals
            // columns have no declared type.
            sqliteDatabase.execSQL("create table MonthlyDataSaver ( id integer primary key autoincrement, dates, Mobiles text, Wifis text ,  totals  );");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
        try {
            sqliteDatabase.execSQL("Drop Table MonthlyDataSaver");
            this.onCreate(sqliteDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
