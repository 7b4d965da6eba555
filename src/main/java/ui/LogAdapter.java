package ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.beltavia.fontel.LogEntry;

/**
 * The rows of the main screen's log view, one line per entry ("date: [tag] note", as
 * LogEntry.toString writes it). The list comes newest first, so a new entry goes on top.
 */
public class LogAdapter extends ArrayAdapter<LogEntry> {
    public LogAdapter(Context context, List<LogEntry> entries) {
        // Each row is one TextView showing the entry's toString.
        super(context, android.R.layout.simple_list_item_1, entries);
    }

    public void addEntry(LogEntry entry) {
        // Inserting at position 0 keeps the list newest first.
        insert(entry, 0);
    }
}
