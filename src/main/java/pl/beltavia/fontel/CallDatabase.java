/*
 * Stores, queries and prunes call records in a "calls" table, keeps per-service sync progress in a
 * "sync" table, and manages the recording files and day folders under the archive path. Every
 * filtered read (countCalls, getCalls, getCallTimeSpans, getCallIds, getCallDays) builds its
 * filter tail with buildWhereClause, which uses buildOrderClause for sorting, appends it after
 * "WHERE 1 = 1" and maps cursor rows into result objects. A null tail makes these methods return
 * null, or 0 for the count. searchCalls and the single-call lookups turn rows into TreeNode
 * objects through readCall, which also looks up the recording file's size. Dates are kept as
 * separate "yyyy-MM-dd" and "HH:mm:ss" strings, written and parsed with SimpleDateFormat in the
 * device's default time zone.
 */
package pl.beltavia.fontel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.StatFs;

import helpers.Clock;
import helpers.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calls database
 */
public class CallDatabase extends SqlHelper {

    public CallDatabase(Context context, String dbPath) {
        super(context, dbPath);
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' SQL literal, for example it's
     * becomes it''s.
     */
    private static String escapeQuotes(String str) {
        return str.replaceAll("'", "''");
    }

    /**
     * Free megabytes on the volume holding the archive path, or 0 when that path does not exist.
     */
    public static int getFreeMb() {
        return getFreeMbAt(RecorderService.getArchivePath());
    }

    /** Returns null when a sort field is not supported */
    private static String buildWhereClause(ApiMessages.CallQuery params) {
      // Builds the text that goes after "WHERE 1 = 1": each handled bit in params.flags adds an
      // AND term, then an optional ORDER BY and LIMIT follow. With no flags, no sort field and
      // limit -1 the result is "", and callers then leave out the WHERE.
      String output = "";
      // Flag 1 with any line other than 0 returns at once with a term that matches no row, so no
      // other filter, sort or limit is added.
      if (hasFlag(params.flags, 1)) {
        if (params.line != 0)
          return "AND FALSE";
      }

      // Flag 2 maps callTypes bits to stored type values: 1→0, 2→1, 4→2, 8→3, 16→4. The group
      // starts with FALSE so each term can begin with OR. callTypes 5 gives " AND (FALSE OR type =
      // 0 OR type = 2) ", and callTypes 0 gives "(FALSE)", which matches nothing.
      if (hasFlag(params.flags, 2)) {
        output += " AND (FALSE";
        if (hasFlag(params.callTypes, 8))
          output += " OR type = " + Integer.toString(3);
        if (hasFlag(params.callTypes, 1))
          output += " OR type = " + Integer.toString(0);
        if (hasFlag(params.callTypes, 2))
          output += " OR type = " + Integer.toString(1);
        if (hasFlag(params.callTypes, 4))
          output += " OR type = " + Integer.toString(2);
        if (hasFlag(params.callTypes, 16))
          output += " OR type = " + Integer.toString(4);
        output += ") ";
      }

      // Flag 128 bounds call_id inclusively, and a bound of 0 means that side is open. Flag 4
      // reads the same rangeFrom and rangeTo, so with both flags set the same numbers act as ids
      // and as seconds.
      if (hasFlag(params.flags, 128)) {
        if (params.rangeFrom != 0) { 
          output += String.format(" AND call_id >= %d ", params.rangeFrom);
        }
        if (params.rangeTo != 0) {
          output += String.format(" AND call_id <= %d ", params.rangeTo);
        }
      }

      // Flag 4 treats rangeFrom and rangeTo as seconds since the epoch and turns them into local
      // date and time text. The long cast keeps the multiplication by 1000 from overflowing int.
      if (hasFlag(params.flags, 4)) {

        DateFormat dft = new SimpleDateFormat("HH:mm:ss");
        DateFormat dfd = new SimpleDateFormat("yyyy-MM-dd");

        if (params.rangeFrom != 0) {
          Date start = new Date((long) params.rangeFrom * 1000);
          String date = dfd.format(start);
          String time = dft.format(start);
          // A start at exactly local midnight compares the date column alone. Any other start
          // combines startd and startt through DATETIME, so calls earlier that same day are
          // excluded.
          if (time.equals("00:00:00")) { //only date
            output += String.format(" AND startd >= '%s' ", date);
          } else {
            output += String.format(" AND DATETIME(startd, startt) >= DATETIME('%s %s') ", dfd.format(start), time);
          }
        }
        if (params.rangeTo != 0) {
          Date end = new Date((long)params.rangeTo * 1000);
          String date = dfd.format(end);
          String time = dft.format(end);
          // An end at 23:59:59 compares dates alone, which keeps the whole end day. Other times
          // cut the day at that second.
          if (time.equals("23:59:59")) { //only date
            output += String.format(" AND startd <= '%s' ", date);
          } else {
            output += String.format(" AND DATETIME(startd, startt) <= DATETIME('%s %s') ", dfd.format(end), time);
          }
        }
      }

      // Flag 8 filters on number, and bits 0xf0000 pick the match: 0x10000 starts with, 0x20000
      // ends with, 0x30000 contains, and any other value is exact. In the format string %% prints
      // one %, so number "12" with 0x30000 becomes number LIKE '%12%'.
      if (hasFlag(params.flags, 8)) {
        switch (params.flags & 0xf0000) {
            default:
                output += String.format(" AND number = '%s' ", escapeQuotes(params.number));
                break;
            case 0x10000:
                output += String.format(" AND number LIKE '%s%%' ", escapeQuotes(params.number));
                break;
            case 0x20000:
                output += String.format(" AND number LIKE '%%%s' ", escapeQuotes(params.number));
                break;
            case 0x30000:
                output += String.format(" AND number LIKE '%%%s%%' ", escapeQuotes(params.number));
                break;
        }

      }

      // Flags 16, 64 and 256 each add a term that matches nothing, so setting any of them gives an
      // empty result.
      if (hasFlag(params.flags, 16))
        output += " AND FALSE ";

      // Flag 32 filters on note in the same way, with the match kind taken from bits 0xf000000.
      if (hasFlag(params.flags, 32)) {
        switch (params.flags & 0xf000000) {
            default:
                output += String.format(" AND note = '%s' ", escapeQuotes(params.note));
                break;
            case 0x1000000:
                output += String.format(" AND note LIKE '%s%%' ", escapeQuotes(params.note));
                break;
            case 0x2000000:
                output += String.format(" AND note LIKE '%%%s' ", escapeQuotes(params.note));
                break;
            case 0x3000000:
                output += String.format(" AND note LIKE '%%%s%%' ", escapeQuotes(params.note));
                break;
        }
      }

      if (hasFlag(params.flags, 64)) {
        output += " AND FALSE ";
      }

      if (hasFlag(params.flags, 256)) {
        output += " AND FALSE ";
      }

      // Only the low 15 bits choose a sort field, and bit 0x8000 is the direction. A sortPrimary
      // of 0x8000 alone therefore adds no ORDER BY. An unknown field makes the whole builder
      // return null.
      if ((params.sortPrimary & 0x7fff) != 0) {
        output += " ORDER BY ";

        String order = buildOrderClause(params.sortPrimary);
        if (order == null)
          return null;
        else
          output += order;

        // The secondary sort is read only when a primary field is present, since it is written
        // after the primary's comma.
        if ((params.sortSecondary & 0x7fff) != 0) {
          output += ", ";
          order = buildOrderClause(params.sortSecondary);
          if (order == null)
            return null;
          else
            output += order;
        }
      }

      // A limit of -1 means no paging. Otherwise, for example, limit 50 with offset 100 returns
      // rows 101 to 150 of the ordered result.
      if (params.limit != -1) {
        //make limits
        output += String.format(" LIMIT %d OFFSET %d", params.limit, params.offset);
      }
      return output;
    }

    /** Returns 0 when the path does not exist */
    public static int getFreeMbAt(String path) {
        // Multiplies block size by available blocks in long arithmetic, then divides by 1024 twice
        // and truncates. For example, 4096-byte blocks times 262144 free blocks is 1073741824
        // bytes, which gives 1024.
        File f = new File(path);
        if (!f.exists())
            return 0;
        StatFs fs = new StatFs(path);
        long freeMb = (long)fs.getBlockSize() * fs.getAvailableBlocks() / 1024 / 1024;
        return (int)freeMb;
    }

    /** Returns null for an unknown sort field */
    private static String buildOrderClause(int mask) {
        // Bit 0x8000 selects DESC. Code 1 puts the direction on startd and appends it again after
        // startt, so both columns sort the same way. Codes 6, 10, 11 and 12 share call_id, and any
        // other code returns null. For example, 0x8002 gives " duration DESC".
        String direction = hasFlag(mask, 0x8000)
                ? "DESC" : "ASC";

        String out;
        switch (mask & ~0x8000) {
            case 1:
                out = " startd " + direction + ", startt ";
                break;
            case 2:
                out = " duration ";
                break;
            case 3:
                out = " line ";
                break;
            case 4:
                out = " type ";
                break;
          case 5:
                out = " number ";
                break;
            case 7:
                out = " note ";
                break;
            case 8:
                out = " ring ";
                break;
            case 9:
                out = " filename ";
                break;
            case 6:
            case 10:
            case 11:
            case 12:
                out = " call_id ";
                break;
            default:
                return null;
        }
        return out + direction;
    }

    // Utilities

    public static boolean hasFlag(int mask, int flag) {
      // True when every bit of flag is set in mask, so hasFlag(6, 2) is true and hasFlag(2, 6) is
      // false. A flag of 0 is always true.
      return (mask & flag) == flag;
    }

    /**
     * createNewFile fails when the target already exists, so an existing file is never overwritten
     * and false is returned. Otherwise the whole source is memory-mapped read-only and handed to
     * the target channel in one write. An IOException gives false.
     */
    private static boolean copyFile(File from, File to) {
        try {
            if (!to.createNewFile())
                return false;

            RandomAccessFile f = new RandomAccessFile(from, "r");
            RandomAccessFile t = new RandomAccessFile(to, "rw");
            FileChannel ic = f.getChannel();
            FileChannel oc = t.getChannel();
            MappedByteBuffer mb = ic.map(FileChannel.MapMode.READ_ONLY, 0, from.length());
            oc.write(mb);
            f.close();
            t.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Children are removed before their parent, because a directory must be empty before delete
     * succeeds. A failed delete is logged rather than thrown, and the walk goes on.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null)
            for (File child : files)
                deleteRecursive(child);
        }
        if (!fileOrDirectory.delete())
            RecorderService.logError(1, "Archive", "Error removing file/folder: " + fileOrDirectory.getPath());
    }

