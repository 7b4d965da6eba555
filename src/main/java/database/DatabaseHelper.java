package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLiteOpenHelper for a database in the app's own database folder, whose subclass gives the
 * schema in onCreate and onUpgrade. The calls below run on the writable database, which the
 * helper opens (creating or upgrading it) on first use and keeps open until close().
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Returns the new row id, or -1 on error. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getWritableDatabase().insert(table, nullColumnHack, values);
    }

    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getWritableDatabase().rawQuery(sql, selectionArgs);
    }

    /** Gives the space of deleted rows back to the file system. */
    public void vacuum() {
        getWritableDatabase().execSQL("VACUUM");
    }
}
