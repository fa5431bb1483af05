/*
 * Persists SMS messages in one SQLite table through a private SQLiteOpenHelper. add writes a
 * Message and copies the generated row id back into it. update later finds the row by that id, so
 * a message must be added before it is updated. getMessages rebuilds Message objects from every
 * row in id order, turning stored enum names back into constants. Dates are stored as epoch
 * milliseconds and enums by name.
 */
package app.comm.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.comm.util.AppLog;
import shared.MobileVoip.PhoneNumber;

/**
 * SQLite store of sent and received SMS messages ("messages.db").
 */
public class MessageStore {

    private static final String TAG = "MessageStore";
    private static final String DATABASE_NAME = "messages.db";
    /**
     * Raising this runs onUpgrade, which drops the table and every stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "messages";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_TEXT = "text";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_DIRECTION = "direction";

    /**
     * id stays 0 until add succeeds; the other fields may be null and are then stored as NULL.
     */
    public static class Message {
        public long id;
        public PhoneNumber number;
        public Date date;
        public String text;
        public Status status;
        public Direction direction;

        public Message(PhoneNumber number, Date date, String text, Status status, Direction direction) {
            this.number = number;
            this.date = date;
            this.text = text;
            this.status = status;
            this.direction = direction;
        }

        /**
         * Stored by name, so renaming a constant makes older rows read back with a null status.
         */
        public enum Status {
            sendRequestSuccess,
            sendRequestFailed,
            sendResponseSuccess,
            sendResponseFailed
        }

        public enum Direction {
            incoming,
            outgoing
        }
    }

    private final OpenHelper helper;

    public MessageStore(Context context) {
        helper = new OpenHelper(context);
    }

    /** Inserts the message and sets its id. */
    public void add(Message m) {
        ContentValues values = new ContentValues();
        // Only the number's string form is stored; getMessages rebuilds a PhoneNumber from it.
        values.put(COLUMN_NUMBER, m.number != null ? m.number.getNumber() : null);
        values.put(COLUMN_DATE, m.date != null ? m.date.getTime() : null);
        values.put(COLUMN_TEXT, m.text);
        values.put(COLUMN_STATUS, m.status != null ? m.status.name() : null);
        values.put(COLUMN_DIRECTION, m.direction != null ? m.direction.name() : null);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // On failure m.id keeps its earlier value, so a never-added message keeps 0. No
        // AUTOINCREMENT row uses 0, so update then logs the message as missing.
        if (id == -1) {
            AppLog.error(TAG, "Inserting message failed");
            return;
        }
        m.id = id;
        AppLog.debug(TAG, "Added message " + id);
    }

    /** Writes the message's status and text to the row with its id. */
    public void update(Message m) {
        ContentValues values = new ContentValues();
        // Number, date and direction are left as inserted.
        values.put(COLUMN_STATUS, m.status != null ? m.status.name() : null);
        values.put(COLUMN_TEXT, m.text);
        // The id goes in as a bound argument, not spliced into the SQL.
        int rows = helper.getWritableDatabase().update(TABLE, values, COLUMN_ID + " = ?",
                new String[] {String.valueOf(m.id)});
        if (rows == 0) {
            AppLog.error(TAG, "No message with id " + m.id + " to update");
        }
    }

    /** @return all messages in insertion order */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // AUTOINCREMENT ids only grow, so ascending id is insertion order; all columns are
        // selected.
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, COLUMN_ID + " ASC")) {
            // Each of these throws IllegalArgumentException if the table lacks the column.
            int idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
            int numberIndex = cursor.getColumnIndexOrThrow(COLUMN_NUMBER);
            int dateIndex = cursor.getColumnIndexOrThrow(COLUMN_DATE);
            int textIndex = cursor.getColumnIndexOrThrow(COLUMN_TEXT);
            int statusIndex = cursor.getColumnIndexOrThrow(COLUMN_STATUS);
            int directionIndex = cursor.getColumnIndexOrThrow(COLUMN_DIRECTION);
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIndex);
                Message message = new Message(
                        number != null ? new PhoneNumber(number) : null,
                        cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)),
                        cursor.getString(textIndex),
                        parseStatus(cursor.getString(statusIndex)),
                        parseDirection(cursor.getString(directionIndex)));
                message.id = cursor.getLong(idIndex);
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Returns null for a missing or unknown name and logs the unknown one, so one bad row doesn't
     * abort the whole read.
     */
    private static Message.Status parseStatus(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Message.Status.valueOf(value);
        } catch (IllegalArgumentException e) {
            AppLog.error(TAG, "Unknown message status: " + value);
            return null;
        }
    }

    /**
     * Same rule as parseStatus, for the direction column.
     */
    private static Message.Direction parseDirection(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Message.Direction.valueOf(value);
        } catch (IllegalArgumentException e) {
            AppLog.error(TAG, "Unknown message direction: " + value);
            return null;
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs on the first getWritableDatabase or getReadableDatabase call when messages.db
            // doesn't exist yet.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_NUMBER + " TEXT, "
                    + COLUMN_DATE + " INTEGER, "
                    + COLUMN_TEXT + " TEXT, "
                    + COLUMN_STATUS + " TEXT, "
                    + COLUMN_DIRECTION + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
