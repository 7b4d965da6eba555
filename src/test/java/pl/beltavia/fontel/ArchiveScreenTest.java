/*
 * Drives MainActivity's call archive under Robolectric. Calls are added through TestArchive and
 * the list is reloaded. Each test then taps rows, drawer items, dialog items and action-mode
 * items, and checks the listed numbers, the row views, the stored call and the intents that were
 * started. Every test gets a freshly started app, AsyncTask work run inline and a fake contacts
 * provider holding one contact; after each test the purchases are cleared and the app is stopped.
 * Helpers locate dialogs through ShadowDialog and idle the main looper after each action, so
 * posted work is done before the asserts.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import helpers.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {
    private MainActivity activity;
    /**
     * Midnight at the start of the current day, so every offset given to at(today, ...) lands on
     * the same day.
     */
    private final Date today = Clock.startOfDay(new Date());
    /**
     * Twelve hours before today's midnight, which is noon of the previous day, so these calls
     * always fall under a separate day header.
     */
    private final Date yesterday = new Date(today.getTime() - 12 * 3600 * 1000L);

    /** The phone's contacts: one contact, Anna Nowak, 555-100; it needs READ_CONTACTS as the real one does. */
    public static class Contacts extends ContentProvider {
        /**
         * Nothing to set up; returning true lets the provider register.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With READ_CONTACTS denied, queries fail as on a real device;
            // changeNumberWorksWithoutTheContactsPermission relies on this to check that the
            // number dialog still works with no suggestions.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("READ_CONTACTS");
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1", "photo_thumb_uri", "lookup"});
            String last = uri.getLastPathSegment();
            // Phone-lookup URIs match when the last path segment compares equal to 555100 under
            // PhoneNumberUtils. Any other query matches when it has no selection arguments, or
            // when its first argument, with every % removed, is a case-sensitive substring of
            // "Anna Nowak". For example %Nowak% becomes Nowak and matches, while %nothing% returns
            // an empty cursor.
            boolean match = uri.getPath().startsWith("/phone_lookup/") ? PhoneNumberUtils.compare(last, "555100")
                    : args == null || "Anna Nowak".contains(args[0].replace("%", ""));
            // Every match returns the same single row with id 1, so a lookup by number, a name
            // search and a picked data URI all resolve to this one contact.
            if (match)
                cursor.addRow(new Object[]{1, "Anna Nowak", "555-100", null, "anna"});
            return cursor;
        }

        /**
         * The fake is read-only: writes and type queries are ignored and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // AsyncTask background work now runs at once on the calling thread. The parts posted to
        // the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the roots it read first, which are an earlier test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Registered before the activity starts, so name lookups made while the first list loads
        // already find the fake contact.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        activity = StartApp.start().get();
        // With the internal player off, Play hands the recording to another app through an
        // ACTION_VIEW intent, which is what rowMenuPlaysNotesMarksHidesAndDeletes checks.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("internal_player", false).commit();
    }

    @After
    public void tearDown() {
        // Purchases added by license() would otherwise carry into later tests, which expect
        // unlicensed behaviour such as locked rows and the licence prompt.
        BillingClient.clearTestPurchases();
        StartApp.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so reloads, dialog results and purchase
        // checks have finished before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Date at(Date day, int seconds) {
        // The multiplication is done in long so that large second offsets cannot overflow int.
        return new Date(day.getTime() + seconds * 1000L);
    }

    private void license() {
        // A purchased full_licence purchase is the test purchase that makes isLicensed true once
        // checkPurchases has run and the looper has delivered its result.
        BillingClient.addTestPurchase("inapp", new Purchase("full_licence", Purchase.PurchaseState.PURCHASED, "GPA.1", "token", true));
        FonTelApp.getInstance().checkPurchases();
        idle();
        assertTrue(FonTelApp.isLicensed());
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.callsCountText)).getText().toString();
    }

    private void assertLicencePrompt() {
        // Checks the newest showing dialog of any kind, not only list dialogs.
        assertEquals(activity.getString(R.string.licence_required_title), shadowOf(top(false)).getTitle().toString());
    }

    private void reload() {
        activity.loadCalls(false);
        idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.CallListView);
    }

    private CallListAdapter adapter() {
        return (CallListAdapter) list().getAdapter();
    }

    private List<TreeNode> rows() {
        // The adapter's flattened rows in display order: day headers, which are root nodes, mixed
        // with call rows.
        return adapter().getCalls();
    }

    private View row(int position) {
        // A fresh row view is built from the adapter each time, so it reflects the adapter's
        // current data rather than a stale on-screen child.
        return adapter().getView(position, null, list());
    }

    private int position(long id) {
        // Day headers are skipped because their ids are not call ids; the result is -1 when the
        // call is not among the rows, for example when a filter has dropped it.
        for (int i = 0; i < rows().size(); i++)
            if (!rows().get(i).isRoot() && rows().get(i).id == id)
                return i;
        return -1;
    }

    /** The numbers of the listed calls, top to bottom. */
    private String numbers() {
        StringBuilder out = new StringBuilder();
        // Only call rows are appended, so the result looks like "444 333 222 111", or an empty
        // string when no call is listed.
        for (TreeNode node : rows())
            if (!node.isRoot())
                out.append(node.number).append(' ');
        return out.toString().trim();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void search(String query) {
        // Submits the query straight to the activity, without typing into the search view.
        activity.submitSearchQuery(query);
        idle();
    }

    /**
     * Runs the drawer item's action as if it had been chosen, without opening the drawer.
     */
    private void drawer(int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private void tapRow(long id) {
        int position = position(id);
        // Passes the row view, its position and the call id, as the ListView would on a real tap.
        list().performItemClick(row(position), position, id);
        idle();
    }

    /** The newest dialog still showing; with list, the newest showing list dialog. */
    private static AlertDialog top(boolean list) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest. With list set, dialogs without a list
        // view, such as the note or confirm dialogs, are skipped; the result is null when none is
        // showing.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && (!list || ((AlertDialog) shown.get(i)).getListView() != null))
                return (AlertDialog) shown.get(i);
        return null;
    }

    /** Taps the item with this label in the newest list dialog. */
    private void choose(int label) {
        AlertDialog dialog = top(true);
        ListAdapter items = dialog.getListView().getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their text against the resolved label. When nothing matches,
            // the failure message lists every item seen.
            if (items.getItem(i).toString().equals(activity.getString(label))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
            seen.append(items.getItem(i)).append(", ");
        }
        fail(activity.getString(label) + " not in " + seen);
    }

    private List<String> labels() {
        ListAdapter items = top(true).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            out.add(items.getItem(i).toString());
        return out;
    }

    private void press(int button) {
        // Clicks the button of the newest showing dialog, then idles so the button's work has
        // finished.
        top(false).getButton(button).performClick();
        idle();
    }

    private Intent nextStarted() {
        // Each call consumes one recorded start from the application shadow, so repeated calls
        // walk through the starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Drains every recorded start until none is left, so the next nextStarted returns only what
     * the action under test started.
     */
    private void clearStarted() {
        while (nextStarted() != null) ;
    }

    private ActionMode actionMode() {
        // The activity's private actionMode field, read by reflection; it is null while no rows
        // are ticked.
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private static AutoCompleteTextView numberInput() {
        // Relies on the number dialog's view being a ViewGroup whose first child is the number
        // input.
        return (AutoCompleteTextView) ((ViewGroup) shadowOf(top(false)).getView()).getChildAt(0);
    }

    private void tick(long id) {
        // Clicks the checkbox on a freshly built view of the call's row.
        row(position(id)).findViewById(R.id.checkBox).performClick();
        idle();
    }

    private void bulk(int itemId) {
        actionMode().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private TreeNode stored(long id) {
        // Reads from the database itself, so the asserts see what was saved and not only what the
        // rows show.
        return RecorderService.callDatabase.findCall(id);
    }

    @Test
    public void listShowsDayHeadersAndCallRowsAndCollapsesDays() throws Exception {
        // Fakes the file system figures for the archive folder; the "2 MB" free-space text checked
        // near the end of this test comes from these figures.
        ShadowStatFs.registerStats(RecorderService.getArchivePath(), 1000, 800, 512);
        // The first argument is the call type; the filters in
        // drawerFiltersShowTheirCallsAndHiddenCallsOnlyUnderHidden list type 2 as incoming, type 1
        // as outgoing and type 4 as missed.
        TreeNode in = TestArchive.addCall(2, "555100", at(today, 10), 75, TestArchive.alawTone(8000));
        TreeNode missed = TestArchive.addCall(4, "555200", at(today, 20), 0, null);
        TreeNode old = TestArchive.addCall(1, "555300", yesterday, 5, TestArchive.alawTone(800));
        RecorderService.callDatabase.updateCallNote(in.id, "about the offer");
        RecorderService.callDatabase.updateCallLabel(in.id, 1);
        reload();

        // Five rows: today's header at 0, its two calls at 1 and 2, yesterday's header at 3 and
        // its call at 4.
        assertEquals(5, rows().size());
        View day = row(0);
        assertEquals(CallListAdapter.formatDate(today) + "  -  " + activity.getString(R.string.today), text(day, R.id.dateSeparator));
        assertEquals("2", text(day, R.id.callCount));
        assertEquals(CallListAdapter.formatDate(yesterday) + "  -  " + activity.getString(R.string.yesterday), text(row(3), R.id.dateSeparator));
        assertEquals("1", text(row(3), R.id.callCount));

        View call = row(position(in.id));
        // The number 555100 resolves through the fake provider's phone lookup, so the row shows
        // the contact name.
        assertEquals("Anna Nowak", text(call, R.id.Name));
        assertEquals("555100", text(call, R.id.Number));
        // The time of day of a call placed 10 seconds after midnight.
        assertEquals("00:00:10", text(call, R.id.Date));
        assertEquals("about the offer", text(call, R.id.Note));
        // A 75-second call shows as 1:15, since 75 = 60 + 15.
        assertEquals("1:15", text(call, R.id.Duration));
        assertEquals("7 kB", text(call, R.id.fileSize));
        assertEquals(View.VISIBLE, call.findViewById(R.id.labelImageView).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.lockedView).getVisibility());
        View missedRow = row(position(missed.id));
        // 555200 matches no contact, so the number is used as the name; a missed call with
        // duration 0 has an empty duration.
        assertEquals("555200", text(missedRow, R.id.Name));
        assertEquals("", text(missedRow, R.id.Duration));
        // unlicensed: yesterday's call is beyond the free window, locked, and its menu asks for a licence
        assertEquals(View.VISIBLE, row(position(old.id)).findViewById(R.id.lockedView).getVisibility());
        tapRow(old.id);
        assertLicencePrompt();

        // The count shows three: all of the calls, over both days.
        assertEquals("3", count());
        assertEquals("2 MB " + activity.getString(R.string.free_space), text(activity.getWindow().getDecorView(), R.id.archiveStatusText));

        // a tap on a day collapses it, also after a reload; a second tap expands it
        list().performItemClick(row(0), 0, 0);
        // A call row has view type 1 while its day is collapsed and 0 while it is shown, as these
        // asserts use it.
        assertEquals(1, adapter().getItemViewType(1));
        reload();
        // The collapsed state survives a reload: today's calls stay at type 1 and yesterday's call
        // at 4 stays at 0.
        assertEquals(1, adapter().getItemViewType(1));
        assertEquals(1, adapter().getItemViewType(2));
        assertEquals(0, adapter().getItemViewType(4));
        list().performItemClick(row(0), 0, 0);
        assertEquals(0, adapter().getItemViewType(1));
        // a long press on a day collapses all days, and the next one expands them all
        list().getOnItemLongClickListener().onItemLongClick(list(), row(3), 3, 0);
        // After the long press, a reload shows the calls under both days collapsed.
        reload();
        assertEquals(1, adapter().getItemViewType(1));
        assertEquals(1, adapter().getItemViewType(4));
        list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0);
        reload();
        assertEquals(0, adapter().getItemViewType(1));
        assertEquals(0, adapter().getItemViewType(4));
    }

    @Test
    public void drawerFiltersShowTheirCallsAndHiddenCallsOnlyUnderHidden() throws Exception {
        TestArchive.addCall(2, "111", at(today, 10), 5, TestArchive.alawTone(800));
        TestArchive.addCall(1, "222", at(today, 20), 5, TestArchive.alawTone(800));
        TestArchive.addCall(4, "333", at(today, 30), 0, null);
        TreeNode marked = TestArchive.addCall(1, "444", at(today, 40), 5, TestArchive.alawTone(800));
        TreeNode hidden = TestArchive.addCall(2, "555", at(today, 50), 5, TestArchive.alawTone(800));
        // Label 1 marks a call and label 2 hides it; the hidden 555 is missing from the All list
        // that follows.
        RecorderService.callDatabase.updateCallLabel(marked.id, 1);
        RecorderService.callDatabase.updateCallLabel(hidden.id, 2);
        reload();
        // Newest first, so the calls at 40, 30, 20 and 10 seconds after midnight list in that
        // order.
        assertEquals("444 333 222 111", numbers());

        String[] titles = activity.getResources().getStringArray(R.array.call_type_filter);
        int[] items = {R.id.drawer_call_type_filter_incoming, R.id.drawer_call_type_filter_outgoing,
                R.id.drawer_call_type_filter_missed, R.id.drawer_call_type_filter_marked,
                R.id.drawer_call_type_filter_hidden, R.id.drawer_call_type_filter_all};
        // Marked 444 shows under both Outgoing and Marked, since a mark leaves the type alone;
        // hidden 555 shows only under Hidden.
        String[] expected = {"111", "444 222", "333", "444", "555", "444 333 222 111"};
        // Indexes into call_type_filter for each drawer item; All uses entry 0, the title
        // AppStartTest sees at start.
        int[] title = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(titles[title[i]], ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals(expected[i], numbers());
        }
    }

    @Test
    public void searchFindsByNumberNoteAndContactNameAndClearingRestoresTheList() throws Exception {
        TreeNode anna = TestArchive.addCall(2, "555100", at(today, 10), 5, TestArchive.alawTone(800));
        TreeNode other = TestArchive.addCall(1, "600700", at(today, 20), 5, TestArchive.alawTone(800));
        RecorderService.callDatabase.updateCallNote(other.id, "Invoice for March");
        reload();

        // Matches a part of the number: 0070 lies inside 600700.
        search("0070");
        assertEquals("600700", numbers());
        // Lower-case invoice finds the note "Invoice for March", so note matching ignores case.
        search("invoice");
        assertEquals("600700", numbers());
        // Nowak is in no number or note, so 555100 is found through its contact name from the fake
        // provider.
        search("Nowak");
        assertEquals("555100", numbers());
        search("nothing");
        assertEquals("", numbers());
        // With no matches the count shows 0 as well.
        assertEquals("0", count());

        // Collapsing the search item ends the search, and both calls are listed again.
        ReflectionHelpers.<android.view.MenuItem>getField(activity, "searchMenuItem").collapseActionView();
        idle();
        assertEquals("600700 555100", numbers());

        // a row's Number -> Search runs the same search
        tapRow(anna.id);
        // Opens the Number submenu of Anna's call; its Search item filters the list down to that
        // number.
        choose(R.string.option_number);
        choose(R.string.option_search);
        assertEquals("555100", numbers());
    }

    @Test
    public void rowMenuPlaysNotesMarksHidesAndDeletes() throws Exception {
        TreeNode call = TestArchive.addCall(2, "600700", at(today, 10), 5, TestArchive.alawTone(800));
        TestArchive.addCall(1, "600800", at(today, 20), 5, TestArchive.alawTone(800));
        reload();

        tapRow(call.id);
        // The expected menu, in order, for an unmarked, unhidden call of today.
        List<String> items = new ArrayList<>();
        for (int label : new int[]{R.string.confirm_play, R.string.confirm_note, R.string.confirm_send,
                R.string.option_number, R.string.option_mark, R.string.option_hide, R.string.options_delete})
            items.add(activity.getString(label));
        assertEquals(items, labels());
        clearStarted();
        choose(R.string.confirm_play);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The recording is offered through the app's FileProvider authority, with a read grant for
        // the app that opens it.
        assertEquals("pl.beltavia.fontel.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tapRow(call.id);
        choose(R.string.confirm_note);
        ((EditText) shadowOf(top(false)).getView()).setText("call back");
        // Confirming saves the note to the database and shows it on the row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("call back", stored(call.id).note);
        assertEquals("call back", text(row(position(call.id)), R.id.Note));

        tapRow(call.id);
        choose(R.string.option_mark);
        assertEquals(1, stored(call.id).label);
        assertEquals(View.VISIBLE, row(position(call.id)).findViewById(R.id.labelImageView).getVisibility());
        tapRow(call.id);
        // Once a call is marked, the menu offers Remove mark in place of Mark.
        choose(R.string.option_remove_mark);
        assertEquals(0, stored(call.id).label);

        tapRow(call.id);
        choose(R.string.option_hide);
        assertEquals(2, stored(call.id).label);
        // Hiding removes the call from the All list, leaving only 600800.
        assertEquals("600800", numbers());
        drawer(R.id.drawer_call_type_filter_hidden);
        tapRow(call.id);
        // Under the Hidden filter the menu offers Restore; the restored call leaves that list,
        // which then shows nothing.
        choose(R.string.option_restore);
        assertEquals(0, stored(call.id).label);
        assertEquals("", numbers());
        drawer(R.id.drawer_call_type_filter_all);

        // The recording file has to exist first, so that deleting is shown to remove both the file
        // and the database row.
        File file = new File(RecorderService.buildCallFilePath(call));
        assertTrue(file.exists());
        tapRow(call.id);
        choose(R.string.options_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored(call.id));
        assertFalse(file.exists());
        assertEquals("600800", numbers());
        // The count drops to the one remaining call.
        assertEquals("1", count());
    }

    @Test
    public void rowSendNeedsALicenceAndSharesTheRecording() throws Exception {
        TreeNode call = TestArchive.addCall(2, "555100", at(today, 10), 5, TestArchive.alawTone(800));
        reload();
        clearStarted();
        tapRow(call.id);
        choose(R.string.confirm_send);
        // Without a licence, Send shows the prompt and starts nothing.
        assertLicencePrompt();
        assertNull(nextStarted());

        license();
        tapRow(call.id);
        choose(R.string.confirm_send);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("pl.beltavia.fontel.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // Once licensed, the share text holds the number followed by the contact name from the
        // fake provider.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("555100 (Anna Nowak)"));
    }

    @Test
    public void numberMenuCallsChangesPicksIgnoresAndAddsContacts() throws Exception {
        TreeNode anna = TestArchive.addCall(2, "555100", at(today, 10), 5, TestArchive.alawTone(800));
        TreeNode unknown = TestArchive.addCall(1, "600700", at(today, 20), 5, TestArchive.alawTone(800));
        // A call with an empty number, which gets Enter number instead of the full Number submenu.
        TreeNode none = TestArchive.addCall(2, "", at(today, 30), 5, TestArchive.alawTone(800));
        reload();
        clearStarted();

        tapRow(anna.id);
        choose(R.string.option_number);
        // Calling dials the stored number directly with ACTION_CALL.
        choose(R.string.confirm_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555100", call.getDataString());
        tapRow(anna.id);
        choose(R.string.option_number);
        choose(R.string.option_contact);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        tapRow(unknown.id);
        choose(R.string.option_number);
        // For a number without a contact, Add contact opens the insert screen with the number
        // filled in.
        choose(R.string.option_add_contact);
        assertEquals("600700", nextStarted().getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
        tapRow(unknown.id);
        choose(R.string.option_number);
        choose(R.string.options_ignore);
        // Ignoring stores the number in the ignored_numbers preference; after that the submenu no
        // longer offers Ignore.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("ignored_numbers", "").contains("600700"));
        tapRow(unknown.id);
        choose(R.string.option_number);
        assertFalse(labels().contains(activity.getString(R.string.options_ignore)));

        tapRow(unknown.id);
        choose(R.string.option_number);
        choose(R.string.options_change);
        AlertDialog dialog = top(false);
        AutoCompleteTextView input = numberInput();
        // One suggestion, the only contact the fake provider has.
        assertEquals(1, input.getAdapter().getCount());
        input.setText("600 701");
        // With a space in it the number is not accepted and OK stays disabled; 600701 enables it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("600701");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("600701", stored(unknown.id).number);

        // a call without a number: Enter number, then the contact picker's answer sets it (M23)
        tapRow(none.id);
        choose(R.string.option_enter_number);
        // The neutral button opens the contact picker, whose result is fed back below.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI points at phone data row 1 of the fake provider; the number is stored as
        // 555100 and the row then shows Anna Nowak.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        idle();
        assertEquals("555100", stored(none.id).number);
        assertEquals("Anna Nowak", text(row(position(none.id)), R.id.Name));
    }

    @Test
    public void changeNumberWorksWithoutTheContactsPermission() throws Exception {
        TreeNode none = TestArchive.addCall(2, "", at(today, 30), 5, TestArchive.alawTone(800));
        reload();
        // With READ_CONTACTS denied, the fake provider throws on every query.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tapRow(none.id);
        choose(R.string.option_enter_number);
        AutoCompleteTextView input = numberInput();
        // No suggestions, yet the number below is still saved.
        assertEquals(0, input.getAdapter().getCount());
        input.setText("600702");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("600702", stored(none.id).number);
    }

    @Test
    public void bulkActionsWorkOnTheTickedRows() throws Exception {
        TreeNode a = TestArchive.addCall(2, "111", at(today, 10), 5, TestArchive.alawTone(800));
        TreeNode b = TestArchive.addCall(1, "222", at(today, 20), 5, TestArchive.alawTone(800));
        TreeNode c = TestArchive.addCall(2, "333", at(today, 30), 5, TestArchive.alawTone(800));
        TreeNode old = TestArchive.addCall(1, "444", yesterday, 5, TestArchive.alawTone(800));
        reload();

        // Yesterday's call is older than today's calls that can be ticked.
        tick(old.id); // beyond the free window: the licence prompt, and no selection
        assertLicencePrompt();
        assertNull(actionMode());
        tick(a.id);
        tick(c.id);
        // The action mode title is the number of ticked rows.
        assertEquals("2", actionMode().getTitle().toString());
        // Unlicensed, Send is not offered, and Restore is not offered under the All filter.
        assertFalse(actionMode().getMenu().findItem(R.id.action_send).isVisible());
        assertFalse(actionMode().getMenu().findItem(R.id.action_restore).isVisible());
        bulk(R.id.action_mark);
        // A bulk action closes the action mode and unticks the rows, while only the ticked calls
        // get the label.
        assertNull(actionMode());
        assertEquals(1, stored(a.id).label);
        assertEquals(0, stored(b.id).label);
        assertEquals(1, stored(c.id).label);
        assertFalse(rows().get(position(a.id)).checked);

        drawer(R.id.drawer_call_type_filter_marked);
        tick(a.id);
        bulk(R.id.action_remove_mark);
        assertEquals(0, stored(a.id).label);
        // With a's mark removed, only c stays under Marked.
        assertEquals("333", numbers());
        drawer(R.id.drawer_call_type_filter_all);

        tick(b.id);
        bulk(R.id.action_hide);
        assertEquals(2, stored(b.id).label);
        // Hidden b leaves the list; yesterday's 444 is still listed last.
        assertEquals("333 111 444", numbers());
        drawer(R.id.drawer_call_type_filter_hidden);
        tick(b.id);
        bulk(R.id.action_restore);
        assertEquals(0, stored(b.id).label);
        drawer(R.id.drawer_call_type_filter_all);

        // select all takes every call in the free window
        tick(a.id);
        // Three are ticked: a, b and c from today, while yesterday's call is left out.
        bulk(R.id.action_select_all);
        assertEquals("3", actionMode().getTitle().toString());
        tick(b.id);
        // Ticking a ticked row unticks it, so only a and c stay ticked.
        assertEquals("2", actionMode().getTitle().toString());
        bulk(R.id.action_delete);
        // After the confirm, a and c are gone from the database and from disk, and b and
        // yesterday's call remain.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(actionMode());
        assertNull(stored(a.id));
        assertNull(stored(c.id));
        assertFalse(new File(RecorderService.buildCallFilePath(a)).exists());
        assertEquals("222 444", numbers());
    }

    @Test
    public void bulkSendSharesTheTickedRecordingsAndFreesTheOrientation() throws Exception {
        // Licensed first, so the action mode offers Send.
        license();
        TreeNode a = TestArchive.addCall(2, "111", at(today, 10), 5, TestArchive.alawTone(800));
        TestArchive.addCall(1, "222", at(today, 20), 5, TestArchive.alawTone(800));
        TreeNode c = TestArchive.addCall(2, "333", at(today, 30), 5, TestArchive.alawTone(800));
        reload();
        clearStarted();

        tick(a.id);
        tick(c.id);
        bulk(R.id.action_send);
        assertNull(actionMode());
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two ticked calls are shared as one ACTION_SEND_MULTIPLE carrying two stream URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Once the share has started, the requested orientation is back to following the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
