/*
 * Keeps one SQLite helper for the whole app, set up by init and reached through getInstance. Its
 * records table holds a research id and a time for each row. Records adds rows and counts the rows
 * in a time range. Each of its calls opens the database through the helper when needed, and the
 * first opening creates the table.
 */
package ru.ixrevia.common.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one row in records for each stored research. Opened by the app at start.
 */
public class Database extends SQLiteOpenHelper {
    private static Database instance;
    private final Records records = new Records();
    private final Context context;

    private Database(Context context) {
        super(context, "ecg.db", null, 1);
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // A new helper is made only on the first init or when the application context differs.
        // getInstance returns null until init has run.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Database(context.getApplicationContext());
        }
    }

    public static synchronized Database getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, research_id INTEGER NOT NULL, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Records records() {
        return records;
    }

    public class Records {
        public void add(int researchId, long time) {
            ContentValues values = new ContentValues();
            values.put("research_id", researchId);
            values.put("time", time);
            getWritableDatabase().insert("records", null, values);
        }

        /**
         * Records made from start up to but not including end (milliseconds).
         */
        public long countBetween(long start, long end) {
            // The range is half-open: with start 1000 and end 2000, a row at 1000 counts and a row
            // at 2000 does not, so adjacent ranges never count a row twice.
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "records", "time >= ? AND time < ?",
                    new String[]{String.valueOf(start), String.valueOf(end)});
        }
    }
}
