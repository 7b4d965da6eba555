/*
 * One row of the log table, either filled field by field by LogDatabase.getLogs or built by the
 * four-argument constructor stamped with the current time; toString prints date, bracketed tag and
 * note.
 */
package pl.beltavia.fontel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
  int id;
  int level;
  String tag;
  String note;
  Date date;
  int type;

  public LogEntry() {}

  @Override
  public String toString() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    return format.format(date) + ": [" + tag + "] " + note;
  }

  public LogEntry(int level, int type, String tag, String note) {
    this.level = level;
    this.type = type;
    this.tag = tag;
    this.note = note;
    this.date = new Date();
    this.id = 0;
  }
}
