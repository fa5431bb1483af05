package app.comm.control;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's contacts, and the number being dialled.
 */
public class Contacts {

    /**
     * A contact found in the phone's address book.
     */
    public static class Contact extends app.comm.control.Contact {
        public Contact(String phoneNumber, String name) {
            super(phoneNumber, name);
        }
    }

    private final Context context;
    private String dialedNumber = "";

    public Contacts(Context context) {
        this.context = context;
    }

    /**
     * The contact with this number, or null when there is none or the address book can't be read.
     */
    public Contact findContact(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Contact(phoneNumber, cursor.getString(0));
            }
        } catch (SecurityException e) {
            app.comm.util.AppLog.error("CONTACTS", "findContact: " + e.getMessage());
        }
        return null;
    }

    public synchronized void setDialedNumber(String number) {
        dialedNumber = number;
    }

}
