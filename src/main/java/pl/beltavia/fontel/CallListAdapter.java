/*
 * Backs a list view of recorded calls held as one flat list of TreeNode rows, where a root row is
 * a date header and the call rows after it belong to that date until the next root. Taps arrive
 * through onRowClick and toggleSelection and open option dialogs that play, annotate, share,
 * relabel, renumber or delete a call. Note, number, label and delete changes are written to
 * RecorderService.callDatabase and to the in-memory rows, then notifyDataSetChanged redraws.
 * Collapse state is kept on each row and, keyed by date string, in the static collapsedDates set,
 * so the constructor can reapply it to fresh data. Files with a header are decoded by DecodeTask
 * for playing or sharing one call, and SendTask prepares several files at once; both lock screen
 * orientation while running and report through a DialogHelper.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Adapter for displaying call logs
 */
public class CallListAdapter extends ArrayAdapter {
    private final Activity activity;
    /**
     * The same list object is handed to the ArrayAdapter superclass, so removals made here change
     * what the adapter draws. Row order matters: a root's children are found by scanning forward
     * from it until the next root.
     */
    private List<TreeNode> calls;
    /**
     * Static, so the set of collapsed dates outlives this adapter and is read back by the
     * constructor after a data refresh; keys are "yyyy-MM-dd" strings from formatDate.
     */
    private static final HashSet collapsedDates = new HashSet<String>();
    /**
     * Label filter supplied by the caller. In the Mark action, value 1 with a marked call makes
     * the row leave the list before its label is flipped.
     */
    private int filterMode;
    /**
     * Holds the last decode started for playing or sharing one file. Starting another cancels this
     * one first, so this field tracks at most one decode.
     */
    private DecodeTask playTask = null;
    /**
     * Holds the last multi-file share task; shareSelected cancels it before starting a new one.
     */
    private SendTask sendTask = null;
    /**
     * Starts from FonTelApp.skipCallPermissionChecks and is then replaced by the
     * "show_no_number_hint" preference in the constructor. When true, rows without a number show a
     * gray italic hint, and tapping such a row opens a hint dialog before the menu.
     */
    private boolean showHints = FonTelApp.skipCallPermissionChecks;
    /**
     * Normal typeface of the name text, taken from the first full row bound while hints are on. A
     * recycled view that last showed the italic gray hint can then be reset to it.
     */
    private Typeface defaultTypeface = null;
    private int defaultTextColor;
    /**
     * Receives the progress dialogs of DecodeTask and SendTask, and through dismissIfAlive decides
     * whether a finished task may still act on its result.
     */
    private DialogHelper progressManager;

    /**
     * Creates new call list
     * @param activity parent activity
     * @param calls list of calls
     * @param filterMode current call filter
     */
    public CallListAdapter(DialogHelper progressManager, Activity activity, List calls, int filterMode) {
        super(activity, R.layout.call_row, calls);
        this.calls = calls;
        this.activity = activity;
        this.filterMode = filterMode;
        this.progressManager = progressManager;
        // The preference default is the current showHints value, so an unset preference keeps the
        // FonTelApp.skipCallPermissionChecks value.
        showHints = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext()).getBoolean("show_no_number_hint", showHints);

