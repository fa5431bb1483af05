package app.comm.control;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

import app.comm.util.AppLog;

/**
 * The phone's contacts, and the number being dialled.
 */
public class Contacts {

    private final Context context;
    private String dialedNumber = "";

    public Contacts(Context context) {
        this.context = context;
    }

    /**
     * The contact with this number, with its photo's thumbnail as the small avatar and the photo
     * as the large one, or null when there is none or the address book can't be read.
     */
    public Contact findContact(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] columns = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Contact contact = new Contact(phoneNumber, cursor.getString(0));
                contact.smallAvatar = loadPhoto(cursor.getString(1));
                contact.largeAvatar = loadPhoto(cursor.getString(2));
                return contact;
            }
        } catch (SecurityException e) {
            AppLog.error("CONTACTS", "findContact: " + e.getMessage());
        }
        return null;
    }

    private Bitmap loadPhoto(String photoUri) {
        if (photoUri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void setDialedNumber(String number) {
        dialedNumber = number;
    }

}
