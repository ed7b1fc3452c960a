/*
 * Creates and opens the SQLite file ralrezo.db, which holds a single templates table, at schema
 * version 2. SQLiteOpenHelper calls onCreate when the file does not exist yet, onUpgrade when the
 * stored version is below CURRENT_VERSION, and onOpen on every open. The CREATE TABLE statement is
 * put together from the column fragments in TemplateColumnsSql.
 */
package com.ralrezo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TemplateOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = TemplateOpenHelper.class.getSimpleName();

    private static String DATABASE_FILE = "ralrezo.db";
    private static final int CURRENT_VERSION = 2;

    interface Tables {
        String TEMPLATES = "templates";
    }

    /**
     * Each fragment carries its own trailing comma except order_number, so order_number must stay
     * last in the concatenation to avoid a dangling comma.
     */
    private interface TemplateColumnsSql {
        String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        String numbers = "numbers TEXT, ";
        String name = "name TEXT, ";
        String text = "text TEXT,";
        String is_archive = "is_archive TEXT, ";
        String is_hide = "is_hide TEXT, ";
        String widget = "widget TEXT, ";
        String click_ones = "click_ones INTEGER, ";
        String order_number = "order_number INTEGER";

    }

    private interface CreateTemplateTableSql {
        /**
         * The resulting column order is _id, widget, is_archive, is_hide, name, numbers, text,
         * click_ones, order_number. The boolean flags are declared TEXT because the repository
         * stores them as "true"/"false".
         */
        String sql = "CREATE TABLE " + Tables.TEMPLATES + " (" + TemplateColumnsSql.id + TemplateColumnsSql.widget +
                TemplateColumnsSql.is_archive + TemplateColumnsSql.is_hide + TemplateColumnsSql.name +
                TemplateColumnsSql.numbers + TemplateColumnsSql.text + TemplateColumnsSql.click_ones +
                TemplateColumnsSql.order_number + ")";
    }

    public TemplateOpenHelper(Context context) {
        super(context, DATABASE_FILE, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG + " onCreate()", DATABASE_FILE);
        db.execSQL(CreateTemplateTableSql.sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign-key enforcement applies per connection, so it is set on each open, but only when
        // the database is writable.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
    }

}