        //restore the dates that were collapsed before data refresh
        for (int i = 0; i < calls.size(); i++) {
            TreeNode entry = (TreeNode) calls.get(i);
            // Only date rows carry the key. For rows [root A, c1, c2, root B] with A's date in the
            // set, A, c1 and c2 are collapsed and the inner loop stops at B.
            if (entry.isRoot()) {
                String date = formatDate(entry.date);
                if (collapsedDates.contains(date)) {
                    entry.collapsed = true;
                    //collapse all children
                    for (int j = i + 1; j < calls.size(); j++) {
                        if (!((TreeNode) calls.get(j)).isRoot()) {
                            ((TreeNode) calls.get(j)).collapsed = true;
                        } else {
                            // Reaching the next root ends this day's children; later days are
                            // handled by the outer loop.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns string representing duration of call in format HH:MM:SS
     * @param time time in seconds
     * @return formatted string
     */
    public static String formatDuration(int time) {
        // Example values: -1 gives "", 45 gives "45 s", 125 gives "2:05", and 3725 gives
        // "01:02:05" (3725/3600 = 1 hour, 3725/60 % 60 = 2 minutes, 3725 % 60 = 5 seconds).
        String res;
        // -1 stands for no known duration and shows as an empty string.
        if (time == -1)
            res = "";
        else if (time < 60) { //less than one minute - show only seconds
            res = String.format("%d s", time);
        } else if (time < 60 * 60) { //less than one hour - show minutes and seconds
            res = String.format("%d:%02d", time / 60, time % 60);
        } else {
            res = String.format("%02d:%02d:%02d", time / (60 * 60), (time / 60) % 60, time % 60);
        }
        return res;
    }

    /**
     * Returns formatted date
     * @param date input date
     * @return string representing time in format HH:MM:SS
     */
    public static String formatTime(Date date) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe. HH
        // gives a 24-hour clock in the default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(date);
    }

    /**
     * Returns string representing file size
     * @param size file size in bytes
     * @return formatted string
     */
    public static String formatSize(long size) {
        String res;
        // Integer division truncates, so 1536 bytes shows as "1 kB" and 5,000,000 bytes as "4 MB".
        if (size < 1024) {
            res = String.format("%d B", size);
        } else if (size < 1024 * 1024) { //use kilo
            res = String.format("%d kB", size / 1024);
        } else if (size < 1024 * 1024 * 1024) { //use Mega
            res = String.format("%d MB", size / (1024 * 1024));
        } else { //use Giga
            // 1024 * 1024 * 1024 is 1073741824 and still fits in an int; size is a long, so the
            // division is done in long arithmetic.
            res = String.format("%d GB", size / (1024 * 1024 * 1024));
        }
        return res;
    }

    /**
     * Returns call file path
     * @param call call log entry
     * @return file path or null if the entry has no file name
     */
    private String getFilePath(TreeNode call) {
        // A missing or empty file name means the call has no recording file, and callers test for null
        // before opening the path.
        if (call.fileName == null || call.fileName.isEmpty())
            return null;
        return RecorderService.buildCallFilePath(call);
    }

    /**
     * Call given number
     * @param number phone number to call
     */
    private void callNumber(final String number) {
        RecorderService.logDebug(5, "CallListAdapter", "Call: " +number);
        // An empty number builds no intent and asks for no permission.
        if(number.isEmpty())
            return;
        // The dial intent is built only inside onGranted, because ACTION_CALL places the call
        // directly and needs the call permission.
        MainActivity.instance.requestCallPermission(new MainActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                activity.startActivity(callIntent);
            }

            @Override
            public void onDenied() {
                // On denial nothing is dialed; this same callback object is passed to
                // UiActions.register.
                UiActions.register(this);
            }
        });
    }

    /**
     * Labels are 0 for plain, 1 for marked and 2 for hidden, as the row menu and getView treat
     * them. The row and the database are updated together, then the list is redrawn.
     */
    private void setLabel(TreeNode call, int label) {
        call.label = label;
        RecorderService.callDatabase.updateCallLabel(call.id, label);
        notifyDataSetChanged();
    }

    /**
     * Each OptionItem carries one of these as its action, so the click handler switches on the
     * chosen item rather than its index, which shifts because some items are added only under
     * conditions.
     */
    private enum DialogAction {
        Call,
        Search,
        ShowContact,
        CreateContact,
        Ignore,
        Edit;
    }

    /**
     * Show menu with number options: search, call, edit, contact and ignore
     * @param call call entry
     * @param position call position
     */
    private void showContactOptions(final TreeNode call, final int position) {
        // The contact lookup decides only whether "show contact" or "add contact" is offered.
        ContactInfo contact = ContactInfo.findContact(activity, call.number);
        final boolean hasContact = contact != null;
        //check if is in ignored
        boolean notIgnored = true;
        boolean isLocked = FonTelApp.getInstance().isLocked();
        // The stored ignore list is parsed into an array, and null means nothing is ignored. The
        // loop ends at the first entry that PhoneNumberUtils.compare matches; that method compares
        // phone numbers loosely, not as exact strings.
        String[] ignored = SettingsActivity.parseStringArray(PreferenceManager.getDefaultSharedPreferences(this.activity).getString("ignored_numbers", ""));
        if(ignored != null)
            for(int i = 0; i < ignored.length && notIgnored; i++)
                notIgnored = !PhoneNumberUtils.compare(ignored[i], call.number);

        // Search, Call and Edit are always added, in that order. The contact and ignore entries
        // depend on permission, lookup result and lock state, so their positions vary.
        final List<ProtocolLimits.OptionItem> items = new ArrayList<ProtocolLimits.OptionItem>();
        items.add(new ProtocolLimits.OptionItem(DialogAction.Search, activity.getString(R.string.option_search), android.R.drawable.ic_menu_search));
        items.add(new ProtocolLimits.OptionItem(DialogAction.Call, activity.getString(R.string.confirm_call), android.R.drawable.ic_menu_call));
        items.add(new ProtocolLimits.OptionItem(DialogAction.Edit, activity.getString(R.string.options_change), android.R.drawable.ic_menu_edit));

        // Without READ_CONTACTS neither contact entry is added.
        if(FonTelApp.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
            if(hasContact)
                items.add(new ProtocolLimits.OptionItem(DialogAction.ShowContact, activity.getString(R.string.option_contact), R.drawable.ic_action_social_person));
            else
                items.add(new ProtocolLimits.OptionItem(DialogAction.CreateContact, activity.getString(R.string.option_add_contact), R.drawable.ic_action_social_person_add));
        }
        // Ignore is offered only for a number not yet ignored and only while the app is unlocked.
        // This also keeps ignoreNumber from storing the same number twice through this menu.
        if(notIgnored && !isLocked)
            items.add(new ProtocolLimits.OptionItem(DialogAction.Ignore, activity.getString(R.string.options_ignore), R.drawable.ic_action_content_remove));

        // Uses simple_list_item_1 and puts each item's tinted icon to the left of its text. The 12
        // dp padding is converted to pixels for the display density.
        ArrayAdapter<ProtocolLimits.OptionItem> adapter = new ArrayAdapter<ProtocolLimits.OptionItem>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                //put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(FonTelApp.getTintedDrawable(activity, items.get(position).icon), null, null, null);
                //add some padding
                tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
                return v;
            }
        };
        new AlertDialog.Builder(activity)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Every item in this dialog was built with a DialogAction, so the cast
                    // matches.
                    switch ((DialogAction)items.get(which).action) {
                        case Search:
                            searchNumber(call.number);
                            break;
                        case Call:
                            callNumber(call.number);
                            break;
                        case Edit:
                            editNumber(call, position);
                            break;
                        case ShowContact:
                            showContact(call.number);
                            break;
                        case CreateContact:
                            addContact(call.number);
                            break;
                        case Ignore:
                            ignoreNumber(call.number);
                            break;
                    }
                }
            })
            .show();
    }

    /**
     * Remove row from adapter
     * Note: this method removes single row and its date row if no calls are left for that date
     * @param position row position
     */
    private void removeRow(int position) {
        // The parent is read before the removal; after it, position may refer to a different row.
        TreeNode parent = calls.get(position).parent;
        calls.remove(position);
        // A root's childCount counts its remaining child rows. When it reaches 0 the date row is
        // removed too, so no date header is left with no calls under it.
        int parentIndex = calls.indexOf(parent);
        // indexOf returns -1 when the parent is not in the list, for example a null parent, and
        // then only the row itself goes. Example: a date with childCount 2 keeps its header after
        // one removal (count 1); removing the second call brings the count to 0 and drops the
        // header too, so the list shrinks by two rows that time.
        if (parentIndex != -1) {
            calls.get(parentIndex).childCount--;
            if (calls.get(parentIndex).childCount == 0)
                calls.remove(parentIndex);
        }
        notifyDataSetChanged();
        // The activity's counts are recomputed from the list as it is after the removal.
        MainActivity.instance.updateCounts(calls);
    }

    /**
     * Search number, name or call note
     * @param number number to search
     */
    private void searchNumber(String number) {
        // Searching is left to the activity's search box, with the number as the query.
        MainActivity.instance.submitSearchQuery(number);
    }

    /**
     * Enter number to display contact details
     * @param number number to show contact
     */
    private void showContact(String number) {
        ContactInfo contact = ContactInfo.findContact(activity, number);
        // Nothing happens without a contact or a lookup key. The lookup URI is resolved through
        // lookupContact to the contact's current content URI before the view intent starts.
        if (contact != null && contact.lookupKey != null) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey);

            it.setData(ContactsContract.Contacts.lookupContact(activity.getContentResolver(), uri));
            activity.startActivity(it);
        }
    }

    /**
     * Show dialog about user need to enter number for call
     * @param position call position
     */
    private void showNoNumberHint(final int position) {
        // The layout holds a "don't show again" checkbox. Ticking it saves show_no_number_hint as
        // false at once with apply, and unticking saves true. This adapter's showHints is read
        // only in the constructor, so it keeps its value until a new adapter is built.
        View checkBoxView = View.inflate(activity, R.layout.no_number_info, null);
        final CheckBox checkBox = checkBoxView.findViewById(R.id.dontShowAgainCheckbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = FonTelApp.getInstance().getApplicationContext();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("show_no_number_hint", !isChecked);
                editor.apply();
            }
        });

        //create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.no_number_info_title);
        // Not cancelable, so the user must pick OK or "more info".
        builder.setView(checkBoxView)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Passing false opens the row menu itself instead of this hint again.
                    showRowMenu(position, false);
                }
            })
            .setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // Opens SolutionActivity with the extra "problem" set to 0; the row menu is
                    // not shown on this path.
                    Intent intent = new Intent(activity, SolutionActivity.class);
                    intent.putExtra("problem", 0);
                    activity.startActivity(intent);
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Plays file in specified position if record exists
     * @param position to play
     */
    private void playRow(int position) {
        // With no path or no file on disk this returns quietly, so a tap on a call without a
        // recording does nothing.
        TreeNode call = calls.get(position);
        String callPath = getFilePath(call);
        if(callPath == null || !new File(callPath).exists()) //no record
            return; //do not play call

        playRecord(call);
    }

    /**
     * Actions of the per-call menu; as with DialogAction, each menu item carries one and the click
     * handler switches on it.
     */
    private enum RowAction {
        Play,
        Note,
        Send,
        Number,
        Mark,
        Hide,
        Delete;
    }

    /**
     * Show small menu for call item
     * @param position call position in calls list
     */
    private void showRowMenu(final int position, boolean skipNoNumberHint) {
        // Taken as final because the dialog listeners below use this row after this method
        // returns.
        final TreeNode call = calls.get(position);
        // A root (date) row has no menu. A tap collapses or expands its day and the same value is copied
        // to its child rows; getItemViewType turns collapsed children into the small layout.
        if (call.isRoot()) {
            call.collapsed = !call.collapsed;
            //add or remove date to global set so we know which dates are collapsed when data is refreshed
            String date = formatDate(call.date);
            if (call.collapsed) {
                collapsedDates.add(date);
            } else {
                collapsedDates.remove(date);
            }

            //the same for all children
            for (int i = position + 1; i < calls.size(); i++) {
                if (!calls.get(i).isRoot()) {
                    calls.get(i).collapsed = call.collapsed;
                } else {
                    break;
                }
            }
            notifyDataSetChanged();
            return;
        }

        //if number is empty but we should show hint
        if(skipNoNumberHint && call.number.isEmpty()) {
            showNoNumberHint(position);
            return;
        }
        final String callPath = getFilePath(call);
        // An empty number still gets a Number item, labelled "enter number", which opens
        // editNumber directly.
        final boolean hasNumber = !call.number.isEmpty();
        // getFilePath returns null when fileName is empty. The isEmpty check must come first so that
        // new File is never built from null.
        final boolean hasFile = !call.fileName.isEmpty() && new File(callPath).exists();
        // The lock state decides whether Delete is offered.
        boolean isLocked = FonTelApp.getInstance().isLocked();

        final List<ProtocolLimits.OptionItem> items = new ArrayList<ProtocolLimits.OptionItem>();
        // Play and Send are offered only when the recording file exists on disk.
        if(hasFile)
            items.add(new ProtocolLimits.OptionItem(RowAction.Play, activity.getString(R.string.confirm_play), android.R.drawable.ic_media_play));
        items.add(new ProtocolLimits.OptionItem(RowAction.Note, activity.getString(R.string.confirm_note), android.R.drawable.ic_menu_edit));
        if(hasFile)
            items.add(new ProtocolLimits.OptionItem(RowAction.Send, activity.getString(R.string.confirm_send), android.R.drawable.ic_menu_share));
        // Both branches add RowAction.Number; the click handler picks showContactOptions or
        // editNumber by whether the number is empty at click time.
        if(hasNumber)
            items.add(new ProtocolLimits.OptionItem(RowAction.Number, activity.getString(R.string.option_number), R.drawable.ic_action_device_access_dial_pad));
        else //allow to fast show dialog for number change
            items.add(new ProtocolLimits.OptionItem(RowAction.Number, activity.getString(R.string.option_enter_number), R.drawable.ic_action_device_access_dial_pad));
        //each item can be marked or unmarked or hidden
        if(call.label != 2)//if it is not hidden call
            items.add(new ProtocolLimits.OptionItem(RowAction.Mark, activity.getString(call.label == 0 ? R.string.option_mark : R.string.option_remove_mark), call.label == 0 ? R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important));
        // Label 0 gets both Mark and Hide, label 1 only "remove mark", and label 2 only "restore",
        // so a call is never both marked and hidden from this menu.
        if(call.label != 1)//if it is not marked call
            items.add(new ProtocolLimits.OptionItem(RowAction.Hide, activity.getString(call.label == 0 ? R.string.option_hide : R.string.option_restore), call.label == 0 ? R.drawable.ic_action_action_visibility_off : R.drawable.ic_action_action_visibility));
        // Delete is left out while the app is locked.
        if(!isLocked)
            items.add(new ProtocolLimits.OptionItem(RowAction.Delete, activity.getString(R.string.options_delete), android.R.drawable.ic_menu_delete));

        // Besides the left icon, the Number item gets a "next" arrow on the right when a number
        // exists, since it then opens the number options dialog.
        ArrayAdapter<ProtocolLimits.OptionItem> adapter = new ArrayAdapter<ProtocolLimits.OptionItem>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                //put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(FonTelApp.getTintedDrawable(activity, items.get(position).icon), null,
                        (hasNumber && items.get(position).action == RowAction.Number) ? FonTelApp.getTintedDrawable(activity, R.drawable.ic_action_navigation_next_item) : null, null);
                //add some padding
                tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
                return v;
            }
        };
        new AlertDialog.Builder(activity)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Every item in this dialog was built with a RowAction, so the cast matches.
                    switch ((RowAction)items.get(which).action) {
                        case Play:
                            playRecord(call);
                            break;
                        case Note:
                            editNote(position);
                            break;
                        case Send:
                            shareRecord(call);
                            break;
                        case Number:
                            if(!call.number.isEmpty())
                                showContactOptions(call, position);
                            else //allow to fast show dialog for number change
                                editNumber(call, position);
                            break;
                        case Mark: {
                            // With filter 1 and a marked call, the row is removed first and the
                            // label then flips to 0, so the unmarked call leaves the current list.
                            if (filterMode == 1 && call.label == 1)
                                removeRow(position);
                            // Toggles between 0 (plain) and 1 (marked); label 2 never reaches here
                            // because the Mark item is offered only when label != 2.
                            setLabel(call, call.label != 1 ? 1 : 0);
                            break;
                        }
                        case Hide: {
                            // Both hiding and restoring drop the row from the current list. The
                            // new label is 2 when the call was not hidden, and 0 when it was.
                            removeRow(position);
                            setLabel(call, call.label != 2 ? 2 : 0);
                            break;
                        }
                        // Deletion first asks for confirmation.
                        case Delete:
                            confirmDelete(position);
                            break;
                    }
                }
            })
            .show();
    }

    /**
     * Add to ignore list
     * @param number number to ignore
     */
    private void ignoreNumber(String number) {
        //add to ignored list
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // A null parse result is replaced with an empty array so the list copy below always has a
        // source.
        String[] ignored = SettingsActivity.parseStringArray(pref.getString("ignored_numbers", ""));
        if(ignored == null)
            ignored = new String[0];

        // The array is copied into a resizable list. toArray(ignored) allocates a new array here,
        // because the list is one longer than ignored.
        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(ignored));
        arrayList.add(number);
        String[] newArray = arrayList.toArray(ignored);
        SharedPreferences.Editor editor = pref.edit();
        // Saved back as a JSON array string; commit writes it synchronously before the toast
        // shows.
        editor.putString("ignored_numbers", SettingsActivity.toJsonArray(newArray));
        editor.commit();

        Toast.makeText(this.activity, R.string.number_addted_to_ignored, Toast.LENGTH_LONG).show();
    }

    /**
     * Changes note for call at specified position
     * @param position call position
     */
    private void editNote(int position) {
        // The row is captured now, so OK writes to this entry even though the dialog closes later.
        final TreeNode entry = calls.get(position);
        final EditText input = new EditText(activity);
        // Multi-line text, four lines tall, with the text at the top; select-all on focus lets the
        // user replace the old note in one step.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setLines(4);
        input.setGravity(Gravity.TOP);
        input.setSelectAllOnFocus(true);
        // The call note is kept in the entry's note field; updateCallNote stores the same value
        // in the database.
        input.setText(entry.note);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.enter_call_note)
            .setView(input)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The note is saved to the database first, then copied to the row, so the
                    // redraw shows what was stored.
                    String value = input.getText().toString();
                    RecorderService.callDatabase.updateCallNote(entry.id, value);
                    entry.note = value;
                    notifyDataSetChanged(); //refresh
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled - do nothing
                }
            })
            .show();
    }

    /**
     * Adds new contact
     * @param number given number
     */
    private void addContact(String number) {
        // Without WRITE_CONTACTS only a permission request with rationale (request code 2) is
        // made; the user must pick the option again once it is granted.
        if(!FonTelApp.hasPermission(android.Manifest.permission.WRITE_CONTACTS)) {
            FonTelApp.requestPermissionWithRationale(activity, android.Manifest.permission.WRITE_CONTACTS, activity.getString(R.string.write_contacts_permission_rationale), 2);
        } else {
            // Opens the system insert-contact screen with the phone field filled in.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            activity.startActivity(intent);
        }
    }

    /**
     * Request user to delete file
     * @param position position of item/call
     */
    private void confirmDelete(final int position) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_delete_title)
            .setMessage(R.string.confirm_delete_text)
            .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //delete from database
                    RecorderService.callDatabase.deleteCall(calls.get(position).id);
                    if(MainActivity.instance != null)
                        removeRow(position);
                }
            })
            .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .show();
    }

    /**
     * Show dialog for modifying number
     * @param call call entry
     */
    private void editNumber(final TreeNode call, final int position) {
        // Text type with a single line; the current number is preselected so typing replaces it.
        final AutoCompleteTextView input = new AutoCompleteTextView(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        input.setText(call.number);

        //Autocomplete

        final List<ContactInfo.ContactEntry> list = ContactInfo.getContactEntries(activity);

        // Each contact becomes a map keyed "Name" and "Phone", which SimpleAdapter binds to
        // ccontactName and ccontactNumber in the suggestion layout.
        ArrayList<Map<String, String>> listForAdapter = new ArrayList<Map<String, String>>();

        for(int i =0 ; i < list.size(); i++) {
            Map<String, String> listItem = new HashMap<String, String>();
            listItem.put("Name", list.get(i).name);
            listItem.put("Phone", list.get(i).number);
            listForAdapter.add(listItem);
        }
        SimpleAdapter aListAdapter = new SimpleAdapter(activity, listForAdapter, R.layout.auto_complete_contact,
                new String[] { "Name", "Phone" },
                new int[] { R.id.ccontactName, R.id.ccontactNumber });
        input.setAdapter(aListAdapter);
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView av, View view, int index, long arg3) {
                // Choosing a suggestion fills the field with only the phone number, not the name.
                Map<String, String> map = (Map<String, String>)av.getItemAtPosition(index);
                String num = map.get("Phone");

                input.setText(num);
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp. The name view below uses 50 so it sits further in
        // than the field.
        params.leftMargin=35;
        params.rightMargin=35;

        input.setLayoutParams(params);

        layout.addView(input);
        final TextView nameView = new TextView(activity);
        // The name shown at first comes from the number already stored; the text watcher updates
        // it while typing.
        ContactInfo contact = ContactInfo.findContact(activity, call.number);

        if (contact  != null)
            nameView.setText(contact.name);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = 50;
        params2.rightMargin = 50;
        nameView.setLayoutParams(params2);

        layout.addView(nameView);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_number_or_contact)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is stored as typed. The watcher below allows OK only for text
                        // with no separators, or for empty text.
                        String value = input.getText().toString();
                        RecorderService.callDatabase.updateCallNumber(call.id, value);
                        call.number = value;
                        notifyDataSetChanged(); //refresh
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled - do nothing
                    }
                })
                .setNeutralButton(R.string.pick_up_contact_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The picker is filtered to phone entries through the Phone content type.
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // The call id and row position go on the activity's own intent, because
                        // the picker result (request code 12) is delivered to the activity, not to
                        // this adapter.
                        activity.getIntent().putExtra("callId", call.id);
                        activity.getIntent().putExtra("position", position);
                        activity.startActivityForResult(contactPickerIntent, 12);
                    }
                })
                .show();
            // The watcher is added after show(), since getButton needs the dialog's buttons to
            // exist.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String inputString = s.toString();
                    String num = PhoneNumberUtils.stripSeparators(inputString);
                    // Example: "123 456" strips to "123456", which differs, so OK is disabled;
                    // "123456" strips to itself, so OK is enabled. An empty field also enables OK.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(inputString.isEmpty() || inputString.equals(num));

                    // The lookup uses the stripped number, and a miss clears the name line.
                    ContactInfo contact = ContactInfo.findContact(activity,num);
                    if (contact  != null)
                        nameView.setText(contact.name);
                    else
                        nameView.setText("");
                }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Format date to string
     * @param date given date
     * @return YYYY-MM-DD
     */
    public static String formatDate(Date date) {
        // Also the key format of collapsedDates, in the default time zone, so rows of one day
        // share one key.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }


    /**
     * Overridden function returning number of layouts
     * @return number of layouts
     */
    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns (0, 1 and 2) so recycled views are
        // kept apart by layout.
        return 3;
    }

    /**
     * Overridden function returning type of row
     * @param position
     * @return call entry type, 0 for expanded call, 1 for collapsed call, 2 for date
     */
    @Override
    public int getItemViewType(int position) {
        // Type 2 is a date row. Collapsed child rows use the small layout (type 1) and the others
        // use the full one (type 0), so convertView is reused only between rows of the same
        // layout.
        return calls.get(position).isRoot() ? 2 : calls.get(position).collapsed ? 1 : 0; //0 and 1 - call, 2 - date
    }

    /**
     * Returns the live list used by the adapter, not a copy made here.
     */
    public List getCalls() {
        return calls;
    }

    /**
     * Works on rows whose checkbox is set (checked), not on collapsed rows. Going back one index
     * after each removal keeps the next row from being skipped.
     */
    public void applyToSelected(int filterMode, boolean applyFilter, boolean autoHide) {
        // Each checked row gets label filterMode when applyFilter is true and 0 otherwise. With
        // autoHide it is also removed, and i steps back so the row that moved into its index is
        // not skipped.
        for (int i = 0; i < calls.size(); i++) {
            TreeNode item = calls.get(i);
            if (item.checked) {
                if (autoHide) { //remove selected
                    removeRow(i);
                    i--; //decrement since row was removed
                }

                // setLabel uses the item captured before removal, so the label is still written
                // even though the row has left the list.
                setLabel(item, applyFilter ? filterMode : 0);
            }
        }
    }

    public void playRecord(TreeNode entry) {
        // With no file name nothing plays and no task starts.
        String callPath = getFilePath(entry);
        if (callPath == null)
            return;
        //get some call information - date, number and name - it is used as title
        String title = formatDate(entry.date) + " " + formatTime(entry.date) + " ";
        ContactInfo contact = ContactInfo.findContact(activity, entry.number);
        if (contact != null && contact.name != null)
            title += " " + contact.name + " (" + entry.number + ")";
        else
            title += " " + entry.number;

        RecorderService.logVerbose(2, "CallListAdapter", "Play: " + callPath);
        // "internal_player" defaults to true when the preference is unset.
        boolean useInternalPlayer = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("internal_player", true);
        AudioFileWriter.AudioFileInfo fileInfo = AudioFileWriter.getFileInfo(callPath);
        // getFileInfo reads the file to tell whether a header is present; only such files go
        // through the decode task.
        if (fileInfo.hasHeader) { //encrypted or compressed file
            String key = SettingsActivity.encryptionKey();
            // The decoded copy gets the extension of the file's own format.
            String fileName = RecorderService.buildFilePath("_recording", !useInternalPlayer) + fileInfo.format.fileExtension();
            // Any earlier decode is cancelled first, which also dismisses its dialog and unlocks
            // orientation.
            if(playTask != null) {
                playTask.cancelTask();
                playTask = null;
            }
            playTask = new DecodeTask(progressManager, activity, true, callPath, fileName, key, useInternalPlayer);
            playTask.setTitle(title);
            playTask.execute();
        } else { //normal file - no decode procedure
            // A file without a header is handed to the activity as it is, with no copy and no
            // task.
            MainActivity.instance.playOrOpenFile(callPath, title, useInternalPlayer);
        }
    }

    public int selectAllRows() {
        // Date rows and rows beyond the free limit are skipped. The count includes rows that were
        // already checked, so it equals the number of call rows now checked by this method.
        int count = 0;
        for (int i = 0; i < calls.size(); i++) {
            TreeNode row = calls.get(i);
            if (!row.isRoot() && !row.beyondFreeLimit) {
                row.checked = true;
                count++;
            }
        }
        notifyDataSetChanged();
        return count;
    }

    void shareRecord(TreeNode entry) {
        // Sharing needs a valid licence; when checkLicence fails nothing is sent.
        if (!FonTelApp.checkLicence(activity, true))
            return;

        //Send text
        String msg = activity.getString(R.string.call_type) + ": " + RecorderService.getCallTypeLabel(entry.callType);
        msg += "\n" + activity.getString(R.string.number) + ": " + entry.number;

        ContactInfo contact = ContactInfo.findContact(activity, entry.number);
        if (contact != null && contact.name != null)
            msg += " " + "(" + contact.name + ")";

        msg += "\n" + activity.getString(R.string.date) + ": " + formatDate(entry.date) + " " + formatTime(entry.date);
        // Call type 4 is shown with the missed-call icon in getView and gets no duration line here
        // either.
        if(entry.callType != 4)
            msg += "\n" + activity.getString(R.string.duration) + ": " + formatDuration(entry.duration);
        msg += "\n" + activity.getString(R.string.note) + ": " + entry.note;

        msg += "\n\n--\n" + activity.getString(R.string.sendMail_body);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        // The default type stays when the format is neither WAVE nor AMR, and the extension then
        // stays empty.
        shareIntent.setType("audio/x-wav");
        String callPath = getFilePath(entry);

        AudioFileWriter.AudioFileInfo fileInfo = AudioFileWriter.getFileInfo(callPath);
        String extension = "";
        switch (fileInfo.format) {
            case WAVE:
                shareIntent.setType("audio/x-wav");
                extension = ".wav";
                break;
            case AMR:
                shareIntent.setType("audio/AMR");
                extension = ".amr";
                break;
        }

        // The "_" prefix is added before the file name built from date and number.
        String fileName = "_" + RecorderService.buildFileName(entry.date, entry.number, extension);
        // With a header, the chooser is not opened here. The intent already points at destPath,
        // and DecodeTask.onPostExecute opens the chooser only when the decode returns 0.
        if (fileInfo.hasHeader) {
            //decode file
            String password = SettingsActivity.encryptionKey();
            String destPath = RecorderService.buildFilePath(fileName, true);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "pl.beltavia.fontel.provider", new File(destPath)));
            if(playTask != null) {
                playTask.cancelTask();
                playTask = null;
            }
            // playInternal is false; with a share intent set, DecodeTask opens the chooser instead
            // of playing.
            playTask = new DecodeTask(progressManager, activity, true, callPath, destPath, password, false);
            playTask.setShareIntent(shareIntent);
            playTask.execute();
        } else { //Export - like copying, not decoding
            // A file outside internal storage is shared from its own path. An internal one is
            // first copied to the path from buildFilePath(fileName, true), and the copy is shared.
            String destPath = callPath; //default dest path
            if (StorageUtils.isInternalPath(activity, callPath)) { //if file is from internal storage
                destPath = RecorderService.buildFilePath(fileName, true);
                //copy file
                StorageUtils.copyFile(new File(callPath), new File(destPath));
            }
            // unprotectFile runs on destPath, which for a file outside internal storage is the
            // original file itself.
            if (fileInfo.isEncrypted)
                AudioFileWriter.unprotectFile(fileInfo.format, destPath);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "pl.beltavia.fontel.provider", new File(destPath)));
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_call)));
        }

    }

    /**
     * Collects checked rows that have a recording on disk; rows without a file are left out of the
     * share.
     */
    void shareSelected() {
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        for(int i = 0; i < calls.size(); i++) {
            TreeNode call = calls.get(i);
            // As with the other bulk actions, only checked rows are shared, and rows
            // with no file on disk are skipped quietly.
            if(!call.checked)
                continue;
            String callPath = getFilePath(call);
            if(callPath == null || !new File(callPath).exists()) //no record
                continue;
            ShareItem item = new ShareItem();
            item.filePath = callPath;
            item.date = call.date;
            item.number = call.number;
            items.add(item);
        }

        // When nothing qualifies, no task starts and no dialog appears.
        if(items.size() > 0) {
            String password = SettingsActivity.encryptionKey();
            if(sendTask != null) {
                sendTask.cancelTask();
                sendTask = null;
            }
            // SendTask uses progressManager directly, so it always shows a progress dialog.
            sendTask = new SendTask(progressManager, activity, items, password);
            sendTask.execute();
        }
    }

    /**
     * A row beyond the free limit needs a passing licence check; others open the menu at once,
     * with the hint path enabled when showHints is true.
     */
    public void onRowClick(int position) {
        if(!calls.get(position).beyondFreeLimit || FonTelApp.checkLicence(activity, true))
            showRowMenu(position, showHints);
    }

    /**
     * The action depends on the row's layout type: type 0 plays, type 2 collapses or expands every
     * day, and type 1 (a collapsed call) does nothing.
     */
    public void toggleSelection(int position) {
        final TreeNode call = calls.get(position);
        switch (getItemViewType(position)) {
            // A full call row plays its recording when it is within the free limit or the licence
            // check passes.
            case 0: //if not hidden or licenced to show
                if(!call.beyondFreeLimit || FonTelApp.checkLicence(activity, true))
                    playRow(position);
                break;
            // The new state is the opposite of the tapped date row's state and is applied to every
            // row, header or call.
            case 2: // date view
                boolean collapse = !call.collapsed; //negate
                // The set is cleared and then refilled with every date, or left empty when
                // expanding, so it matches the rows afterwards.
                collapsedDates.clear();
                for (int i = 0; i < calls.size(); i++) {
                    TreeNode row = calls.get(i);
                    row.collapsed = collapse;
                    if (row.isRoot() && collapse) { //if collapse and root
                        String date = formatDate(row.date);
                        collapsedDates.add(date);
                    }
                }
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Because getItemViewType splits rows by layout, a non-null convertView already has the
        // layout this type needs.
        int type = getItemViewType(position);
        View rowView = convertView;
        final TreeNode entry = calls.get(position);

        // Inflation happens only when there is no view to reuse.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type) {
                case 0: //call entry
                    rowView = inflater.inflate(R.layout.call_row, parent, false);
                    break;
                // Type 1 is inflated but not bound below, since the binding switch has no case for
                // it.
                case 1: //call entry limited to minimal size to protect entries
                    rowView = inflater.inflate(R.layout.call_row_hidden, parent, false);
                    break;
                case 2: //date
                    rowView = inflater.inflate(R.layout.date_row, parent, false);
                    break;
            }
        }

        switch (type) {
            case 0: {//call entry
                final ContactInfo contact = ContactInfo.findContact(activity, entry.number);
                // The lock overlay shows only on rows beyond the free limit.
                rowView.findViewById(R.id.lockedView).setVisibility(entry.beyondFreeLimit ? View.VISIBLE : View.GONE);
                ImageView img = rowView.findViewById(R.id.img_contect);
                if (contact != null && contact.photoUri != null) {
                    img.setImageURI(Uri.parse(contact.photoUri));
                } else {
                    img.setImageResource(R.drawable.contact_photo);
                }

                //set name
                TextView contactName = rowView.findViewById(R.id.Name);

                // The normal style is saved once, before any hint styling is applied to this view.
                if(showHints && defaultTypeface == null) {
                    defaultTypeface = contactName.getTypeface();
                    defaultTextColor = contactName.getCurrentTextColor();
                }

                // Each branch sets name, style and color, so a recycled view keeps nothing from
                // the row it showed before.
                if (!entry.number.isEmpty()) {
                    String label = (contact == null || contact.name == null) ? entry.number : contact.name;
                    contactName.setText(label);
                    if(showHints) {
                        contactName.setTypeface(defaultTypeface);
                        contactName.setTextColor(defaultTextColor);
                    }
                } else {
                    if (!showHints) {
                        contactName.setText("");
                    } else {
                        contactName.setText(R.string.no_numer_item);
                        contactName.setTypeface(contactName.getTypeface(), Typeface.ITALIC);
                        contactName.setTextColor(Color.parseColor("#888888"));
                    }
                }
                ((TextView) rowView.findViewById(R.id.Number)).setText(entry.number);

                ImageView callTypeView = rowView.findViewById(R.id.callType);
                // Type 4 shows the missed icon, 2 incoming, 1 outgoing, and any other value the
                // ignored icon.
                switch (entry.callType) {
                    case 4:
                        callTypeView.setImageResource(R.drawable.missed_call);
                        break;
                    case 2:
                        callTypeView.setImageResource(R.drawable.incoming_call);
                        break;
                    case 1:
                        callTypeView.setImageResource(R.drawable.outgoing_call);
                        break;
                    default:
                        callTypeView.setImageResource(R.drawable.ignored_call);
                        break;
                }
                ((TextView) rowView.findViewById(R.id.Date)).setText(formatTime(entry.date));
                TextView noteView = rowView.findViewById(R.id.Note);

                noteView.setText(entry.note);
                // An empty note hides its view so the row does not keep a blank line.
                noteView.setVisibility(entry.note.isEmpty() ? View.GONE : View.VISIBLE);

                ((TextView) rowView.findViewById(R.id.Duration)).setText(entry.callType == 4 ? "" : formatDuration(entry.duration));

                // A size of -1 shows nothing.
                TextView fileSizeView = rowView.findViewById(R.id.fileSize);
                // fileSize is in bytes; -1 means unknown and shows nothing.
                fileSizeView.setText(entry.fileSize != -1L ? formatSize(entry.fileSize) : "");

                //set mark
                ImageView markImageView = rowView.findViewById(R.id.labelImageView);
                // Only label 1 shows the star. INVISIBLE for 0 and 2 keeps the icon's space, so
                // row layout does not shift between labels.
                switch (entry.label) {
                    case 0:
                        markImageView.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        markImageView.setVisibility(View.VISIBLE);
                        markImageView.setImageResource(R.drawable.star_yellow);
                        break;
                    case 2:
                        markImageView.setVisibility(View.INVISIBLE);
                        break;
                }
                // The checkbox state and its click listener are set on every bind, since a
                // recycled view may have shown another entry.
                final CheckBox cb = rowView.findViewById(R.id.checkBox);
                cb.setChecked(entry.checked);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row beyond the free limit stays unchecked unless the licence check
                        // passes. Otherwise the new state goes to the activity through
                        // setCallSelected.
                        if (!entry.beyondFreeLimit || FonTelApp.checkLicence(activity, true)) { //if not hidden or licenced to show
                            CheckBox cb = (CheckBox) v;
                            if (MainActivity.instance != null)
                                MainActivity.instance.setCallSelected(entry, cb.isChecked());
                        } else {
                            cb.setChecked(false);
                        }
                    }
                });
            }
            break;
            case 2: {//date separator
                TextView dateSeparator = rowView.findViewById(R.id.dateSeparator);
                // Today and yesterday get words; yesterday is found by subtracting 24 hours from
                // now. Other days get the weekday name in the app's current locale, with the first
                // letter made upper case.
                String dateText = formatDate(entry.date);
                if (dateText.equals(formatDate(new Date())))
                    dateText += "  -  " + activity.getString(R.string.today);
                else if (dateText.equals(formatDate(new Date(new Date().getTime() - 1000 * 60 * 60 * 24)))) //check if it is yesterday
                    dateText += "  -  " + activity.getString(R.string.yesterday);
                else {
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", FonTelApp.getInstance().getCurrentLocale());
                    String day = dayFormat.format(entry.date);
                    //capitalize string
                    day = day.substring(0, 1).toUpperCase() + day.substring(1);
                    dateText += "  -  " + day;
                }
                dateSeparator.setText(dateText);
                ((TextView) rowView.findViewById(R.id.callCount)).setText(Integer.toString(entry.childCount));
            }
            break;
        }
        return rowView;
    }

    /**
     * Each checked row is deleted from the database, then from the list; i steps back after each
     * removal so the next row is not skipped.
     */
    public void deleteSelected() { //delete all selected records
        for (int i = 0; i < calls.size(); i++) {
            TreeNode call = calls.get(i);
            if(call.checked) {
                RecorderService.callDatabase.deleteCall(calls.get(i).id);
                removeRow(i);
                i--;
            }
        }
    }


    /**
     * Task for decrypting or decoding with one file
     */
    private class DecodeTask extends AsyncTask<Void, Void, Void> {
        String inputPath;
        String outputPath;
        String password;
        String title;
        /**
         * Starts at 1, so if doInBackground never sets it, onPostExecute takes the error branch.
         */
        int result = 1;
        Context context;
        boolean playInternal;
        Intent shareIntent;
        private DialogHelper callback;

        /**
         * Create decode task
         * @param context parent activity
         * @param showProgress whether the callback is used to show progress
         * @param input input file path
         * @param output output file path
         * @param password optional password
         */
        DecodeTask(DialogHelper listener, Context context, boolean showProgress, String input, String output, String password, boolean playInternal) {
            // context is used for dialogs, starting the chooser and orientation locking, so it
            // must be an activity context.
            this.context = context;
            inputPath = input;
            outputPath = output;
            this.password = password;
            this.playInternal = playInternal;
            // The callback is kept only when showProgress is true. With no callback, neither a
            // progress dialog nor a result check happens.
            if(showProgress)
                callback = listener;
        }

        void setShareIntent(Intent intent) {
            this.shareIntent = intent;
        }

        void setTitle(String title) {
            this.title = title;
        }

        /**
         * Cancelling stops the task, dismisses its dialog when one exists and unlocks orientation.
         */
        public void cancelTask() {
            cancel(true);
            if(callback != null)
                callback.dismissDialog();
            // onPreExecute locks orientation while work runs. Cancelling and finishing unlock it
            // again, so every path that ends the task must call unlockOrientation.
            MainActivity.unlockOrientation(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Orientation is locked before the progress dialog appears.
            MainActivity.lockOrientation(context);
            if(callback != null) {
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.please_wait);
                progressDialog.setMessage(context.getString(R.string.decrypting_audio_file));
                progressDialog.show();
                callback.setDialog(progressDialog);
            }
        }

        protected Void doInBackground(Void... result) {
            // onPostExecute treats 0 as success, 2 as a wrong password, and any other value as a
            // failed decode. The task itself is passed to decodeAudioFile.
            this.result = AudioFileWriter.decodeAudioFile(inputPath, outputPath, password, this);
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground finishes.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the callback reports the dialog is no longer alive (dismissIfAlive false), the
            // result is dropped. The orientation unlock below is then skipped too.
            if(callback != null && !callback.dismissIfAlive())
                return;
            // On success a set share intent wins over playing, so shareRecord gets the chooser and
            // playRecord gets the player.
            if (this.result == 0) {
                if (shareIntent != null) { //open
                    //open dialog for sending
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_call)));
                } else {
                    MainActivity.instance.playOrOpenFile(outputPath, title, playInternal);
                }
            } else if (this.result == 2) {
                // A password field starts empty for the new attempt.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setText("");

                new AlertDialog.Builder(context).setTitle(R.string.wrong_password).setMessage(R.string.enter_password).setView(input).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // An exception from reading the text leaves an empty password.
                                password = input.getText().toString();
                            } catch (NullPointerException exception) {
                                password = "";
                            }
                            // The typed password is passed through keyOrDefault before it is used.
                            password = SettingsActivity.keyOrDefault(password);
                            //if wrong password, run again with visible callback
                            DecodeTask task = new DecodeTask(callback, context, true, inputPath, outputPath, password, playInternal);
                            task.setTitle(title);
                            task.setShareIntent(shareIntent);
                            task.execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
            } else {
                // Any result other than 0 or 2 shows only an error message.
                new AlertDialog.Builder(context).setMessage(R.string.error_decode_fail).setPositiveButton(R.string.ok, null).show();
            }
            MainActivity.unlockOrientation(context);
        }
    }

    /**
     * Holds what SendTask needs per call: the source path, plus date and number for building the
     * shared file's name.
     */
    private class ShareItem {
        public String filePath;
        public Date date;
        public String number;
    }

    /**
     * Task for preparing multiple files to share
     */
    private class SendTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        String password;
        Context context;
        ProgressDialog progressDialog;
        private DialogHelper callback;

        ArrayList<Uri> shareUris = new ArrayList<Uri>();

        /**
         * The listener is used without null checks in cancelTask, onPreExecute and onPostExecute,
         * so it must not be null.
         */
        SendTask(DialogHelper listener, Context context, ArrayList<ShareItem> items, String password) {
            this.context = context;
            this.items = items;
            this.password = password;
            this.callback = listener;
            shareUris.clear();
        }

        /**
         * Ends the task, dismisses its progress dialog and unlocks orientation.
         */
        public void cancelTask() {
            cancel(true);
            callback.dismissDialog();
            MainActivity.unlockOrientation(context);
        }

        protected Void doInBackground(Void... noInput) {
            for(int i = 0; i < items.size() ; i++) {
                // Publishes i + 1 so the bar reaches items.size(), the maximum set in
                // onPreExecute, on the last file.
                publishProgress(i + 1);
                ShareItem item = items.get(i);
                AudioFileWriter.AudioFileInfo info = AudioFileWriter.getFileInfo(item.filePath);

                // The extension comes from the file's own format, and the output name gets the "_"
                // prefix as in shareRecord.
                String extension = info.format.fileExtension();
                String newName = RecorderService.buildFilePath("_" + RecorderService.buildFileName(item.date, item.number, extension), true);

                if(info.hasHeader){ //if file requires decoding
                    // A file whose decode does not return 0 is left out of shareUris, and the loop
                    // goes on to the next file.
                    if(AudioFileWriter.decodeAudioFile(item.filePath, newName, password, this) == 0) {
                        shareUris.add(FileProvider.getUriForFile(context, "pl.beltavia.fontel.provider", new File(newName)));
                    }
                } else if (StorageUtils.isInternalPath(context, item.filePath)) { //simply copy file
                    StorageUtils.copyFile(new File(item.filePath), new File(newName));
                    if(info.isEncrypted)
                        AudioFileWriter.unprotectFile(info.format, newName);
                    shareUris.add(FileProvider.getUriForFile(context, "pl.beltavia.fontel.provider", new File(newName)));
                } else {
                    // A file outside internal storage is unprotected and shared in place.
                    if(info.isEncrypted)
                        AudioFileWriter.unprotectFile(info.format, item.filePath);
                    shareUris.add(FileProvider.getUriForFile(context, "pl.beltavia.fontel.provider", new File(item.filePath)));
                }
            }
            return null;
        }
        /**
         * When dismissIfAlive returns false, nothing is shared and orientation stays locked.
         */
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            if(!callback.dismissIfAlive())
                return;

            // When no file could be prepared, no chooser opens, but orientation is still unlocked.
            if(shareUris.size() > 0) {
                // The text extra holds only the separator and the mail body text.
                String content = "";
                content += "\n\n--\n" + context.getString(R.string.sendMail_body);

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                shareIntent.setType("audio/*");
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_calls)));
            }

            MainActivity.unlockOrientation(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.lockOrientation(context);
            // A horizontal bar with its maximum at the number of files, not cancelable by the
            // user.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.please_wait);
            progressDialog.setMessage(context.getString(R.string.preparing_audio_files));
            progressDialog.setMax(items.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            callback.setDialog(progressDialog);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the 1-based file index from publishProgress.
            progressDialog.setProgress(progress[0]);
        }
    }

}
