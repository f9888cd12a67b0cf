/*
 * Creates the app's SQLite schema from TABLES: each entry is a table name followed by its column
 * list, and onCreate puts CREATE TABLE IF NOT EXISTS in front of each one. The same step runs on
 * upgrade and again when App reports the opened connection. This means a table missing from an
 * existing file is added, while tables already there keep their rows and columns.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite storage. Column orders match the Cursor constructors of Channel, Emise,
 * AlarmItem and ShowDetail.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each entry must be a complete table definition without a leading keyword. DownloadedDay's
     * composite key allows only one row per day and channel.
     */
    static final String[] TABLES = {
        "Storage (key TEXT PRIMARY KEY, value TEXT)",
        "Channel (id INTEGER PRIMARY KEY, title TEXT NOT NULL, category TEXT, imageUrl TEXT, favourite INTEGER, ord INTEGER)",
        "Emise (id INTEGER PRIMARY KEY, title TEXT, startTime INTEGER, endTime INTEGER, duration INTEGER, channelId INTEGER, rating INTEGER, type TEXT)",
        "Alarm (name TEXT PRIMARY KEY, channelId INTEGER, offsetMinutes INTEGER, startTime INTEGER, channelName TEXT, showName TEXT, type INTEGER, enabled INTEGER)",
        "ShowDetail (id INTEGER PRIMARY KEY, time INTEGER, json TEXT)",
        "DownloadedDay (day TEXT, channelId INTEGER, time INTEGER, PRIMARY KEY (day, channelId))",
    };

    public DatabaseHelper(Context context) {
        // Schema version 1. Raising it makes onUpgrade run, and that only adds missing tables.
        super(context, "tvprogram.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is altered or dropped here, so a changed column list in TABLES does not reach a
        // file that already has that table.
        onCreate(db);
    }

    /** Called by App once the connection is open; null when opening failed. */
    public void onDatabaseOpened(SQLiteDatabase db) {
        if (db != null) {
            onCreate(db);
        }
    }
}
