package app.comm.control;

import android.graphics.Bitmap;

/**
 * A contact: a recipient of a message or the remote party of a call.
 */
public class Contact {
    public String phoneNumber;
    public String name;
    public Bitmap smallAvatar;
    public Bitmap largeAvatar;

    public Contact(String phoneNumber, String name) {
        this.phoneNumber = phoneNumber;
        this.name = name;
    }
}
