/*
 * Keeps an ordered list of file-name segments, one per NameField, whose enabled flag, position and
 * user text persist in default SharedPreferences under keys built from the prefix. loadSettings
 * places each segment at its stored order. saveSettings writes each segment back with its list
 * index as the new order, so rearranging items and then saving keeps the new arrangement.
 * buildFileName joins the enabled segments with underscores from a call's TreeNode data, and
 * buildPreviewName does the same with sample values. items starts empty, so loadSettings must run
 * before either builder.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.List;

public class FileNameBuilder {
    public enum NameField { Date, Time, Number, CallType, Duration, Contact, UserData }

    public static class NameSegment {
        NameField field;
        boolean enabled;
        String value;

        /**
         * Gives the key fragment inside the preference names; with prefix rec, CallType is stored
         * under rec_file_name_call_type_enabled and rec_file_name_call_type_order.
         */
        static String fieldKey( NameField f) {
            switch( f) {
                case Date:return "date";
                case Time:return "time";
                case Number:return "number";
                case CallType:return "call_type";
                case Duration:return "duration";
                case Contact:return "contact";
                case UserData:return "user_data";
            }

            return "";
        }

        NameSegment( NameField f, boolean en, String val) {
            field = f;
            enabled = en;
            // A null value becomes empty, so label and both builders can append it without a null
            // check.
            value = (val == null) ? "" : val;
        }

        /**
         * Preview values are fixed strings except CallType, which comes from resources, and
         * UserData, which shows the segment's own text.
         */
        String sampleValue(Context ctx) {
            switch( field) {
                case Date:return "2015-06-17";
                case Time:return "12-34-56";
                case Number:return "123456789";
                case CallType:return ctx.getString(R.string.incoming_call);
                case Duration:return "1-23";
                case Contact:return "Anna";
                case UserData:return value;
            }
            return "";
        }

        String label(Context ctx) {
            switch( field) {
                case Date:return ctx.getString(R.string.date);
                case Time:return ctx.getString(R.string.time);
                case Number:return ctx.getString(R.string.number);
                case CallType:return ctx.getString(R.string.call_type);
                case Duration:return ctx.getString(R.string.duration);
                case Contact:return ctx.getString(R.string.contact_name);
                // Only the UserData label includes the segment text.
                case UserData:return ctx.getString(R.string.user_data)+": "+value;
            }
            return "";
        }
    }

    /**
     * Raw list of NameSegment whose index is the segment's order, both in the built name and when
     * saved.
     */
    public List items = new ArrayList();
    private String prefix;

    FileNameBuilder( String prefix) {
        this.prefix = prefix;
    }

    /* Zarządzanie zestawem opcji generujących nazwę pliku, zapis/odczyt ustawień do SharedPreferences */

    private void loadItem( SharedPreferences prefs, NameField field, boolean defVal, int defOrder) {
        String key = NameSegment.fieldKey(field);
        // The enabled flag falls back to defVal; the text is read for every field, though saveItem
        // writes it only for UserData.
        NameSegment seg = new NameSegment(field, prefs.getBoolean(prefix+"_file_name_"+key+"_enabled", defVal), prefs.getString(prefix+"_file_name_"+key, ""));
        int order = prefs.getInt(prefix+"_file_name_"+key+"_order", defOrder);
        // Pads with null until order is a valid index; a later field with the same stored order
        // replaces the earlier one in that slot.
        while( items.size() <= order) // Zwiększ liczbę miejsc
            items.add(null);
        items.set(order, seg); // Przypisz nowy element
    }

    private void saveItem( SharedPreferences.Editor editor, NameSegment seg, int order) {
        String key = NameSegment.fieldKey(seg.field);
        editor.putBoolean(prefix+"_file_name_"+key+"_enabled", seg.enabled);
        editor.putInt(prefix+"_file_name_"+key+"_order", order);
        // Only UserData persists its text; other fields save just the flag and order.
        if( seg.field == NameField.UserData)
            editor.putString(prefix + "_file_name_" + key, seg.value);
    }

    public String buildFileName(Context ctx, TreeNode node) {
        // Przetwórz konfigurację oraz dane węzła i zwróć nazwę
        String result = "";
        // Segments are visited in list order, and an underscore goes before each enabled one
        // unless nothing has been written yet, so disabled segments leave no empty parts.
        for ( NameSegment seg : (List<NameSegment>) items) {
            if( !seg.enabled)
                continue;
            if( !result.isEmpty())
                result += "_";
            switch( seg.field) {
                case Date:
                    result += DateFormat.format("yyyy-MM-dd", node.date); // Utwórz etykietę daty
                    break;
                case Time:
                    // kk is the 1-24 hour field, and dashes separate the parts.
                    result += DateFormat.format("kk-mm-ss", node.date); // Utwórz etykietę czasu
                    break;
                case Number:
                    // Asterisks become the letter a, so *100 yields a100.
                    result += node.number.replace("*","a");
                    break;
                case CallType:
                    result += RecorderService.getCallTypeLabel(node.callType);
                    break;
                case Duration:
                    result += node.duration;
                    break;
                case Contact:
                    // The contact is looked up by number; when none is found or it has no name,
                    // only the segment value is appended, which is empty unless text was stored
                    // for this key.
                    ContactInfo contact = ContactInfo.findContact(ctx, node.number);
                    if( contact != null && contact.name != null)
                        result += contact.name;
                    // bez przerwania: dołączana jest też wartość segmentu
                case UserData:
                    result += seg.value;
                    break;
            }
        }

        return result;
    }

    public String buildPreviewName( Context ctx) {
        // Przetwórz konfigurację i zwróć przykładową nazwę pliku
        String result = "";
        for ( NameSegment seg : (List<NameSegment>) items) {
            if( !seg.enabled)
                continue;
            if( !result.isEmpty())
                result += "_";
            result += seg.sampleValue(ctx);
        }

        // Only the preview adds .wav; buildFileName returns the bare name.
        return result+".wav";
    }

    public void loadSettings( Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults enable Date, Time and Number in that order and leave the others disabled at
        // positions 3 to 6.
        loadItem( prefs, NameField.Date, true, 0);
        loadItem( prefs, NameField.Time, true, 1);
        loadItem( prefs, NameField.Number, true, 2);
        loadItem( prefs, NameField.CallType, false, 3);
        loadItem( prefs, NameField.Duration, false, 4);
        loadItem( prefs, NameField.Contact, false, 5);
        loadItem( prefs, NameField.UserData, false, 6);
    }

    public void saveSettings( Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Index i is saved as the order, so the list's current arrangement becomes the stored one.
        for ( int i = 0; i < items.size(); i++)
            saveItem(editor, (NameSegment)items.get(i), i);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
