package helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * The calls database of an archive folder: "fontel.db" inside the folder given, which may be on
 * removable storage, so it is opened by its absolute path rather than from the app's database
 * folder. The tables are created when missing. isOpen() tells whether the file could be opened.
 */
public class SqlHelper {
    private static final String DATABASE_NAME = "fontel.db";

    private SQLiteDatabase db;

    /**
     * Schema of the archive. call_id is the rowid, so insert() returns the new call's id, and
     * AUTOINCREMENT keeps a deleted id from coming back, which the "call_id > last_call_id" sync
     * relies on. startd/startt hold the local date "yyyy-MM-dd" and time "HH:mm:ss" as text.
     * A NULL written to number, note or filename becomes '' (NOT NULL ON CONFLICT REPLACE uses
     * the default), as the rows are read back without null checks. label is 0 none, 1 marked,
     * 2 hidden. line is never written; it is there for the API's sort by line.
     * sync keeps one row per sync service (its ordinal), which REPLACE overwrites.
     */
    private static final String[] CREATE_SCHEMA = {
            "CREATE TABLE IF NOT EXISTS calls ("
                    + "call_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "number TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '',"
                    + "startd TEXT,"
                    + "startt TEXT,"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "duration INTEGER NOT NULL DEFAULT 0,"
                    + "ring INTEGER NOT NULL DEFAULT 0,"
                    + "note TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '',"
                    + "filename TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '',"
                    + "label INTEGER NOT NULL DEFAULT 0,"
                    + "line INTEGER NOT NULL DEFAULT 0"
                    + ")",
            "CREATE INDEX IF NOT EXISTS calls_startd ON calls (startd, startt)",
            "CREATE TABLE IF NOT EXISTS sync ("
                    + "sync_service INTEGER PRIMARY KEY,"
                    + "last_call_id INTEGER NOT NULL DEFAULT 0"
                    + ")"
    };

    /**
     * @param context the caller's context
     * @param dbPath  the archive folder that holds the database file; it must exist
     */
    public SqlHelper(Context context, String dbPath) {
        File file = new File(dbPath, DATABASE_NAME);
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.beginTransaction();
            try {
                for (String sql : CREATE_SCHEMA)
                    db.execSQL(sql);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            Log.e("SqlHelper", "Cannot open " + file.getPath() + ": " + e.getMessage());
            if (db != null)
                db.close();
            db = null;
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    /** Returns the new row id, or -1 on error. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /** Returns the number of rows changed. */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    /** Inserts the row, or replaces the row with the same key. Returns the row id, or -1 on error. */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    /** Returns the number of rows deleted. */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /** Gives the space of deleted rows back to the file system. */
    public void vacuum() {
        db.execSQL("VACUUM");
    }
}
