/*
 * Each test opens a fresh SoundDatabaseHelper on the Robolectric database and inserts rows with
 * insert(title, file, external, favorite). It reads them back through the fetch cursors, and the
 * helper is closed after every test.
 */
package net.beldalia.test;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SoundDatabaseHelper's favourite and local calls, on the real SoundDatabase. */
@RunWith(RobolectricTestRunner.class)
public class SoundDatabaseHelperTest {

	private SoundDatabaseHelper db;

	@Before
	public void open() {
		db = new SoundDatabaseHelper(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	/** Each row as "title file external favorite", in the cursor's order. */
	private static List<String> rows(Cursor cursor) {
		List<String> rows = new ArrayList<>();
		// Walks from the first row to the last and closes the cursor, so each fetch is read only
		// once.
		for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void favouritesAreListedByTitleDeletedOrUnflaggedAndUpdated() {
		db.insert("Horn", "horn", false, true);
		db.insert("Bell", "bell", false, true);
		db.insert("[*] Mine [local]", "mine.wav", true, true);
		db.insert("Whistle", "whistle", false, false);
		Cursor first = db.fetchFavorite();
		assertEquals("Bell", first.getString(0));
		// Favourites are sorted by title. '[' sorts after the capital letters, so the local entry
		// comes last, and Whistle, which isn't a favourite, is left out.
		assertEquals(Arrays.asList("Bell bell 0 1", "Horn horn 0 1", "[*] Mine [local] mine.wav 1 1"), rows(first));

		// Deleting a favourite removes a plain row but only clears the flag on a local one, which
		// still appears in fetchLocal.
		db.deleteFavorite("Horn");
		db.deleteFavorite("[*] Mine [local]");
		assertEquals(Arrays.asList("Bell bell 0 1"), rows(db.fetchFavorite()));
		assertEquals(Arrays.asList("[*] Mine [local] mine.wav 1 0"), rows(db.fetchLocal()));

		// update returns the number of rows changed, here one.
		assertEquals(1, db.update("Bell", "ding", false, true));
		assertEquals(Arrays.asList("Bell ding 0 1"), rows(db.fetchFavorite()));
	}

	@Test
	public void localSoundsAreListedByTitleReplacedByTitleAndDeleted() {
		db.insert("[*] Zap [local]", "zap.wav", true, false);
		db.insert("[*] It's [local]", "old.wav", true, false);
		// A second insert with the same local title replaces the first, so only its.wav remains;
		// Bell isn't local and is left out.
		db.insert("[*] It's [local]", "its.wav", true, false);
		db.insert("Bell", "bell", false, true);
		assertEquals(Arrays.asList("[*] It's [local] its.wav 1 0", "[*] Zap [local] zap.wav 1 0"), rows(db.fetchLocal()));

		db.deleteLocal("[*] It's [local]");
		assertEquals(Arrays.asList("[*] Zap [local] zap.wav 1 0"), rows(db.fetchLocal()));
	}
}
