/*
 * Stores text-expansion shortcuts in a local SQLite table and looks them up by their exact
 * shortcut text. The open helper calls onCreate the first time the database is opened, which
 * creates the table and seeds four shortcuts. getSubstitutions then returns every expansion stored
 * for a shortcut, in insertion order.
 */
package com.calrotor.keyboardplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TextSubstitutionsDictionary extends SQLiteOpenHelper {
	public static final String ID = "_id";
	public static final String TEXT = "text";
	public static final String SUBST = "substitution";
	public static final String TABLE = "substitutions";
	
	private static final String DATABASE_NAME = "substitutions_db";
	static final int DATABASE_VERSION = 1;
	
	
	public TextSubstitutionsDictionary(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String build = "CREATE TABLE " + TABLE + " (" 
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + TEXT + " TEXT, " 
        + SUBST + " TEXT" 
        + ");";
		db.execSQL(build);

		// One ContentValues is reused: each pair of put calls overwrites both keys, so each insert
		// writes only the current pair, and _id is left out so AUTOINCREMENT assigns it.
		ContentValues cv = new ContentValues();		
		
		cv.put(TEXT, "sml");
		cv.put(SUBST, ":)");
		db.insert(TABLE, TEXT, cv);
		
		cv.put(TEXT, "thx");
		cv.put(SUBST, "Thanks");
		db.insert(TABLE, TEXT, cv);
		
		cv.put(TEXT, "tkb");
		cv.put(SUBST, "Thumb Keyboard");
		db.insert(TABLE, TEXT, cv);
		
		cv.put(TEXT, "kr");
		cv.put(SUBST, "Kind regards,\nMy Name");
		db.insert(TABLE, TEXT, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("Substitutions", "Upgrading database");
	}
	
	/**
	 * @param text The text to find substitutions for.
	 * @return Any possible substitutions, an empty list if there are none.
	 * @throws SQLException
	 */
	public List<String> getSubstitutions(String text, boolean caseSensitive) throws SQLException {
		List<String> results = new ArrayList<String>();
		// Escape single quotes
		text = text.replace("'","''");
		String[] result_columns = new String[] { SUBST };
		// The text goes into a quoted SQL literal, so doubling quotes keeps it whole: don't
		// becomes don''t and the clause reads text='don''t'. A null text throws
		// NullPointerException at the replace call.
		String where = TEXT + "='" + text + "'";
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		// Sorting by _id returns several expansions of one shortcut in the order they were
		// inserted.
		String order = ID;
		// SQLite's NOCASE collation folds only ASCII letters, so Thx matches thx but accented
		// letters still compare by case.
		if(!caseSensitive) where += " COLLATE NOCASE";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE, result_columns, where, whereArgs, groupBy, having, order);
		while (cursor.moveToNext()) {
			results.add(cursor.getString(0));
		}
		cursor.close();
		return results;
	}
	
}
