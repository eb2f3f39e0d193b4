/*
 * sounds.db gets both tables on its first open, and they are rebuilt when DB_VERSION rises.
 * Neither table has a key, so this class does not prevent duplicate rows.
 */
package net.beldalia.test;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the sounds database behind SoundDatabaseHelper: SOUNDS holds the favourite and local
 * sounds, SOUNDSQUEUE the sounds queued for playing.
 */
public class SoundDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "sounds.db";
	private static final int DB_VERSION = 1;

	public SoundDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SOUNDS (title TEXT, file TEXT, external INTEGER, favorite INTEGER)");
		db.execSQL("CREATE TABLE SOUNDSQUEUE (title TEXT, file TEXT, external INTEGER, ordernumber INTEGER, queuename TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade throws away every favourite, local and queued row instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS SOUNDS");
		db.execSQL("DROP TABLE IF EXISTS SOUNDSQUEUE");
		onCreate(db);
	}
}
