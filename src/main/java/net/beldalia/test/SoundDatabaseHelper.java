/*
 * Thin wrapper over the SQLite database from SoundDatabase, holding the SOUNDS table of titled
 * sound files with external and favorite flags, and the SOUNDSQUEUE table. open must be called
 * before any other method, since it creates the helper and the database handle they all use; close
 * releases it. Title acts as the row key: inserts first delete any row with the same title, and
 * deletes match on it.
 */
package net.beldalia.test;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SoundDatabaseHelper {
	
	private SoundDatabase dbHelper;
	private SQLiteDatabase database;
	private Context context;
	
	public SoundDatabaseHelper(Context context) {
		this.context = context;
	}
	public  SoundDatabaseHelper open() throws SQLException {
		dbHelper = new SoundDatabase(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	public void close() {
		dbHelper.close();
	}
	public void insert(String title, String file, Boolean EXTERNAL, Boolean FAVORITE) {
		// Single quotes are doubled so the title stays one SQL string literal: Rock'n'roll becomes
		// 'Rock''n''roll'.
		database.delete("SOUNDS", "title='" + title.replace("'", "''") + "'", null);
		ContentValues contentValue = new ContentValues();
		contentValue.put("title", title);
		contentValue.put("file", file);
		// Booleans are stored as 1 or 0, which the favorite=1 and external=1 queries depend on.
		contentValue.put("external", EXTERNAL);
		contentValue.put("favorite", FAVORITE);
		database.insert("SOUNDS", null, contentValue);
	}
	public void insertqueue(String title, String file, Boolean EXTERNAL, Integer ORDERNUMBER, String QUEUENAME) {
		database.delete("SOUNDSQUEUE", "title='" + title.replace("'", "''") + "'", null);
		ContentValues contentValue = new ContentValues();
		contentValue.put("title", title);
		contentValue.put("file", file);
		contentValue.put("external", EXTERNAL);
		contentValue.put("ordernumber", ORDERNUMBER);
		contentValue.put("queuename", QUEUENAME);
		database.insert("SOUNDSQUEUE",null, contentValue);
	}
	public void deletequeue() {
		database.delete("SOUNDSQUEUE", null , null);
	}
	/**
	 * Favorites sorted by title. The cursor is already on its first row, and the caller must close
	 * it.
	 */
	public Cursor fetchFavorite() {
		String[] columns = new String[] { "title", "file", "external", "favorite"  };
		String where = "favorite=1";
		Cursor cursor = database.query("SOUNDS", columns, where, null, null, null, "title");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	public Cursor fetchQueue() {
		String[] columns = new String[] { "title", "file", "external" };
		// No selection or sort order, so rows of every queue name come back in the order SQLite
		// returns them.
		Cursor cursor = database.query("SOUNDSQUEUE", columns, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	public Cursor fetchLocal() {
		String[] columns = new String[] { "title", "file", "external", "favorite" };
		String where = "external=1";
		Cursor cursor = database.query("SOUNDS", columns, where, null, null, null, "title");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	public int update(String title, String file, Boolean EXTERNAL, Boolean FAVORITE) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", title);
		contentValues.put("file", file);
		contentValues.put("external", EXTERNAL);
		contentValues.put("favorite", FAVORITE);
		// quote and escape the title so it is matched as a string literal
		String where = title == null ? "title = null" : "title = '" + title.replace("'", "''") + "'";
		return database.update("SOUNDS", contentValues, where, null);
	}
	public void deleteFavorite(String title) {
		// Titles starting with [*] only lose the favorite flag; for any other title the row is
		// deleted.
		if (title.startsWith("[*]")) {
			ContentValues cv = new ContentValues();
			cv.put("favorite", false);
			database.update("SOUNDS", cv, "title='" + title.replace("'", "''") + "'", null);
		} else {
			database.delete("SOUNDS", "title='" + title.replace("'", "''") + "'", null);
		}
	}
	public void deleteLocal(String title) {
		database.delete("SOUNDS", "title='" + title.replace("'", "''") + "'", null);
		}
}
