/*
 * Drives the launcher screen through ScreenTest's helpers. Each test seeds the database, storage,
 * permissions or preferences and calls start(). It then taps rows, picks long-press items, answers
 * dialogs or shakes. Checks cover the list, the tab, toasts, the fragment's mp player, the
 * database and the copies on storage. The clock moves only through wait(), so timers and sound
 * endings are reached by advancing the main looper.
 */
package net.beldalia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The launcher activity, its sound list and the settings it reads. */
public class MainScreenTest extends ScreenTest {

	/** Stands in for the phone's media provider, which Robolectric lacks. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Holds every inserted ContentValues in order; the ringtone, notification and permission
		 * tests read it back.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the row count after adding, so the first insert returns a uri ending in
			// "/1" and the second one ending in "/2".
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/*";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	// ---- start ----

	@Test
	public void startListsTheSoundsAndTheLocalOnesSortedUnderTheirCount() throws Exception {
		addLocal(LOCAL, "mine.wav", true);
		start();
		// Expected order is the two random entries, the four raw sounds by title, then the local
		// one. The tab counts every row, random entries included, which gives 7.
		assertEquals(Arrays.asList("(RANDOM-CLICK)", "(RANDOM-SHAKE)", "Ba dum tss", "Bell", "Horn", "Whistle", LOCAL), rows());
		assertEquals("Sounds [7]", tab());
	}

	// ---- tap a sound ----

	@Test
	public void tapPlaysTheRowsSound() throws Exception {
		start();
		tap("Horn");
		assertTrue(plays(R.raw.horn));
		// vibrate_touch is unset here, so a tap alone doesn't vibrate.
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void tapFollowsTheMuteBoxAndVibrateTouch() throws Exception {
		setting("vibrate_touch", true);
		start();
		tap("Bell");
		assertTrue(plays(R.raw.bell));
		// With vibrate_touch on, a tap vibrates for 100 ms.
		assertEquals(100, shadowOf(vibrator()).getMilliseconds());
		mute().setChecked(true);
		tap("Horn");
		// With the mute box ticked, tapping Horn leaves nothing playing in mp.
		assertFalse(sounds().mp.isPlaying());
	}

	// ---- random entries ----

	@Test
	public void randomClickPlaysARandomSoundAndToastsItsTitle() throws Exception {
		start();
		tap("(RANDOM-CLICK)");
		// The toast names the random pick, so it must be one of the list's titles.
		String title = ShadowToast.getTextOfLatestToast();
		assertTrue(rows().contains(title));
		assertTrue(sounds().mp.isPlaying());
		List<DataSource> raws = Arrays.asList(raw(R.raw.badumpats), raw(R.raw.bell), raw(R.raw.horn), raw(R.raw.whistle));
		// Only the four raw sounds can be picked, and each is recognised by its offset in the
		// resource file.
		assertTrue(raws.contains(shadowOf(sounds().mp).getDataSource()));
	}

	@Test
	public void afterRandomShakeEachShakePlaysARandomSound() throws Exception {
		start();
		tap("(RANDOM-SHAKE)");
		// Sounds last 500 ms here, so after a second nothing from the tap is still playing, and
		// the toast count taken next is a clean baseline.
		wait(1000);
		int toasts = ShadowToast.shownToastCount();
		// At 3 g and 10 s, well past the 3 s reset, the shake counts, and exactly one more toast
		// shows its random pick.
		shake(3, 10000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(sounds().mp.isPlaying());
	}

	// ---- local sounds ----

	@Test
	public void tapOnALocalSoundPlaysItsFile() throws Exception {
		addLocal(LOCAL, "mine.wav", true);
		start();
		tap(LOCAL);
		assertTrue(sounds().mp.isPlaying());
		// Offset 0 marks a file on storage rather than a raw sound.
		assertEquals(DataSource.toDataSource("offset 0"), shadowOf(sounds().mp).getDataSource());
	}

	@Test
	public void tapOnAMissingLocalFileToastsFileNotFound() throws Exception {
		addLocal(LOCAL, "gone.wav", false);
		start();
		tap(LOCAL);
		// No player is created when the file is absent, so mp stays null.
		assertNull(sounds().mp);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File not found!"));
	}

	// ---- shake ----

	@Test
	public void shakeAboveTheForcePlaysTheLastSoundAgain() throws Exception {
		start();
		tap("Whistle");
		wait(1000);
		// The whistle lasts 500 ms, so it has ended after the one-second wait.
		assertFalse(sounds().mp.isPlaying());
		// 1.5 g is under the default force of 2.0 g, so nothing plays.
		shake(1.5f, 10000);
		assertFalse(sounds().mp.isPlaying());
		// This reading comes 1000 ms after the last one, beyond the 500 ms slop, and is above the
		// force, so the last sound plays again.
		shake(2.5f, 11000);
		assertTrue(plays(R.raw.whistle));
	}

	@Test
	public void shakeIsNotHeardWhileTheScreenIsPausedAndAgainWhenItResumes() throws Exception {
		start();
		tap("Whistle");
		wait(1000);
		// While the screen is paused the shake changes nothing. After resume it does, and its
		// timestamp is 1000 ms later, outside the slop window.
		main.pause();
		shake(2.5f, 10000);
		assertFalse(sounds().mp.isPlaying());
		main.resume();
		shake(2.5f, 11000);
		assertTrue(plays(R.raw.whistle));
	}

	// ---- search ----

	@Test
	public void searchFiltersTheListAndCountsTheMatches() throws Exception {
		start();
		SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
		search.setQuery("b", false);
		// Filtering finishes asynchronously, so the loop polls up to 500 times, 10 ms apart,
		// running main-looper tasks until the tab shows the expected count.
		for (int i = 0; i < 500 && !tab().equals("Sounds [2]"); i++) {
			Thread.sleep(10);
			idle();
		}
		// The match ignores case: the query "b" finds both titles that start with "B".
		assertEquals(Arrays.asList("Ba dum tss", "Bell"), rows());
		assertEquals("Sounds [2]", tab());
	}

	// ---- timer ----

	void timer(String title, String seconds) {
		// Opens the row's long-press menu, picks the timer item, types the seconds into the
		// dialog's only text box and confirms.
		menu(title, R.string.CMD_TIMER);
		android.support.v7.app.AlertDialog dialog = dialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(seconds);
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void timerCountsDownInTheRowAndPlaysTheSoundAtTheEnd() throws Exception {
		start();
		timer("Bell", "2");
		TextView label = (TextView) row("Bell").findViewById(R.id.label2);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertTrue(label.getText().toString().startsWith("Timer Set: 2 seconds"));
		// Nothing plays before the time is up; 2100 ms leaves 100 ms past the two-second timer.
		assertNull(sounds().mp);
		wait(2100);
		assertTrue(plays(R.raw.bell));
		assertEquals(View.GONE, label.getVisibility());
	}

	@Test
	public void timerWithAnEmptyBoxRunsSixtySeconds() throws Exception {
		start();
		timer("Bell", "");
		// An empty box falls back to 60 seconds.
		assertEquals("Timer (60 sec) : Bell", ShadowToast.getTextOfLatestToast());
		wait(59000);
		// At 59 s the timer hasn't fired, and 1.1 s more passes the 60 s mark.
		assertNull(sounds().mp);
		wait(1100);
		assertTrue(plays(R.raw.bell));
	}

	@Test
	public void timerIsCancelledByTheCancelItemOrByATap() throws Exception {
		start();
		timer("Bell", "2");
		// The cancel item and a tap on another row both stop the timer. Three seconds later it
		// still hasn't fired, and in the tap case mp holds the Horn.
		menu("Bell", R.string.CMD_CANCEL);
		wait(3000);
		assertEquals("Timer \"Bell\" Cancelled!", ShadowToast.getTextOfLatestToast());
		assertNull(sounds().mp);

		timer("Bell", "2");
		tap("Horn");
		wait(3000);
		assertEquals("Timer \"Bell\" Cancelled!", ShadowToast.getTextOfLatestToast());
		assertEquals(shadowOf(sounds().mp).getDataSource(), raw(R.raw.horn));
	}

	@Test
	public void timerPlaysItsOwnLocalFileWhenAnotherRowIsPickedMeanwhile() throws Exception {
		addLocal(LOCAL, "mine.wav", true);
		start();
		timer(LOCAL, "2");
		// A menu pick on another row in the meantime doesn't change the timer's sound: its local
		// file, at offset 0, plays at the end.
		menu("Bell", R.string.CMD_SEND_QUEUE);
		wait(2100);
		assertTrue(sounds().mp.isPlaying());
		assertEquals(DataSource.toDataSource("offset 0"), shadowOf(sounds().mp).getDataSource());
	}

	@Test
	public void timerMutesWhileItRunsWithMuteTouchTimer() throws Exception {
		setting("mute_touch_timer", true);
		start();
		timer("Bell", "2");
		// With mute_touch_timer on, the box stays ticked while the timer runs and is cleared when
		// it fires.
		assertTrue(mute().isChecked());
		wait(2100);
		assertFalse(mute().isChecked());
		assertTrue(plays(R.raw.bell));
	}

	// ---- favourites ----

	@Test
	public void addToFavouritesStoresTheSoundAsFavourite() throws Exception {
		start();
		menu("Bell", R.string.CMD_FAVADD);
		SoundDatabaseHelper db = new SoundDatabaseHelper(app).open();
		// fetchFavorite's cursor already sits on its first row. Column 0 is the title and column 1
		// the file, which for a raw sound is its resource name.
		Cursor favourites = db.fetchFavorite();
		assertEquals(1, favourites.getCount());
		assertEquals("Bell", favourites.getString(0));
		assertEquals("bell", favourites.getString(1));
		db.close();
	}

	// ---- ringtone and notification ----

	private MediaStoreStandIn mediaStore() {
		// The storage permission lets the copy be written, and the provider registered under
		// MediaStore.AUTHORITY receives the app's media inserts.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	private void confirmSetsTheDefault(int command, String file, String flag, String setting) throws Exception {
		MediaStoreStandIn media = mediaStore();
		start();
		menu("Bell", command);
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		File copy = storage("BeldaLia/" + file);
		assertArrayEquals(rawBytes(R.raw.bell), Files.readAllBytes(copy.toPath()));
		assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(media.rows.get(0).getAsBoolean(flag));
		assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()) + "/1",
				Settings.System.getString(app.getContentResolver(), setting));
	}

	@Test
	public void ringtoneCopiesTheSoundAndBecomesTheDefault() throws Exception {
		confirmSetsTheDefault(R.string.CMD_RING, "BeldaLiaRingTone.mp3", MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE);
	}

	@Test
	public void notificationCopiesTheSoundAndBecomesTheDefault() throws Exception {
		confirmSetsTheDefault(R.string.CMD_NOTIF, "BeldaLiaNotification.mp3", MediaStore.Audio.Media.IS_NOTIFICATION,
				Settings.System.NOTIFICATION_SOUND);
	}

	@Test
	public void belowApi23RingtoneAndNotificationNeedNoWriteSettingsScreen() throws Exception {
		MediaStoreStandIn media = mediaStore();
		start();
		int sdk = Build.VERSION.SDK_INT;
		// Runs as API 22, where writing system settings needs no extra screen; the finally block
		// restores the real level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			menu("Bell", R.string.CMD_RING);
			answer(dialog(), DialogInterface.BUTTON_POSITIVE);
			menu("Bell", R.string.CMD_NOTIF);
			answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		// Two inserts give the ringtone id 1 and the notification id 2.
		assertEquals(2, media.rows.size());
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).endsWith("/1"));
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND).endsWith("/2"));
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenIsAskedFor() throws Exception {
		MediaStoreStandIn media = mediaStore();
		// Denies WRITE_SETTINGS to this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();
		menu("Horn", R.string.CMD_RING);
		answer(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the ringtone opens the write-settings screen for this package and sets
		// nothing.
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:net.beldalia.test", asked.getDataString());
		assertTrue(media.rows.isEmpty());

		menu("Horn", R.string.CMD_NOTIF);
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals("Permission needed", title(dialog()));
		// Picking notification shows two dialogs. The one shown just before "Permission needed" is
		// answered, which opens the same settings screen and shows the explanation toast.
		answer((android.support.v7.app.AlertDialog) shown.get(shown.size() - 2), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In order for setting sound as notification sound"));
		assertTrue(media.rows.isEmpty());
	}

	@Test
	public void ringtoneWithoutStoragePermissionShowsThePermissionDialog() throws Exception {
		start();
		menu("Bell", R.string.CMD_RING);
		// Without the storage permission, the latest dialog after the pick asks for it.
		assertEquals("Permission needed", title(dialog()));
	}

	// ---- share ----

	@Test
	public void shareCopiesTheSoundAndOpensAChooser() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		menu("Whistle", R.string.CMD_SHARE);
		// Share copies the raw sound to BeldaLia/BeldaLia.mp3 and passes a file uri to it inside a
		// chooser.
		File copy = storage("BeldaLia/BeldaLia.mp3");
		assertArrayEquals(rawBytes(R.raw.whistle), Files.readAllBytes(copy.toPath()));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/*", share.getType());
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareWithoutStoragePermissionShowsThePermissionDialog() throws Exception {
		start();
		menu("Whistle", R.string.CMD_SHARE);
		assertEquals("Share permissions", title(dialog()));
		// No copy is written while storage permission is missing.
		assertFalse(storage("BeldaLia/BeldaLia.mp3").exists());
	}

	// ---- send to queue ----

	@Test
	public void sendToQueueStoresTheSoundInTheQueue() throws Exception {
		start();
		menu("Horn", R.string.CMD_SEND_QUEUE);
		assertEquals("Horn added to soundqueue", ShadowToast.getTextOfLatestToast());
		SoundDatabaseHelper db = new SoundDatabaseHelper(app).open();
		Cursor queue = db.fetchQueue();
		// Columns 0 and 1 hold the title and the raw name.
		assertEquals(1, queue.getCount());
		assertEquals("Horn", queue.getString(0));
		assertEquals("horn", queue.getString(1));
		db.close();
	}

	// ---- delete ----

	@Test
	public void deleteIsOfferedForLocalSoundsAndTakesTheRowAway() throws Exception {
		addLocal(LOCAL, "mine.wav", true);
		start();
		// Only local rows offer the delete item.
		assertFalse(menuOf("Bell").contains(activity.getString(R.string.CMD_DELLOCAL)));
		menu(LOCAL, R.string.CMD_DELLOCAL);
		assertFalse(rows().contains(LOCAL));
		// Deleting drops the count from 7 to 6 and removes the database row.
		assertEquals("Sounds [6]", tab());
		SoundDatabaseHelper db = new SoundDatabaseHelper(app).open();
		assertEquals(0, db.fetchLocal().getCount());
		db.close();
	}

	// ---- settings ----

	@Test
	public void settingsFromTheMenuTakeEffectWhenTheListResumes() throws Exception {
		start();
		// The menu item starts SettingsActivity. The main screen is paused before the changes so
		// that resume, which reads the preferences, picks them up.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		main.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference("mute_touch")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("vibrate_touch")).setChecked(true);
		((EditTextPreference) settings.findPreference("shake_force")).setText("3.0");
		settings.finish();
		main.resume();
		idle();

		assertTrue(mute().isChecked());
		// mute_touch ticks the box on resume; it is cleared here so the tap can play and vibrate.
		mute().setChecked(false);
		tap("Bell");
		assertEquals(100, shadowOf(vibrator()).getMilliseconds());
		wait(1000);
		// With shake_force at 3.0, a 2.5 g shake is ignored and a 3.5 g shake replays Bell.
		shake(2.5f, 10000);
		assertFalse(sounds().mp.isPlaying());
		shake(3.5f, 11000);
		assertTrue(plays(R.raw.bell));
	}
}
