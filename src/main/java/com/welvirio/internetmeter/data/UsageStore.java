/*
 * Reads and writes the daily usage table through DatabaseHelper. Each public method opens a
 * writable database into the shared database field, and most close it in a finally block. Rows are
 * keyed by a date string in the "EEE, dd MMM" form. fillCurrentMonth seeds zero rows, updateUsage
 * rewrites the figures for one date, and the getters read columns by position. Figures are written
 * as strings and read back with getDouble.
 */
package com.welvirio.internetmeter.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UsageStore {
    private Context context;
    private DatabaseHelper helper;
    /**
     * Set by open and used by the method that called it. Concurrent calls on one instance would
     * share this one field.
     */
    private SQLiteDatabase database;

    public UsageStore(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Failures are printed. This includes the case where open failed and the field is still null.
     */
    private void close() {
        try {
            this.database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void open() {
        try {
            this.database = this.helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every row but keeps the table. The result is true whether or not the delete
     * succeeded.
     */
    public boolean clearAll() {
        try {
            this.open();
            this.database.execSQL("delete from MonthlyDataSaver");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public List<MonthlyUsage> getAllUsage() {
        this.open();
        ArrayList<MonthlyUsage> records = new ArrayList<>();

        try {
            Cursor cursor = this.database.rawQuery("select * from MonthlyDataSaver", null);
            // On an empty result this returns false, and the count-based loop below does not run.
            cursor.moveToFirst();

            // Iterates by count, so an empty table gives an empty list.
            for(int i = 0; i < cursor.getCount(); ++i) {
                MonthlyUsage monthlyUsage = new MonthlyUsage();
                // Column indices: 0 id, 1 dates, 2 Mobiles, 3 Wifis, 4 totals. The figures are
                // stored as text such as "0" and converted by getDouble.
                monthlyUsage.setDate(cursor.getString(1));
                monthlyUsage.setMobile(cursor.getDouble(2));
                monthlyUsage.setWifi(cursor.getDouble(3));
                monthlyUsage.setTotal(cursor.getDouble(4));
                records.add(monthlyUsage);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }

        return records;
    }

    /**
     * Returns only the date column of each row, one entry per row, so duplicate dates appear
     * twice.
     */
    public List<String> getAllDates() {
        this.open();
        ArrayList<String> dates = new ArrayList<>();

        try {
            Cursor cursor = this.database.rawQuery("select * from MonthlyDataSaver", null);
            cursor.moveToFirst();

            for(int i = 0; i < cursor.getCount(); ++i) {
                dates.add(cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }

        return dates;
    }

    /**
     * Adds a new row without checking for the date, so calling it for a date already stored
     * creates a second row with that date.
     */
    public void insertUsage(String date, String mobile, String wifi, String total) {
        this.open();

        try {
            ContentValues values = new ContentValues();
            values.put("dates", date);
            values.put("Mobiles", mobile);
            values.put("Wifis", wifi);
            values.put("totals", total);
            this.database.insert("MonthlyDataSaver", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }

    }

    public void updateUsage(String date, String mobile, String wifi, String total) {
        this.open();

        try {
            ContentValues values = new ContentValues();
            values.put("Mobiles", mobile);
            values.put("Wifis", wifi);
            values.put("totals", total);
            // Changes every row whose date matches exactly. If the date is absent, nothing is
            // changed and no row is added.
            this.database.update("MonthlyDataSaver", values, "dates = ?", new String[]{date});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }

    }

    /**
     * Returns null when no row has the date. With duplicates, only the first matching row is read.
     * The date field of the result is left unset.
     */
    public MonthlyUsage getUsageByDate(String date) {
        this.open();
        MonthlyUsage usage = null;

        try {
            Cursor cursor = this.database.rawQuery("SELECT * from MonthlyDataSaver WHERE dates  = ?", new String[]{date});
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                usage = new MonthlyUsage();
                usage.setMobile(cursor.getDouble(2));
                usage.setWifi(cursor.getDouble(3));
                usage.setTotal(cursor.getDouble(4));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }

        return usage;
    }

    // Inserts zeroed rows for as many days as the current month has, starting today
    public void fillCurrentMonth() {
        // The count is the length of the current month; for a call on 20 March, 31 rows run from
        // 20 March to 19 April.
        Calendar calendar = Calendar.getInstance();
        int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.US);

        for(int i = 0; i < numDays; ++i) {
            // Each insert opens and closes the database on its own. Calling this again adds a
            // second set of rows for dates already present.
            this.insertUsage(dateFormat.format(calendar.getTime()), "0", "0", "0");
            // Adding a day rolls over month and year ends, so 31 Dec is followed by 1 Jan.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

    }
}
