/*
 * Works in two phases. doInBackground creates every MediaPlayer off the main thread. onPostExecute
 * then runs on the main thread and hands the list to playFrom, which starts one player and sets a
 * completion listener that starts the next. Each player is released once it finishes.
 */
package net.beldalia.test;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays sounds one after another, in the given order: a raw sound by its id, or, where files
 * names one, a file from BeldaLia/MyFiles on external storage. The players are prepared in the
 * background; each one starts when the one before it has completed. An id of 0 with no file, or
 * a file that can't be opened, is passed over.
 */
public class PlayMedia extends AsyncTask<Void, Void, List<MediaPlayer>> {

	private final Context context;
	private final int[] soundIDs;
	private final String[] files;

	public PlayMedia(Context context, int[] soundIDs, String[] files) {
		this.context = context;
		this.soundIDs = soundIDs;
		this.files = files;
	}

	@Override
	protected List<MediaPlayer> doInBackground(Void... params) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// files is read with the same index, so it must be at least as long as soundIDs. A
		// non-null file name wins over the id at that position.
		for (int i = 0; i < soundIDs.length; i++) {
			MediaPlayer player = files[i] != null
					? MediaPlayer.create(context, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/BeldaLia/MyFiles/" + files[i])))
					: soundIDs[i] == 0 ? null : MediaPlayer.create(context, soundIDs[i]);
			// MediaPlayer.create returns null when the source can't be prepared, so failures only
			// shorten the list. For example, ids {bell, 0, horn} with no files give two players.
			if (player != null) {
				players.add(player);
			}
		}
		return players;
	}

	@Override
	protected void onPostExecute(List<MediaPlayer> players) {
		playFrom(players, 0);
	}

	private void playFrom(final List<MediaPlayer> players, final int index) {
		// Ends the chain; an empty list starts nothing.
		if (index >= players.size()) {
			return;
		}
		MediaPlayer player = players.get(index);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer finished) {
				// The finished player is released before the next index starts, so playback
				// follows list order and each player is freed after one play.
				finished.release();
				playFrom(players, index + 1);
			}
		});
		player.start();
	}
}
