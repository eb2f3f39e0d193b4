/*
 * Fills the queue from the main screen with Bell, the local sound and Horn, opens SoundQueue
 * through the menu, then checks its list, playback order and emptying. Every created MediaPlayer
 * is collected in creation order. AsyncTask work runs immediately, so one press of play prepares
 * all the players before the checks.
 */
package net.beldalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The sound queue, filled from the main screen's long-press menu. */
public class SoundQueueTest extends ScreenTest {

	private final List<MediaPlayer> players = new ArrayList<>();
	private SoundQueue queue;

	@Before
	public void queueSounds() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// PlayMedia's background step runs on the calling thread, so its players are created
		// within press().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		addLocal(LOCAL, "mine.wav", true);
		start();
		menu("Bell", R.string.CMD_SEND_QUEUE);
		menu(LOCAL, R.string.CMD_SEND_QUEUE);
		menu("Horn", R.string.CMD_SEND_QUEUE);
		shadowOf(activity).clickMenuItem(R.id.action_queue);
		// The queue screen is built from the intent that the menu item started.
		queue = Robolectric.buildActivity(SoundQueue.class, shadowOf(app).getNextStartedActivity()).setup().get();
		idle();
	}

	private List<String> queued() {
		ListView list = (ListView) queue.findViewById(R.id.listviewqueue);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add((String) list.getItemAtPosition(i));
		}
		return titles;
	}

	private int queuedRows() {
		SoundDatabaseHelper db = new SoundDatabaseHelper(app).open();
		int rows = db.fetchQueue().getCount();
		db.close();
		return rows;
	}

	private void press(int button) {
		queue.findViewById(button).performClick();
		idle();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void theQueueScreenListsTheQueuedTitles() {
		assertEquals(Arrays.asList("Bell", LOCAL, "Horn"), queued());
	}

	@Test
	public void playPlaysTheQueuedSoundsOneAfterAnotherInQueueOrder() {
		press(R.id.playbutton);
		// No sound was tapped during setup, so the list holds only the queue's three players, in
		// queue order.
		assertEquals(3, players.size());
		assertEquals(R.raw.bell, shadowOf(players.get(0)).getSourceResId());
		// The local sound is read from its file under BeldaLia/MyFiles.
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(storage("BeldaLia/MyFiles/mine.wav"))),
				shadowOf(players.get(1)).getDataSource());
		assertEquals(R.raw.horn, shadowOf(players.get(2)).getSourceResId());
		assertTrue(players.get(0).isPlaying());
		assertFalse(players.get(1).isPlaying());
		// Each sound lasts 500 ms. After 600 ms the first has finished and the second is playing,
		// and another 600 ms brings the third.
		wait(600);
		assertTrue(players.get(1).isPlaying());
		wait(600);
		assertTrue(players.get(2).isPlaying());
	}

	@Test
	public void emptyAsksFirstAndYesEmptiesTheQueue() {
		press(R.id.playbutton);
		press(R.id.delbutton);
		// The empty button asks first, and answering no keeps all three rows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(3, queuedRows());

		press(R.id.delbutton);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("soundqueue is emptied", ShadowToast.getTextOfLatestToast());
		assertEquals(0, queuedRows());
		assertTrue(queued().isEmpty());
		// Forgets the players from the first press, so only new ones are counted.
		players.clear();
		press(R.id.playbutton);
		// With the queue empty, play creates no player.
		assertTrue(players.isEmpty());
	}
}
