/*
 * setUp configures Robolectric's media, file descriptors and sensors before each test. The helpers
 * start MainActivity and read its list, tab and mute box. They also act on rows and dialogs, send
 * accelerometer readings, and seed the database and storage. Helpers that act end with idle(), so
 * queued main-thread work has run before the next check.
 */
package net.beldalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the launcher activity under Robolectric and drives it as a user would: taps, long
 * presses, dialogs, shakes. Robolectric stands in for the phone's audio, vibrator, sensors,
 * storage and settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public abstract class ScreenTest {

	static final String LOCAL = "[*] Mine [local]";

	Application app;
	ActivityController<MainActivity> main;
	MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every sound lasts 500 ms and prepares without delay, so a wait of 600 ms or more lets
		// one end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// A raw sound is told apart by its offset in the resource APK; a file on storage starts at 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Without this the sensor manager has no accelerometer, and no shake could reach a
		// listener.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	// ---- helpers ----

	void idle() {
		// Runs the tasks already due without moving the clock; wait also moves the clock, which
		// fires timers and media completions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void start() {
		// setup drives the activity through create, start and resume.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		idle();
	}

	FragmentTabSounds sounds() {
		return (FragmentTabSounds) activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.sound_list);
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			rows.add((String) list().getItemAtPosition(i));
		}
		return rows;
	}

	View row(String title) {
		// getChildAt indexes visible children, so this matches the title's position only while the
		// list is unscrolled.
		return list().getChildAt(rows().indexOf(title));
	}

	String tab() {
		return ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(0).getText().toString();
	}

	CheckBox mute() {
		return (CheckBox) activity.findViewById(R.id.checkBox1);
	}

	void tap(String title) {
		int position = rows().indexOf(title);
		list().performItemClick(row(title), position, position);
		idle();
	}

	List<String> menuOf(String title) {
		row(title).performLongClick();
		idle();
		// The long press shows an alert dialog whose list items are the command labels.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			labels.add(items.getItem(i).toString());
		}
		return labels;
	}

	void menu(String title, int label) {
		int index = menuOf(title).indexOf(activity.getString(label));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	android.support.v7.app.AlertDialog dialog() {
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	String title(android.support.v7.app.AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
	}

	void answer(android.support.v7.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Searches depth-first and returns the first view of the given type, or null if there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	void shake(float g, long millis) {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { g * SensorManager.GRAVITY_EARTH, 0, 0 })
				.setTimestamp(millis * 1000000).build());
		idle();
	}

	void setting(String key, boolean on) {
		// commit writes at once, so values set before start() are what the screen reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
	}

	DataSource raw(int id) throws Exception {
		try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(id)) {
			// Builds the same source a player records for this raw sound under the transform set
			// in setUp.
			return DataSource.toDataSource("offset " + afd.getStartOffset());
		}
	}

	byte[] rawBytes(int id) throws Exception {
		try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(id)) {
			byte[] bytes = new byte[(int) afd.getLength()];
			afd.createInputStream().read(bytes);
			return bytes;
		}
	}

	boolean plays(int id) throws Exception {
		// True only if a player exists, is playing, and was made from that raw sound.
		return sounds().mp != null && sounds().mp.isPlaying() && shadowOf(sounds().mp).getDataSource().equals(raw(id));
	}

	File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	void addLocal(String title, String file, boolean present) throws Exception {
		SoundDatabaseHelper db = new SoundDatabaseHelper(app).open();
		// The row is stored as external and not favourite. When present is true, a three-byte file
		// is written under BeldaLia/MyFiles, the folder PlayMedia reads from.
		db.insert(title, file, true, false);
		db.close();
		if (present) {
			storage("BeldaLia/MyFiles").mkdirs();
			try (FileOutputStream out = new FileOutputStream(storage("BeldaLia/MyFiles/" + file))) {
				out.write(new byte[] { 1, 2, 3 });
			}
		}
	}

	Vibrator vibrator() {
		return app.getSystemService(Vibrator.class);
	}
}
