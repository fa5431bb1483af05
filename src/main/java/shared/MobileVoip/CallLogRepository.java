/*
 * Keeps a call log in a private SQLite table: insert writes one row per call and getAll reads
 * every row back as Entry objects, newest first. The nested OpenHelper creates the table on first
 * use and, on a version change, drops and recreates it. Charges and durations are nullable longs
 * and stay null through the round trip, while dates are stored as epoch milliseconds.
 */
package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.comm.util.AppLog;

/**
 * The app's own call log, stored in SQLite ("calllog.db").
 */
public class CallLogRepository {

    private static final String TAG = "CallLogRepository";
    private static final String DATABASE_NAME = "calllog.db";
    /**
     * Raising this runs onUpgrade, which drops the table, so every stored entry is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "calllog";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_OWN_NUMBER = "own_number";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_CHARGE = "charge";
    private static final String COLUMN_DURATION = "duration";

    /**
     * Plain holder filled by getAll; charge and duration are null where the row held NULL.
     */
    public static class Entry {
        public Date date;
        public int type;
        public String ownNumber, number, name;
        public Long charge, duration;
    }

    private final OpenHelper helper;

    public CallLogRepository(Context context) {
        helper = new OpenHelper(context);
    }

    /** Stores one call; a null charge or duration stays NULL. */
    public void insert(Date date, int type, String ownNumber, String number, String name, Long chargeMicroCents, Long durationMs) {
        ContentValues values = new ContentValues();
        // Stored as epoch milliseconds; a null date throws a NullPointerException here before
        // anything is written.
        values.put(COLUMN_DATE, date.getTime());
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_OWN_NUMBER, ownNumber);
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_NAME, name);
        // Putting a null Long stores SQL NULL, which getAll turns back into null.
        values.put(COLUMN_CHARGE, chargeMicroCents);
        values.put(COLUMN_DURATION, durationMs);
        // insert returns -1 on failure instead of throwing; the failure is only logged and the
        // caller is not told.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            AppLog.error(TAG, "Inserting call log entry for " + number + " failed");
        } else {
            AppLog.debug(TAG, "Inserted call log entry " + id);
        }
    }

    /** @return all entries, newest first */
    public List<Entry> getAll() {
        List<Entry> entries = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Orders by insertion id, not by date: if an entry dated 10:00 is inserted and then one
        // dated 09:00, the 09:00 entry is listed first.
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, COLUMN_ID + " DESC")) {
            // Indices are looked up once before the loop; a missing column throws
            // IllegalArgumentException.
            int dateIndex = cursor.getColumnIndexOrThrow(COLUMN_DATE);
            int typeIndex = cursor.getColumnIndexOrThrow(COLUMN_TYPE);
            int ownNumberIndex = cursor.getColumnIndexOrThrow(COLUMN_OWN_NUMBER);
            int numberIndex = cursor.getColumnIndexOrThrow(COLUMN_NUMBER);
            int nameIndex = cursor.getColumnIndexOrThrow(COLUMN_NAME);
            int chargeIndex = cursor.getColumnIndexOrThrow(COLUMN_CHARGE);
            int durationIndex = cursor.getColumnIndexOrThrow(COLUMN_DURATION);
            while (cursor.moveToNext()) {
                Entry entry = new Entry();
                entry.date = new Date(cursor.getLong(dateIndex));
                entry.type = cursor.getInt(typeIndex);
                entry.ownNumber = cursor.getString(ownNumberIndex);
                entry.number = cursor.getString(numberIndex);
                entry.name = cursor.getString(nameIndex);
                // getLong cannot return null, so the isNull check keeps an unknown charge apart
                // from a charge of 0.
                entry.charge = cursor.isNull(chargeIndex) ? null : cursor.getLong(chargeIndex);
                entry.duration = cursor.isNull(durationIndex) ? null : cursor.getLong(durationIndex);
                entries.add(entry);
            }
        }
        return entries;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_DATE + " INTEGER, "
                    + COLUMN_TYPE + " INTEGER, "
                    + COLUMN_OWN_NUMBER + " TEXT, "
                    + COLUMN_NUMBER + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_CHARGE + " INTEGER NULL, "
                    + COLUMN_DURATION + " INTEGER NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration: old rows are discarded and the table rebuilt with the current columns.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
