/*
 * Reads the device contacts in three ways: a full phone-number list, a contact found by number,
 * and the numbers found by name. When READ_CONTACTS is not granted, each query returns an empty
 * list or null without querying.
 */
package pl.beltavia.fontel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact lookups; every query needs READ_CONTACTS.
 */
class ContactInfo
{
    /**
     * Filled only by findContact, from the first matching contact row.
     */
    public String name;
    public String photoUri;
    public String lookupKey;

    /**
     * One phone row: a display name with its number stripped of separators.
     */
    static final class ContactEntry {
        public final String name;
        public final String number;

        public ContactEntry(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public boolean matches(ContactEntry other) {
            return this.name.equals(other.name) &&
                    this.number.equals(other.number);
        }
    }

    /**
     * Returns one entry per phone row across all contacts, ordered by display name. The list is
     * empty when the permission is missing or the query returns no cursor.
     */
    public static List getContactEntries(Context context) {
        List entries = new ArrayList();
        if (!FonTelApp.hasPermission(android.Manifest.permission.READ_CONTACTS))
            return entries;

        ContentResolver cr = context.getContentResolver();
        Cursor phones = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        // Only the entry just added is remembered, so a duplicate is dropped only when it directly
        // follows its twin. A duplicate split off by another row is kept.
        ContactEntry prevEntry = null;
        if (phones != null) {
            while (phones.moveToNext()) {
                // Separators are stripped before the comparison, so "555-0100" and "555 0100"
                // under one name count as the same entry.
                ContactEntry entry = new ContactEntry(
                        phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                        PhoneNumberUtils.stripSeparators(phones.getString(
                                phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));

                // Skip consecutive duplicates
                if (prevEntry == null || !prevEntry.matches(entry)) {
                    entries.add(entry);
                    prevEntry = entry;
                }
            }
            phones.close();
        }
        return entries;
    }

    /**
     * Looks up a contact by number through the phone-lookup filter. Returns null when the
     * permission is missing, the number is null or empty, there is no cursor, or nothing matches.
     */
    public static ContactInfo findContact(Context context, String phoneNumber) {
        if (!FonTelApp.hasPermission(android.Manifest.permission.READ_CONTACTS))
            return null;

        if (phoneNumber == null || phoneNumber.equals(""))
            return null;

        // The number becomes a path segment, so it is URI-encoded to keep characters such as '+'
        // or '#' intact.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.LOOKUP_KEY,
        };
        Cursor cursor = context.getContentResolver().query(lookupUri,projection, null, null, null);
        if (cursor == null)
            return null;

        // Only the first matching row is read, and the cursor is closed on both the match and the
        // no-match path.
        if (cursor.moveToFirst()) {
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contactInfo.photoUri = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            contactInfo.lookupKey = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

            cursor.close();

            return contactInfo;
        }

        cursor.close();

        return null;
    }

    /**
     * Returns the separator-stripped number of every phone row whose display name matches through
     * SQL LIKE, duplicates included.
     */
    public static List getContactNumbers(Context context, String name, boolean firstMatch) {
        List numberList = new ArrayList();

        if (!FonTelApp.hasPermission(android.Manifest.permission.READ_CONTACTS))
            return numberList;

        String[] numberProjection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        String selectionClause =
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";

        // Without firstMatch the name is wrapped in wildcards, so "ann" becomes "%ann%" and also
        // matches "Joanna". With firstMatch the name is used as the pattern unchanged.
        if (!firstMatch)
            name = "%" + name + "%";

        // The name is a bound argument, not part of the SQL text, but '%' and '_' inside it still
        // act as wildcards.
        String[] selectionArgs = { name };

        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, numberProjection,
                selectionClause, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = PhoneNumberUtils.stripSeparators(cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                numberList.add(number);
            }
            cursor.close();
        }

        RecorderService.logDebug(5, "ContactDetails", "getContactNumbers: numberList: " + numberList.size());

        return numberList;
    }
}