    public static void deletePath(String fileOrDirectory) {
        File folder = new File(fileOrDirectory);
        deleteRecursive(folder);
    }

    /**
     * Adds up file lengths through nested folders. Returns 0 when f is not a directory or cannot
     * be listed, which is when listFiles gives null.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        File[] files = f.listFiles();
        if (files == null)
            return 0;
        
        for (File file : files) {
            if (file.isFile())
                size += file.length();
            else if (file.isDirectory())
                size += getFolderSize(file);
        }
        return size;
    }

    /**
     * Maps the row the cursor is on into a TreeNode, so the caller must position the cursor first.
     * The note column is copied as stored, including null.
     */
    private TreeNode readCall(Cursor c) {
        TreeNode node = new TreeNode();
        node.id = c.getLong(c.getColumnIndex("call_id"));
        node.number = c.getString(c.getColumnIndex("number"));
        // A null number or filename becomes "".
        if (node.number == null) node.number = "";

        String date = c.getString(c.getColumnIndex("startd"));
        String time = c.getString(c.getColumnIndex("startt"));
        // Fallback value: if the date and time text fails to parse, the node keeps the current
        // time.
        node.date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        try {
            // The date and time are joined without a separator, which is why the pattern has none
            // between dd and HH.
            node.date = df.parse(date + time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        node.callType = c.getInt(c.getColumnIndex("type"));
        node.duration = c.getInt(c.getColumnIndex("duration"));
        node.note = c.getString(c.getColumnIndex("note"));
        node.fileName = c.getString(c.getColumnIndex("filename"));
        if (node.fileName == null) node.fileName = "";
        node.label = c.getInt(c.getColumnIndex("label"));
        // The recording path is built from the node's fields, so the lookup comes after they are
        // filled. fileSize is set only when the file exists.
        if (!node.fileName.isEmpty()) {
            File file = new File(RecorderService.buildCallFilePath(node));
            if (file.exists())
                node.fileSize = file.length();
        }
        return node;
    }

    // moves into: file or folder
    public static void moveRecursive(File from, File into) {
        // A directory is moved by creating the target folder when missing and moving each child to
        // a same-named entry inside it, depth first.
        if (from.isDirectory()) {
            if (!into.exists() && !into.mkdir())
                RecorderService.logError(1, "Archive", "Error creating folder: " + into.getPath());
            File[] children = from.listFiles();
            if (children != null)
            for (File child : children) {
                File dest = new File(into, child.getName());
                moveRecursive(child, dest);
            }
        } else {
            // try to rename first, instead of copying
            if (!from.renameTo(into)) {
                // couldn't rename - copy and delete instead
                if (copyFile(from, into)) {
                    from.delete();
                } else
                    RecorderService.logError(1, "Archive", "Error moving file/folder: " + from.getPath());
            }
        }
    }

    /**
     * Reads the row first because the recording path is built from it, deletes the file, then
     * deletes the row. When no row exists, no file is touched and the DELETE matches nothing.
     */
    public void deleteCall(long id) {
        final TreeNode call = findCall(id);

        if (call != null) {
            String path = RecorderService.buildCallFilePath(call);
            File file = new File(path);
            boolean success = file.delete();
            RecorderService.logDebug(4, "Archive", "Removing file " + call.fileName + ": " + (success ? "Ok" : "Error: " + path));
        }

        execSql("DELETE FROM calls WHERE call_id = " + Long.toString(id));
    }

    /** Removes the call's row only; its recording file is left for the caller. */
    public void discardCall(long id) {
        // Passes the id as a bound argument instead of splicing it into the SQL text.
        delete("calls", "call_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Counts rows of the same filtered, sorted and paged select that getCalls runs. With limit 10
     * and 40 matches the count is 10. A null filter gives 0.
     */
    public int countCalls(ApiMessages.CallQuery params) {
        String whereSql = buildWhereClause(params);
        if (whereSql == null)
            return 0;

        String sql = "SELECT COUNT(*) FROM (SELECT call_id FROM calls";

        if (!whereSql.isEmpty())
            sql += " WHERE 1 = 1 " + whereSql;
        // The count runs over the query as getCalls pages it, so LIMIT and OFFSET apply to the rows
        // counted and not to the single count row.
        sql += ")";

        Cursor cur = query(sql, null);

        int count = 0;
        if (cur.moveToFirst())
            count = cur.getInt(0);

        cur.close();
        return count;
    }

    /**
     * Returns null, after logging, when no row has this id. Columns the table lacks, such as user
     * name, extension, line and user id, are set to empty or zero. startTime is local start time
     * in whole seconds and stays 0 when parsing fails.
     */
    public ApiMessages.CallDetails getCall(int id) {

        String sql = "SELECT * FROM calls WHERE call_id = " + Integer.toString(id);
        Cursor c = query(sql, null);

        ApiMessages.CallDetails out = null;

        if (c.moveToFirst()) {
            out = new ApiMessages.CallDetails();
            out.callId = c.getInt(c.getColumnIndex("call_id"));
            out.type = c.getInt(c.getColumnIndex("type"));
            out.duration = c.getInt(c.getColumnIndex("duration"));
            out.number = c.getString(c.getColumnIndex("number"));
            out.note = c.getString(c.getColumnIndex("note"));
            if (out.note == null) out.note = "";
            out.fileName = c.getString(c.getColumnIndex("filename"));
            if (out.fileName == null) out.fileName = "";

            out.startTime = 0;

            //datetime
            String date = c.getString(c.getColumnIndex("startd"));
            String time = c.getString(c.getColumnIndex("startt"));
            DateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");

            try {
                out.startTime = (int) (df.parse(date + time).getTime() / 1000);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            out.userName = "";
            out.extension = "";
            out.line = 0;
            out.ring = c.getInt(c.getColumnIndex("ring"));
            out.userId = 0;
            ApiMessages.normalize(out);

        } else {

            RecorderService.logError(1, "Archive", "FapiGetCallDetails2: moveToFirst failed");
        }
        c.close();
        return out;
    }

    /**
     * The array is sized from the cursor count and filled in cursor order, which follows any ORDER
     * BY in the filter. A null filter returns null, while no matches return an empty array.
     */
    public ApiMessages.CallDetails[] getCalls(ApiMessages.CallQuery params) {
        String whereSql = buildWhereClause(params);
        if (whereSql == null)
            return null;

        String sql = "SELECT * FROM calls";

        if (!whereSql.isEmpty())
            sql += " WHERE 1 = 1 " + whereSql;

        Cursor c = query(sql, null);
        ApiMessages.CallDetails[] calls = new ApiMessages.CallDetails[c.getCount()];

        int idx = 0;

        if (c.moveToFirst()) {
            do {
                ApiMessages.CallDetails call = new ApiMessages.CallDetails();
                call.callId = c.getInt(c.getColumnIndex("call_id"));
                call.type = c.getInt(c.getColumnIndex("type"));
                call.duration = c.getInt(c.getColumnIndex("duration"));
                call.number = c.getString(c.getColumnIndex("number"));
                call.note = c.getString(c.getColumnIndex("note"));
                if (call.note == null) call.note = "";
                call.fileName = c.getString(c.getColumnIndex("filename"));
                if (call.fileName == null) call.fileName = "";

                call.startTime = 0;

                //datetime
                String date = c.getString(c.getColumnIndex("startd"));
                String time = c.getString(c.getColumnIndex("startt"));
                DateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");

                try {
                    // Milliseconds are dropped by the division, and the result is narrowed to int.
                    call.startTime = (int) (df.parse(date + time).getTime() / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                call.userName = "";
                call.extension = "";
                call.line = 0;
                call.ring = c.getInt(c.getColumnIndex("ring"));
                call.userId = 0;
                ApiMessages.normalize(call);

                calls[idx++] = call;

            } while (c.moveToNext());
        }
        c.close();
        return calls;
    }

    /**
     * Returns only start time and duration per matching call, in query order. startTime stays 0
     * for a row whose date or time fails to parse.
     */
    public ApiMessages.CallTimeInfo[] getCallTimeSpans(ApiMessages.CallQuery params) {
        String whereSql = buildWhereClause(params);
        if (whereSql == null)
            return null;

        String sql = "SELECT startd, startt, duration FROM calls";

        if (!whereSql.isEmpty())
            sql += " WHERE 1 = 1 " + whereSql;

        Cursor c = query(sql, null);
        ApiMessages.CallTimeInfo[] times = new ApiMessages.CallTimeInfo[c.getCount()];

        int idx = 0;

        if (c.moveToFirst()) {
            do {
                ApiMessages.CallTimeInfo call = new ApiMessages.CallTimeInfo();
                call.duration = c.getInt(c.getColumnIndex("duration"));
                call.startTime = 0;

                //datetime
                String date = c.getString(c.getColumnIndex("startd"));
                String time = c.getString(c.getColumnIndex("startt"));
                DateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
                try {
                    call.startTime = (int) (df.parse(date + time).getTime() / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                times[idx++] = call;

            } while (c.moveToNext());
        }
        c.close();
        return times;
    }

    /**
     * Returns matching call ids in query order. A null filter gives null.
     */
    public int[] getCallIds(ApiMessages.CallQuery params) {
        String whereSql = buildWhereClause(params);
        if (whereSql == null)
            return null;

        String sql = "SELECT call_id FROM calls";

        if (!whereSql.isEmpty())
            sql += " WHERE 1 = 1 " + whereSql;

        Cursor c = query(sql, null);
        int[] ids = new int[c.getCount()];

        int idx = 0;

        if (c.moveToFirst()) {
            do {
                ids[idx++] = c.getInt(c.getColumnIndex("call_id"));

            } while (c.moveToNext());
        }
        c.close();
        return ids;
    }

    /**
     * Returns each distinct matching day as local midnight in seconds since the epoch.
     */
    public int[] getCallDays(ApiMessages.CallQuery params) {
        String whereSql = buildWhereClause(params);
        if (whereSql == null)
            return null;

        String sql = "SELECT DISTINCT startd FROM calls";

        if (!whereSql.isEmpty())
            sql += " WHERE 1 = 1 " + whereSql;

        Cursor c = query(sql, null);
        int[] days = new int[c.getCount()];

        int idx = 0;

        if (c.moveToFirst()) {
            do {
                String datestring = c.getString(c.getColumnIndex("startd"));

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    // A date that fails to parse does not advance idx, so the unused entries at
                    // the end of the array stay 0.
                    Date date = df.parse(datestring);
                    days[idx++] = (int) (date.getTime() / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } while (c.moveToNext());
        }
        c.close();
        return days;
    }

    /**
     * Finds calls whose note or number contains text, or whose number contains any of
     * contactNumbers, newest first, and returns them grouped by day. text and contactNumbers go
     * through sqlEscapeString. A type or label of -1 means any. The task is checked before the
     * query and before each row, and a cancel returns the list built so far.
     */
    public List<TreeNode> searchCalls(int type, int label, String text, List<String> contactNumbers, AsyncTask<?, ?, ?> task) {
        List<TreeNode> nodes = new ArrayList<>();

        String sql;
        Date minDate = null;
        // For an unlicensed install, minDate is Clock.startOfDay of now minus 3 days when
        // isOldUser holds, or of now itself otherwise (86400000 ms is one day). Calls placed
        // before it are marked beyondFreeLimit.
        if (!FonTelApp.isLicensed())
            minDate = Clock.startOfDay(new Date(Clock.now() - 86400000L * (FonTelApp.getInstance().isOldUser() ? 3 : 0)));

        sql = "SELECT  * FROM calls WHERE 1 ";

        // note or number contains
        if (!text.isEmpty()) {
            String search = DatabaseUtils.sqlEscapeString("%" + text + "%");
            sql += " AND (note LIKE " + search;
            sql += " OR number LIKE " + search;

            if (contactNumbers != null && !contactNumbers.isEmpty()) {
                int i = 0;
                int c = 0;
                for (; i < contactNumbers.size(); i++, c++) {
                    sql += " OR ";
                    if (c == 0) sql += "(";
                    sql += " number LIKE " + DatabaseUtils.sqlEscapeString("%" + contactNumbers.get(i) + "%");
                    // Every 101 contact numbers are wrapped in their own parenthesised group: c
                    // counts up to 100, closes the group, then resets to -1 so the next loop
                    // increment starts a new group at 0. With 250 numbers the groups hold 101, 101
                    // and 48 terms.
                    if (c == 100) { sql += ")"; c = -1; }
                }
                // Closes the last group unless it was just closed. With exactly 101 numbers, c
                // goes from 100 to -1 and back to 0, so no extra ")" is added. With 250 numbers, c
                // ends at 48 and the group is closed.
                if (i > 0 && c != 0) sql += ")";
            }
            // Closes the parenthesis opened before note LIKE.
            sql += ")";
        }

        // call type
        if (type != -1)
            sql += " AND type = " + Integer.toString(type);

        // call label / group
        if (label != -1) {
            sql += " AND label = " + Integer.toString(label);
        } else {
            // With no label given, every call except those with label 2 is listed.
            sql += " AND label <> " + Integer.toString(2);
        }

        sql += " ORDER BY startd DESC, startt DESC";

        // While a debugger is attached, results are capped at 20 rows.
        if (Debug.isDebuggerConnected()) {
            sql += " LIMIT 20 ";
        }

        if (task != null && task.isCancelled())
            return nodes;

        Cursor cursor = query(sql, null);

        if (cursor.moveToFirst()) {
            String oldDate = "";
            TreeNode header = null;
            boolean premiumDivisorAdded = false;

            do {
              // support for cancelling the search
              if (task != null && task.isCancelled()) {
                cursor.close();
                return nodes;
              }

              TreeNode node = readCall(cursor);
              String date = cursor.getString(cursor.getColumnIndex("startd"));

              // a new day starts with a header node, followed by a copy of the call
              if (!oldDate.equals(date) || header == null) {
                node.parent = null;
                nodes.add(node);

                node.childCount = 0;
                TreeNode copy = new TreeNode(node); //make a copy of the node
                // Checked only at a new day. It flips once, and since rows run newest first, every
                // later child is also marked. beyondFreeLimit is set on children here, not on
                // headers.
                if (premiumDivisorAdded == false && minDate != null && copy.date.before(minDate)) {
                    premiumDivisorAdded = true;
                }
                header = node;
                node = copy;
                oldDate = date;
              }
              node.parent = header;
              node.beyondFreeLimit = premiumDivisorAdded;
              nodes.add(node);
              header.childCount += 1;

            } while (cursor.moveToNext());
        }
        cursor.close();
        return nodes;
    }

    /** Returns all new calls (since last sync) */
    public List<TreeNode> getCallsSince(final FileNameFormatter.ServiceKind serviceKind) {
        // Returns calls with ids above the last recorded sync id for this service, in ascending id
        // order. With no sync row the id is 0 and every call is returned.
        List<TreeNode> callsList = new ArrayList<>();
        String sql = "SELECT  * FROM calls WHERE call_id > " + Long.toString(getLastSyncId(serviceKind));
        sql += " ORDER BY call_id ASC";

        Cursor cursor = query(sql, null);

        if (cursor.moveToFirst()) {
            do {
                callsList.add(readCall(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return callsList;
    }

    // === Calls ===
    public long insertCall(TreeNode node) {
        // Splits node.date into local date and time columns and writes the new row id back into
        // node.id.
        ContentValues values = new ContentValues();
        values.put("number", node.number);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        values.put("startd", df.format(node.date));
        df = new SimpleDateFormat("HH:mm:ss");
        values.put("startt", df.format(node.date));
        values.put("type", node.callType);
        values.put("duration", node.duration);
        values.put("ring", node.ringDuration);
        values.put("note", node.note);
        values.put("filename", node.fileName);
        values.put("label", node.label);

        long ret = insert("calls", null, values);
        node.id = ret;
        RecorderService.logWarning(1, "Archive", "Inserted new call [" + Integer.toString(node.callType) +"]: " + Long.toString(ret) + " - " + node.number);
        return ret;
    }

    /**
     * The cutoff is now minus days × 86400000 ms, with the long cast keeping large day counts from
     * overflowing, formatted as a local date. Rows strictly before that date go, so calls on the
     * cutoff day stay. yyyy-MM-dd strings compare in date order. Day folders are removed before
     * the rows, because their names come from the rows.
     */
    public void removeOlderThan(int days) {
        Date olderThan = new Date(new Date().getTime() - ((long) days) * 86400000);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String olderThanDate = df.format(olderThan);
        RecorderService.logDebug(4, "Archive", "Removing older than " + days + " days: < " + olderThanDate);
        Cursor cursor = query("SELECT DISTINCT startd FROM calls WHERE startd < '" + olderThanDate + "'", null);
        // Remove folders
        if (cursor.moveToFirst()) {
            do {
                String date = cursor.getString(cursor.getColumnIndex("startd"));
                RecorderService.logDebug(4, "Archive", "Removing folder " + date);
                String folder = RecorderService.getArchivePath() + "/" + date;
                deletePath(folder);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        execSql("DELETE FROM calls WHERE startd < '" + olderThanDate + "'");
    }

    /** Deletes the oldest days while free disk space is below the minimum, in megabytes */
    public void ensureFreeSpace(int minimumFreeMb) {
        int freeMb;
        // Each pass removes the oldest day's folder and rows, then checks free space again. It
        // stops when there is enough space or no calls remain. A missing archive path reports 0
        // MB, so in that case every day is removed.
        while ((freeMb = getFreeMb()) < minimumFreeMb) {
            RecorderService.logDebug(4, "Archive", "Free space: " + freeMb + " MB (min: " + minimumFreeMb + "MB)");
            Cursor cursor = query("SELECT MIN(startd) FROM calls", null);
            String date;
            // MIN over an empty table returns one row holding NULL, hence the null check. The else
            // covers a cursor with no row.
            if (cursor.moveToFirst()) {
                date = cursor.getString(0);
                if (date != null) {
                    RecorderService.logDebug(4, "Archive", "Removing day: " + date);
                }
                else {
                    // Empty, no calls to delete
                    cursor.close();
                    break;
                }
                cursor.close();
            }
            else
                break;

            deletePath(RecorderService.getArchivePath() + "/" + date);
            execSql("DELETE FROM calls WHERE startd = '" + date + "'");
        }
    }

    // === Calls (updating) ===
    public void updateCall(TreeNode node) {
        // Overwrites every stored column of the row with the node's id, using the same date and
        // time split as insertCall.
        ContentValues values = new ContentValues();
        values.put("number", node.number);
        Format dfd = new SimpleDateFormat("yyyy-MM-dd");
        values.put("startd", dfd.format(node.date));
        Format dft = new SimpleDateFormat("HH:mm:ss");
        values.put("startt", dft.format(node.date));
        values.put("type", node.callType);
        values.put("duration", node.duration);
        values.put("ring", node.ringDuration);
        values.put("note", node.note);
        values.put("filename", node.fileName);
        values.put("label", node.label);

        update("calls", values, "call_id = " + Long.toString(node.id), null);
        RecorderService.logWarning(1, "Archive", "Updated call " + Long.toString(node.id) + ": " +
                node.number + " [" + node.note + "] " + dfd.format(node.date) + " " + dft.format(node.date) +
                " (" + Integer.toString(node.duration) + ") " + node.fileName);
    }

    /**
     * Changes only the note column of one call.
     */
    public void updateCallNote(long id, String note) {
        ContentValues values = new ContentValues();
        values.put("note", note);
        update("calls", values, "call_id = " + Long.toString(id), null);
        RecorderService.logWarning(1, "Archive", "Updating call " + Long.toString(id) + " note: " + note);
    }

    /**
     * Changes only the number column of one call.
     */
    public void updateCallNumber(long id, String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        update("calls", values, "call_id = " + Long.toString(id), null);
        RecorderService.logWarning(1, "Archive", "Updating call " + Long.toString(id) + " number: " + number);
    }

    /**
     * Returns null when no row has this id.
     */
    public TreeNode findCall(long id) {
        Cursor cursor = query("SELECT * FROM calls WHERE call_id = " + Long.toString(id), null);

        TreeNode node = null;

        if (cursor.moveToFirst()) {
            node = readCall(cursor);
        }

        cursor.close();
        return node;
    }

    /**
     * Counts every row with no filter, sort or paging.
     */
    public int countAllCalls() {
        Cursor cursor = query("SELECT COUNT(*) FROM calls", null);
        int count = 0;
        if (cursor.moveToFirst())
            count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    // === Synchronization ===
    /** Returns 0 (beginning) when no sync was recorded */
    public long getLastSyncId(FileNameFormatter.ServiceKind serviceKind) {
        // Sync rows are keyed by the enum ordinal, so reordering the ServiceKind constants changes
        // which stored row each service reads.
        Cursor cursor = query("SELECT last_call_id FROM sync WHERE sync_service = "
                + Integer.toString(serviceKind.ordinal()), null);
        long id = 0;
        if (cursor.moveToFirst())
            id = cursor.getLong(cursor.getColumnIndex("last_call_id"));
        cursor.close();
        RecorderService.logDebug(5, "Archive", "getLastSync (" + FileNameFormatter.ServiceKind.getPrefKey(serviceKind) + "): " + id);
        return id;
    }

    // --- Call label / group ---
    public void updateCallLabel(long callId, int label) {
        // Changes only the label column. searchCalls hides label 2 when no label is requested.
        ContentValues values = new ContentValues();
        values.put("label", label);
        update("calls", values, "call_id = " + Long.toString(callId), null);
    }

    // --- Synchronization ---
    public void setLastSyncId(FileNameFormatter.ServiceKind serviceKind, long id) {
        // Stores id under the same ordinal key that getLastSyncId reads. getCallsSince then
        // returns only calls with larger ids.
        ContentValues values = new ContentValues();
        values.put("sync_service", serviceKind.ordinal());
        values.put("last_call_id", id);
        replace("sync", null, values);
    }
}
