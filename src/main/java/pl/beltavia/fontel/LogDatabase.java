/*
 * SQLite store with two tables, log and warnings, on top of DatabaseHelper. Dates are stored as
 * text in a fixed-width "yyyy-MM-dd HH:mm:ss.SSS" format, so text comparison and ORDER BY on them
 * follow time order, which deleteOldLogs and getWarnings rely on. Warning categories are saved as
 * enum ordinals and read back by index, so the order of WarningCategory must stay as it is.
 * Version 3 added the warnings table; onUpgrade creates it for older databases.
 */
package pl.beltavia.fontel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogDatabase extends DatabaseHelper {

  /**
   * Returns null when the text does not parse; getWarnings then substitutes the current time.
   */
  private Date parseDate(String dateString) {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    try {
      return format.parse(dateString);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
  }

  static class WarningEntry {
    /**
     * Stored as its ordinal in the type column; getWarnings indexes values() with it.
     */
    public enum WarningCategory {
      General,
      Security,
      Recording,
      Synchronization
    }

    long id;
    Date date;
    String tag;
    String warning;
    String details;
    long callId;
    WarningCategory category;

    /**
     * Stamps the entry with the current time, empty details and call id 0.
     */
    WarningEntry(String tag, WarningCategory category, String warning) {
      this.id = 0;
      this.date = new Date();
      this.tag = tag;
      this.warning = warning;
      this.details = "";
      this.callId = 0;
      this.category = category;
    }

    /**
     * Used by getWarnings, which fills every field from a row.
     */
    WarningEntry() {}
  }

  /**
   * Age in days after which deleteOldLogs removes log rows.
   */
  private static int retentionDays = 14;

  public LogDatabase(Context context) {
    // name of database: log.db, version: 3
    super(context, "log.db", null, 3);
  }

  /**
   * Returns the value of DatabaseHelper.insert; the date is stored as zero-padded text so it sorts
   * by time.
   */
  public long insertLog(LogEntry entry) {
    ContentValues values = new ContentValues();
    values.put("tag", entry.tag);
    values.put("note", entry.note);
    values.put("type", entry.type);
    values.put("level", entry.level);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    values.put("log_date", format.format(entry.date));

    return insert("log", null, values);
  }

  public void deleteOldLogs() {
    // The product is computed in int: 14 days gives 1,209,600,000 ms, and the int range holds it
    // only up to 24 days.
    Date d = new Date(new Date().getTime() - retentionDays * 86400 * 1000);

    // Text comparison works because both sides use the same fixed-width date format.
    String query =
        "DELETE FROM log WHERE log_date < '"
            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d)
            + "'";
    execSQL(query);
  }

  /**
   * A limit of 0 or below returns every row, ordered by insertion id.
   */
  public List getLogs(int limit, boolean desc) {
    List logs = new ArrayList();
    String query = "SELECT  * FROM log ORDER BY log_id " + (desc ? "DESC " : "ASC");
    if (limit > 0) query += " LIMIT " + Integer.toString(limit);
    Cursor cursor = rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        LogEntry o = new LogEntry();
        o.id = cursor.getInt(cursor.getColumnIndex("log_id"));
        o.tag = cursor.getString(cursor.getColumnIndex("tag"));
        o.note = cursor.getString(cursor.getColumnIndex("note"));
        String dateString = cursor.getString(cursor.getColumnIndex("log_date"));
        // Defaults to the current time when the stored text fails to parse.
        o.date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
          o.date = format.parse(dateString);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        o.type = cursor.getInt(cursor.getColumnIndex("type"));
        o.level = cursor.getInt(cursor.getColumnIndex("level"));

        logs.add(o);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return logs;
  }

  public void clearWarnings() {
    String query = "DELETE FROM warnings";
    execSQL(query);
  }

  public void deleteWarning(long wid) {
    String query = "DELETE FROM warnings WHERE warning_id = " + Long.toString(wid);
    execSQL(query);
  }

  /**
   * Returns the number of warnings; lastDate is filled with the newest warning date only when
   * there is at least one warning and a holder was given, so null is accepted.
   */
  public int fillWarningSummary(ValueHolder<Date> lastDate) {
    int result = 0;
    String query = "SELECT COUNT(*), MAX(warning_date) FROM warnings";
    Cursor cursor = rawQuery(query, null);

    if (cursor.moveToFirst()) {
      result = cursor.getInt(0);
      if (result > 0)
        if (lastDate != null) lastDate.value = parseDate(cursor.getString(1));
    }
    cursor.close();
    return result;
  }

  public List getWarnings(int limit, boolean desc) {
    List warnings = new ArrayList();
    // Sorting on the text date column gives time order because of the fixed-width format.
    String query = "SELECT  * FROM warnings ORDER BY warning_date " + (desc ? "DESC " : "ASC");
    if (limit > 0) query += " LIMIT " + Integer.toString(limit);
    Cursor cursor = rawQuery(query, null);

    if (cursor.moveToFirst()) {
      do {
        WarningEntry o = new WarningEntry();
        o.id = cursor.getInt(cursor.getColumnIndex("warning_id"));
        o.tag = cursor.getString(cursor.getColumnIndex("tag"));
        o.warning = cursor.getString(cursor.getColumnIndex("warning"));
        o.details = cursor.getString(cursor.getColumnIndex("details"));
        o.date = parseDate(cursor.getString(cursor.getColumnIndex("warning_date")));
        if (o.date == null) o.date = new Date();
        o.callId = cursor.getInt(cursor.getColumnIndex("call_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        // The stored ordinal picks the category, so it must match the order of WarningCategory.
        o.category = WarningEntry.WarningCategory.values()[type];
        warnings.add(o);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return warnings;
  }

  public long insertWarning(WarningEntry entry) {
    ContentValues values = new ContentValues();
    values.put("tag", entry.tag);
    values.put("warning", entry.warning);
    values.put("details", entry.details);
    values.put("call_id", entry.callId);
    // Saves the ordinal, not the name; getWarnings maps it back by position.
    values.put("type", entry.category.ordinal());
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    values.put("warning_date", format.format(entry.date));
    return insert("warnings", null, values);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The date columns are TEXT holding the formatted dates written by insertLog and
    // insertWarning.
    String CREATE_LOG_TABLE =
        "CREATE TABLE log ("
            + "log_id INTEGER PRIMARY KEY, log_date TEXT,"
            + "tag TEXT,"
            + "note TEXT,"
            + "type INTEGER, level INTEGER"
            + ")";
    db.execSQL(CREATE_LOG_TABLE);
    String CREATE_WARNINGS_TABLE =
        "CREATE TABLE warnings ("
            + "warning_id INTEGER PRIMARY KEY, warning_date TEXT,"
            + "tag TEXT,"
            + "warning TEXT,"
            + "details TEXT,"
            + "call_id INTEGER,"
            + "type INTEGER"
            + ")";
    db.execSQL(CREATE_WARNINGS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Databases older than version 3 have only the log table, so only warnings is created and
    // existing logs are kept.
    if (oldVersion < 3) {
      // upgrade database to version 3
      String CREATE_WARNINGS_TABLE =
          "CREATE TABLE warnings ("
              + "warning_id INTEGER PRIMARY KEY, warning_date TEXT,"
              + "tag TEXT,"
              + "warning TEXT,"
              + "details TEXT,"
              + "call_id INTEGER,"
              + "type INTEGER"
              + ")";
      db.execSQL(CREATE_WARNINGS_TABLE);
    }
  }
}
