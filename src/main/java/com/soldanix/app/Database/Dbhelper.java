/*
 * Stores each email address once in a single SQLite table and returns them sorted by address,
 * either all of them or those starting with a typed prefix. Both reads go through the shared query
 * helper, which orders by the email column and closes its cursor. Inserting an address already
 * present is ignored, because the column is UNIQUE.
 */
package com.soldanix.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// Keeps the emails that signed in, for the login field's suggestions.
public class Dbhelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "soms.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "emails";
    private static final String COL_EMAIL = "email";

    public Dbhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint is what lets insertEmailInDatabase's CONFLICT_IGNORE skip a
        // duplicate instead of adding a second row.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_EMAIL + " TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored address rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public ArrayList<String> getSuggestedEmail(String prefix) {
        // Backslash is escaped first so that the escapes added for % and _ are not doubled; e.g.
        // prefix "a_b" becomes the pattern "a\_b%", which matches only a literal underscore.
        String p = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return query(COL_EMAIL + " LIKE ? ESCAPE '\\'", new String[]{p + "%"});
    }

    public ArrayList<String> getAllEmails() {
        return query(null, null);
    }

    public void insertEmailInDatabase(String email) {
        ContentValues cv = new ContentValues();
        cv.put(COL_EMAIL, email);
        getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private ArrayList<String> query(String where, String[] args) {
        ArrayList<String> list = new ArrayList<String>();
        // A null selection returns every row.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{COL_EMAIL}, where, args, null, null, COL_EMAIL);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
