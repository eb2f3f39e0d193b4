/*
 * Puts one FragmentTabSounds in the R.id.main container and keeps it in the sounds field. The
 * options menu opens SoundQueue or SettingsActivity. sendData rebuilds the list by detaching and
 * then reattaching that same fragment.
 */
package net.beldalia.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher screen. It holds the sounds tab, the mute box and the sound list fragment, and
 * its options menu has the search field and the way to the sound queue and the settings.
 */
public class MainActivity extends AppCompatActivity implements communicate {

	private FragmentTabSounds sounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// On recreation the fragment manager restores the fragment itself, so it is looked up
		// first; adding it every time would stack a second list in the container.
		sounds = (FragmentTabSounds) getSupportFragmentManager().findFragmentById(R.id.main);
		if (sounds == null) {
			sounds = new FragmentTabSounds();
			getSupportFragmentManager().beginTransaction().add(R.id.main, sounds).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_queue:
				startActivity(new Intent(this, SoundQueue.class));
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the sound list: the fragment builds its list again from sounds.json and the
	 * database when it is attached anew.
	 */
	@Override
	public void sendData() {
		// Detach and attach run in one transaction, which rebuilds the fragment's view. sounds is
		// assigned in onCreate, so this must not be called before onCreate has run.
		getSupportFragmentManager().beginTransaction().detach(sounds).attach(sounds).commit();
	}
}
