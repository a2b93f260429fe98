/*
 * Opens the local "user_database" and, on first use, creates one "user" table keyed by an
 * auto-incrementing _id with four text columns for a user's id, name, UID and number. The names
 * are public constants so callers build queries from the same strings.
 */
package co.bridera.ness.ness;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "user_database";
    public static final String PERSON_TABLE_NAME = "user";
    public static final String PERSON_COLUMN_ID = "_id";
    public static final String PERSON_COLUMN_USERID = "userId";
    public static final String PERSON_COLUMN_NAME = "userName";
    public static final String PERSON_COLUMN_UID = "userUID";
    public static final String PERSON_COLUMN_NUMBER = "userNumber";

    private static final int DATABASE_VERSION = 1;

    public SQLiteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PERSON_TABLE_NAME + " (" +
                PERSON_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PERSON_COLUMN_USERID + " TEXT, " +
                PERSON_COLUMN_NAME + " TEXT, " +
                PERSON_COLUMN_UID + " TEXT, " +
                PERSON_COLUMN_NUMBER + " TEXT" +
                ")");
    }

    /**
     * Raising DATABASE_VERSION empties the store: the table is dropped and rebuilt, so no row
     * survives a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + PERSON_TABLE_NAME);
        // create new tables
        onCreate(db);
    }
}
