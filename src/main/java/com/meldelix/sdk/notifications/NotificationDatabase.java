/*
 * Wraps a SQLite table of pending notifications keyed by the caller's notification id. A nested
 * SQLiteOpenHelper creates the table, and on a version upgrade it drops and recreates it,
 * discarding stored rows. Callers construct an instance, call open to get a writable database, run
 * inserts, updates, deletes or queries, then call close. Columns gives each column name along with
 * its index in the projections the query methods use.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;

/**
 * The db containing all the notifications.
 */
public class NotificationDatabase {
    private static final String TAG = "NotificationDatabase"; 
    /**
     * The column order here matches the index constants in Columns and the projections below.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE notifications("+
        "_id INTEGER PRIMARY KEY," +
        "title TEXT, " +
        "content TEXT, "+
        "ticker TEXT, "+
        "time_millis LONG, "+
        "icon_id INTEGER, "+
        "user_data INTEGER, "+
        "sound_uri TEXT, "+
        "large_icon_uri TEXT, "+
        "clear_all INTEGER"+
        ");";

    private static final String NOTIFICATIONS = "notifications";

    private static class DatabaseHelper extends SQLiteOpenHelper{
        private static final String DATABASE_NAME = "notifications.db";
        /**
         * Raising this triggers onUpgrade, which wipes every stored notification.
         */
        private static final int DATABASE_VERSION = 4;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.v(TAG, "Upgrading notifications database from version "
                    + oldVersion + " to " + newVersion + ", which will destroy all old data");

            // Dropping instead of migrating means rows stored before an upgrade are lost.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            onCreate(db);
        }

    }

    //Table column mappings, both the name and index.
    public static final class Columns
    {
        public static final String _ID = "_id";
        /**
         * Each index is a position in the projection arrays of getNotification,
         * getNextNotification and getAllNotifications. Adding a column means updating both those
         * arrays and these values.
         */
        public static final int _ID_IDX = 0;
        public static final String TITLE = "title";
        public static final int TITLE_IDX = 1;
        public static final String CONTENT = "content";
        public static final int CONTENT_IDX = 2;
        public static final String TICKER = "ticker";
        public static final int TICKER_IDX = 3;
        public static final String TIME_MILLIS = "time_millis";
        public static final int TIME_MILLIS_IDX = 4;
        public static final String ICON_ID = "icon_id";
        public static final int ICON_ID_IDX = 5;
        public static final String USER_DATA = "user_data";
        public static final int USER_DATA_IDX = 6;
        public static final String SOUND_URI = "sound_uri";
        public static final int SOUND_URI_IDX = 7;
        public static final String LARGE_ICON_URI = "large_icon_uri";
        public static final int LARGE_ICON_URI_IDX = 8;
        public static final String CLEAR_ALL = "clear_all";
        public static final int CANCEL_ALL_IDX = 9;
    }

    /**
     * Both fields are null until open runs, so every other method needs open called first.
     */
    private SQLiteDatabase mDb;
    private SQLiteOpenHelper mOpenHelper;
    private final Context mContext;

    public NotificationDatabase(Context context){
        mContext = context;
    }

    /** 
     * @return this NotificationsDatabase
     * @throws SQLException if database cannot be opened
     */ 
    public NotificationDatabase open() throws SQLException {
        // Each open makes a new helper, and close closes that helper, which also closes the
        // database it handed out.
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    } 

    public void close() {
        mOpenHelper.close();
    }

    public long insertNotification(int notifId, String title, String content, String ticker, long timeMillis,
            int iconID, String userData, String soundUri, String largeIconUri, boolean clearAll) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, for example on
        // a duplicate _id.
        return mDb.insert(NOTIFICATIONS, null, createContentValues(notifId, title, content, ticker, timeMillis, iconID, userData, soundUri, largeIconUri, clearAll));
    } 

    public int updateNotification(int notifId, String title, String content, String ticker, long timeMillis,
            int iconID, String userData, String soundUri, String largeIconUri, boolean clearAll) {
        ContentValues cv = createContentValues(notifId, title, content, ticker, timeMillis, iconID, userData, soundUri, largeIconUri, clearAll);

        // The id appears both in the where clause and in the values. The result is the number of
        // rows changed, which is 0 when no row has that id.
        return mDb.update(NOTIFICATIONS, cv, Columns._ID + "=" + notifId, null);
    } 

    public boolean deleteNotification(long rowId) {

        // Returns true only when a row with that id existed and was removed.
        return mDb.delete(NOTIFICATIONS, Columns._ID + "=" + rowId, null) > 0;
    } 

    public boolean deleteAllNotifications()
    {
        return mDb.delete(NOTIFICATIONS, null, null) > 0;
    }

    public Cursor getNotification(int notifId) {

        Cursor c = mDb.query(NOTIFICATIONS, new String[] {Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID, 
                Columns.USER_DATA, Columns.SOUND_URI, Columns.LARGE_ICON_URI, Columns.CLEAR_ALL},
                Columns._ID + "=" + notifId, null, null, null, null);
        // moveToFirst positions the cursor on the matching row. On an empty result it returns
        // false, so callers must check getCount before reading.
        if ((c!=null) ) {
            c.moveToFirst();
        }
        return c;
    }

    /*
     * Return the cursor pointing at the next notification that should be displayed to the user.
     * It will read from the database any pending notifications and sort by the earliest time.
     * Remember to close cursor when done.
     */
    public Cursor getNextNotification() {
        // Sorted ascending by time_millis, so the first row is the earliest one. For example,
        // stored times 5000 and 3000 put the 3000 row first.
        Cursor c = mDb.query(NOTIFICATIONS, new String[] {Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID, 
                Columns.USER_DATA, Columns.SOUND_URI, Columns.LARGE_ICON_URI, Columns.CLEAR_ALL},
                null, null, null, null, Columns.TIME_MILLIS);
        if ((c!=null) ) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getAllNotifications() {
        // Ordered by id and left before the first row, unlike the two queries above.
        return mDb.query(NOTIFICATIONS, new String[] {Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                Columns.USER_DATA, Columns.SOUND_URI, Columns.LARGE_ICON_URI, Columns.CLEAR_ALL },
                null, null, null, null, Columns._ID);
    } 

    /*
     * Creates the ContentValues for a notification row
     */
    public ContentValues createContentValues(int notifId, String title, String content, String ticker, long timeMillis, int iconID, 
            String userData, String soundUri, String largeIconUri, boolean clearAll) { 
        ContentValues values = new ContentValues();
        // The caller's notification id becomes the row's primary key.
        values.put(Columns._ID, notifId);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeMillis);
        values.put(Columns.ICON_ID, iconID);
        values.put(Columns.USER_DATA, userData);
        values.put(Columns.SOUND_URI, soundUri);
        values.put(Columns.LARGE_ICON_URI, largeIconUri);
        // Stored as 1 or 0 in an INTEGER column.
        values.put(Columns.CLEAR_ALL, clearAll ? 1 : 0);

        return values; 
    } 
}
