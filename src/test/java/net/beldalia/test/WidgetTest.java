/*
 * Each test drives the widget provider and its configure activity as a launcher would, then checks
 * the widget's rendered views, its preferences and the media players it created. setUp makes every
 * media source report a 500 ms duration and collects each new MediaPlayer in creation order, so
 * players.get(0) is always the first sound started in a test. The helpers read the preference file
 * and the inflated widget view by id. After any step that posts work to the main looper, such as a
 * click, a selection or a broadcast, the looper is drained before anything is asserted.
 */
package net.beldalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The home-screen widget and its configure screen, as a launcher drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Filled by the create listener in setUp, in the order players are made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(500, 0) gives each data source a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		// Labels are stored under appwidget_<id> and sound names under sound_<id>.
		return app.getSharedPreferences("net.beldalia.test.BeldaLiaWidget", Context.MODE_PRIVATE);
	}

	private String label(int id) {
		// getViewFor inflates the widget's current RemoteViews, so the label reflects its latest
		// update.
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
	}

	private void tapWidget(int id) {
		// The click fires the image's pending intent, which only takes effect once the looper is
		// drained.
		widgets.getViewFor(id).findViewById(R.id.imageView01).performClick();
		idle();
	}

	@Test
	public void configureScreenPicksPlaysAndAddsTheSound() {
		// Placing the widget calls the provider's update for the new id, so getViewFor works
		// afterwards.
		int id = widgets.createWidget(BeldaLiaWidget.class, R.layout.sound_shake_widget);
		Intent placed = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		BeldaLiaWidgetConfigureActivity configure = Robolectric.buildActivity(BeldaLiaWidgetConfigureActivity.class, placed).setup().get();
		Spinner sounds = (Spinner) configure.findViewById(R.id.picksounds);
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < sounds.getCount(); i++) {
			titles.add(sounds.getItemAtPosition(i));
		}
		assertEquals(Arrays.asList("Ba dum tss", "Bell", "Horn", "Whistle"), titles);

		// Position 2 is "Horn"; the selection listener is posted, hence the idle before reading
		// the text field.
		sounds.setSelection(2);
		idle();
		assertEquals("Horn", ((EditText) configure.findViewById(R.id.appwidget_text)).getText().toString());
		configure.findViewById(R.id.play_button).performClick();
		assertEquals(R.raw.horn, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());

		((EditText) configure.findViewById(R.id.appwidget_text)).setText("Honk");
		configure.findViewById(R.id.add_button).performClick();
		// The label is stored as typed, while the sound is stored under its lower-case name.
		assertEquals("Honk", prefs().getString("appwidget_" + id, null));
		assertEquals("horn", prefs().getString("sound_" + id, null));
		assertEquals("Honk", label(id));
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void configureScreenWithoutAWidgetIdFinishesCancelled() {
		// The intent carries no widget id, so the activity finishes at once with RESULT_CANCELED.
		BeldaLiaWidgetConfigureActivity configure = Robolectric.buildActivity(BeldaLiaWidgetConfigureActivity.class).setup().get();
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}

	@Test
	public void widgetShowsItsLabelAndATapPlaysItsSound() {
		// The keys assume createWidget hands out id 1 and then id 2, so only the second widget
		// gets the unknown sound name.
		prefs().edit().putString("appwidget_1", "Ding").putString("sound_1", "bell")
				.putString("sound_2", "nosuchsound").commit();
		int saved = widgets.createWidget(BeldaLiaWidget.class, R.layout.sound_shake_widget);
		int unknown = widgets.createWidget(BeldaLiaWidget.class, R.layout.sound_shake_widget);
		assertEquals("Ding", label(saved));
		// With no saved label, the widget falls back to the appwidget_text string resource.
		assertEquals(app.getString(R.string.appwidget_text), label(unknown));

		tapWidget(saved);
		assertEquals(R.raw.bell, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());
		tapWidget(unknown);
		// The unknown name "nosuchsound" falls back to R.raw.badumpats.
		assertEquals(R.raw.badumpats, shadowOf(players.get(1)).getSourceResId());
	}

	@Test
	public void removingTheWidgetRemovesItsLabel() {
		prefs().edit().putString("appwidget_1", "Ding").commit();
		int id = widgets.createWidget(BeldaLiaWidget.class, R.layout.sound_shake_widget);
		// The explicit class makes the broadcast reach the provider; the idle lets it be delivered
		// before the check.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, BeldaLiaWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		assertNull(prefs().getString("appwidget_" + id, null));
	}
}
