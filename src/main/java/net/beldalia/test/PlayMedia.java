package net.beldalia.test;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays raw sounds one after another, in the given order. The players are prepared in the
 * background; each one starts when the one before it has completed. An id of 0 (no raw
 * resource) is passed over.
 */
public class PlayMedia extends AsyncTask<Void, Void, List<MediaPlayer>> {

	private final Context context;
	private final int[] soundIDs;

	public PlayMedia(Context context, int[] soundIDs) {
		this.context = context;
		this.soundIDs = soundIDs;
	}

	@Override
	protected List<MediaPlayer> doInBackground(Void... params) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		for (int soundID : soundIDs) {
			MediaPlayer player = soundID == 0 ? null : MediaPlayer.create(context, soundID);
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
		if (index >= players.size()) {
			return;
		}
		MediaPlayer player = players.get(index);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer finished) {
				finished.release();
				playFrom(players, index + 1);
			}
		});
		player.start();
	}
}
