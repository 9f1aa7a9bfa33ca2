/*
 * Stores question texts in one SQLite table and maps each row to a Text object and back. Callers
 * construct the handler and call open() before any other data method, because every query, insert,
 * update and delete goes through the database field that open() sets. Every data method is
 * synchronized on the handler, so calls from several threads run one at a time on that shared
 * connection. Rows are read back by column position, so the table layout built in onCreate and the
 * cursor reads have to agree.
 */
package com.solsavia.randomQuestions.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    private Context mContext;

    /**
     * Null until open() runs. Every data method dereferences it, and isOpen and isClosed catch the
     * failure that a null value causes.
     */
    private SQLiteDatabase database;

    // Database settings
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "textss";
    private static final String TABLE_TEXTS = "text_table";

    // Table values
    private static final String KEY_TEXT = "text";
    /**
     * Holds Text.index. The column is declared TEXT, so an int such as 7 is stored as the text
     * "7", and getInt turns it back into 7 when read.
     */
    private static final String KEY_INDEX = "reff";
    /**
     * Holds the strings "true" or "false" built from Text.inFavs; getAllFavText matches the exact
     * string "true".
     */
    private static final String KEY_IN_FAVS = "in_favs";
    private static final String KEY_TIME = "time";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * getWritableDatabase runs onCreate on first use, or onUpgrade when DATABASE_VERSION is higher
     * than the stored version. It throws if the database cannot be opened.
     */
    public synchronized void open() throws SQLException {
        database = getWritableDatabase();
    }

    // Creates the Database tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here (text, reff, time, in_favs) is the order the cursor reads by index
        // in getAllTexts, which selects with *. Reordering these columns would shift every field
        // read there.
        String CREATE_TABLE_TEXTS = "CREATE TABLE " + TABLE_TEXTS + "("
                + KEY_TEXT + " Text," + KEY_INDEX + " TEXT,"
                + KEY_TIME + " TEXT," + KEY_IN_FAVS + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TEXTS);
    }

    public synchronized boolean isClosed() {
        boolean result;
        try {
            // Before open() is called, database is null, so the exception path makes the handler
            // report itself as closed.
            result = !(database.isOpen());
        } catch (Exception e) {
            result = true;
        }
        return result;
    }

    public synchronized boolean isOpen() {
        boolean result;
        try {
            result = (database.isOpen());
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // If a new version is declared, then we upgrade and drop and recreate the
    // Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEXTS);

        // Create tables again
        onCreate(db);
    }

    // Add text
    public synchronized boolean addText(Text text) {
        ContentValues values = new ContentValues();
        values.put(KEY_TEXT, text.text);
        values.put(KEY_INDEX, text.index);
        values.put(KEY_TIME, text.time);
        // Concatenating with "" stores the boolean as "true" or "false", the form getAllFavText
        // filters on and Boolean.parseBoolean reads back.
        values.put(KEY_IN_FAVS, "" + text.inFavs);

        // Inserting Row
        long result = database.insert(TABLE_TEXTS, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written, so this is false
        // only on failure.
        return result != -1;
    }

    // Returns all the favorite text
    public synchronized ArrayList<Text> getAllFavText() {
        // The query has the same four columns in the same order as onCreate, so indexes 0 to 3
        // below line up with text, reff, time and in_favs.
        Cursor cursor = database.query(TABLE_TEXTS, new String[]{KEY_TEXT, KEY_INDEX, KEY_TIME, KEY_IN_FAVS},
                KEY_IN_FAVS + "=?", new String[]{"true"}, null, null, null, null);

        ArrayList<Text> textList = new ArrayList<>();

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Text text = new Text();
                text.text = cursor.getString(0);
                text.index = cursor.getInt(1);
                text.time = cursor.getLong(2);
                text.inFavs = Boolean.parseBoolean(cursor.getString(3));

                textList.add(text);
            } while (cursor.moveToNext());
        }

        // Closing the cursor here releases it before the list is returned. Callers only ever get
        // plain Text objects.
        cursor.close();

        return textList;
    }

    // Updating single text
    public synchronized int updateText(Text text) {

        // The row is found by its text column, so the text itself cannot be changed this way.
        // Every row with that same text is rewritten, and the returned count is 0 when none
        // matches.
        ContentValues values = new ContentValues();
        values.put(KEY_TEXT, text.text);
        values.put(KEY_INDEX, text.index);
        values.put(KEY_TIME, text.time);
        values.put(KEY_IN_FAVS, text.inFavs + "");

        // Updating row
        return database.update(TABLE_TEXTS, values, KEY_TEXT + " = ?",
                new String[]{text.text});
    }

    // Checks if the table contains a text
    public synchronized boolean contains(String text) {
        Cursor cursor = database.query(TABLE_TEXTS, new String[]{KEY_TEXT, KEY_INDEX, KEY_TIME, KEY_IN_FAVS},
                KEY_TEXT + "=?", new String[]{text}, null, null, null, null);

        // moveToFirst is true exactly when at least one row matched, which is all this check
        // needs.
        boolean con = cursor.moveToFirst();

        cursor.close();

        return con;
    }

    // Returns all the text in the table
    public synchronized ArrayList<Text> getAllTexts() {
        ArrayList<Text> textList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_TEXTS;

        // SELECT * returns the columns in table order, which the positional getString, getInt and
        // getLong calls below depend on.
        Cursor cursor = database.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Text text = new Text();
                text.text = cursor.getString(0);
                text.index = cursor.getInt(1);
                text.time = cursor.getLong(2);
                text.inFavs = Boolean.parseBoolean(cursor.getString(3));

                textList.add(text);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return textList;
    }

    // Deletes the text with the given index
    public synchronized boolean deleteText(String text) {
        // The argument is compared with the reff column. Because reff values are stored as text,
        // index 7 is removed by passing "7".
        int count = database.delete(TABLE_TEXTS, KEY_INDEX + " = ?",
                new String[]{text});

        return count != 0;
    }

    /**
     * The where clause "1" is true for every row, so the whole table is cleared. The result is
     * false when the table was already empty.
     */
    public synchronized boolean deleteAllTexts() {
        // delete all entries in table
        int count = database.delete(TABLE_TEXTS, "1", new String[]{});

        return count != 0;
    }
}
