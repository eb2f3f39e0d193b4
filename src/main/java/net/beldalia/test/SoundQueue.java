/*
 * Screen that lists the saved sound queue and plays it. insertData loads SOUNDSQUEUE into
 * soundArrayQueue and the list. It runs at start and again after the queue is emptied, so both
 * stay in step with the table. The play button turns each row into a raw resource id or, for files
 * from storage, a bare file name, and passes both arrays to PlayMedia. playExternal and playSample
 * play one sound through the shared player mp, and getPrefs copies the settings into fields.
 */
package net.beldalia.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundQueue extends Activity {

	private ArrayAdapter<String> adapterqueue;
	private ListView listView;
	private Boolean external = false;
	private List naamqueue;
	private SoundDatabaseHelper dbManager;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;
	Context context;
	MediaPlayer mp;
	private Vibrator mVibrator;
	private Resources res;
	public SharedPreferences prefs;
	Button delbutton, playbutton;
	private CheckBox mute;
	private Boolean mute_touch_timer = false;
	/**
	 * Read by getPrefs from the shake_force string setting.
	 */
	private Float forceShake = 2f;
	private Boolean vibrate_touch = false;
	private Boolean vibrate_shake = false;
	private Boolean vibrate_timer = false;
	int soundId = 0;

	/**
	 * Rows of {title, file}; files from storage carry a [*] prefix.
	 */
	private String[][] soundArrayQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_queue);

		context = getApplicationContext();
		// Runs before any view is looked up, so mute is still null and the mute setting is not
		// applied here.
		getPrefs();
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		res = context.getResources();

		listView = (ListView) findViewById(R.id.listviewqueue);
			// Loads the queue before the play button is wired, so soundArrayQueue is set before
			// any click.
			insertData();

		playbutton = (Button)findViewById(R.id.playbutton);
		playbutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Sized on each click from the queue loaded now, so an emptied queue plays nothing.
				int[] soundIDs = new int[soundArrayQueue.length];
				// Files from storage have no raw id; they are handed on by name, without the tag.
				String[] files = new String[soundArrayQueue.length];
				for (int index = 0; index < soundArrayQueue.length; index++) {
					// Finds a row holding this file value. With duplicate files it may be an
					// earlier row, which holds the same value.
					Point p = find2DIndex(soundArrayQueue, soundArrayQueue[index][1]);
					// getIdentifier returns 0 for a [*] name or any name without a raw resource.
					// For [*]clip.mp3 the id is 0 and files gets clip.mp3; a raw entry gets its id
					// and a null file.
					soundId = res.getIdentifier(soundArrayQueue[p.x][1], "raw", context.getPackageName());
					soundIDs[index] = soundId;
					if (soundArrayQueue[p.x][1].startsWith("[*]")) {
						files[index] = soundArrayQueue[p.x][1].replace("[*]", "");
					}
				 }
			// Both arrays share the queue's index order.
			new PlayMedia(context, soundIDs, files).execute();
			}
		});

		delbutton = (Button)findViewById(R.id.delbutton);
		delbutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					  switch (which){

					    case DialogInterface.BUTTON_POSITIVE:
					    	try {
					    		// A fresh helper is opened and closed around the delete.
					    		dbManager = new SoundDatabaseHelper(context);
					    		dbManager.open();
					         	dbManager.deletequeue();
					         	dbManager.close();
					         	// Reloading leaves the list and soundArrayQueue empty, so the next
					         	// play gets zero-length arrays.
					         	insertData();
					         	Toast.makeText(context, "soundqueue is emptied", Toast.LENGTH_SHORT).show();

						        } catch (Exception e) {
						            e.printStackTrace();
						        }
					    	break;

					    case DialogInterface.BUTTON_NEGATIVE:
					    	Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
					    	break;

					  }

					}
				};

				// The dialog needs the activity as its context; the application context held in
				// context cannot show one.
				AlertDialog.Builder builder = new AlertDialog.Builder(SoundQueue.this);
				builder.setMessage("Are you sure to empty queue?").setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
			}
		});

	}

	public void insertData(){

		naamqueue = new ArrayList();
		naamqueue.clear();
		dbManager = new SoundDatabaseHelper(context);
		dbManager.open();

		 Cursor cursorqueue = dbManager.fetchQueue();
		 // One row per cursor row. index advances once per row, so rows fill in cursor order.
		 soundArrayQueue = new String[cursorqueue.getCount()][2];
		 if(cursorqueue != null){
			  int index = 0;
			  if(cursorqueue.moveToFirst()){
			   do{
				   naamqueue.add(cursorqueue.getString(cursorqueue.getColumnIndex("title")));
				   		soundArrayQueue[index][0] = cursorqueue.getString(cursorqueue.getColumnIndex("title"));
			    	   	// An external value above 0 marks a file from storage, tagged with [*] for
			    	   	// the play button to strip.
			    	   	if ( cursorqueue.getInt(cursorqueue.getColumnIndex("external")) > 0) {
			    		soundArrayQueue[index][1] = "[*]"  + cursorqueue.getString(cursorqueue.getColumnIndex("file"));
				   	} else {
					soundArrayQueue[index][1] = cursorqueue.getString(cursorqueue.getColumnIndex("file"));
				   	}
					index++;
			   }while(cursorqueue.moveToNext());
			  }
			  cursorqueue.close();
			 }
         dbManager.close();

	     // The list shows titles only, and typing filters it.
	     adapterqueue = new ArrayAdapter<String>(context, R.layout.soundqueue_list, R.id.label3 , naamqueue);
	     listView.setAdapter(adapterqueue);
	     listView.setTextFilterEnabled(true);
	}

	/**
	 * Plays a file from BeldaLia/MyFiles on external storage. If the file is missing, it only
	 * shows a toast. The single MediaPlayer mp is reused across calls.
	 */
	private void playExternal(String resource, boolean muting, boolean vibrating) {
		String externalFilePath = Environment.getExternalStorageDirectory()
				+ "/BeldaLia/MyFiles/" + resource;

		File externalfile = new File(externalFilePath);

		if ( !externalfile.exists() ) {
	    	Toast.makeText(context, "File not found!\nPlease delete this item and import again!", Toast.LENGTH_LONG).show();
			} else {
		try {
		// The player is created on first use and reused afterwards.
		if (mp == null) mp = new MediaPlayer();
			if (mp.isPlaying()) {
				mp.stop();
			}
			// reset returns the player to idle, which setDataSource requires; after stop alone it
			// would throw IllegalStateException.
			mp.reset();
			FileInputStream fis = new FileInputStream(externalfile);
			mp.setDataSource(fis.getFD());
			fis.close();
			mp.prepare();
			// When muting, the sound is prepared but not started, and there is no 100 ms
			// vibration.
			if (!muting) {
				mp.start();
				if (mVibrator.hasVibrator() && vibrating) {
					mVibrator.vibrate(100);
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		} catch (IllegalStateException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		}
			}
	}

	private void playSample(int resource, boolean muting, boolean vibrating, boolean repeat) {

		final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resource);

		try {
		// Whether newly created or reused, the player is reset and loaded from the descriptor
		// below.
		if (mp == null) mp = MediaPlayer.create(context, resource);
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.reset();
			// Raw resources sit inside the package file, so the descriptor's start offset and
			// declared length pick out just this sound.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            mp.prepare();
			if (!muting) {
				mp.start();
				if (mVibrator.hasVibrator() && vibrating) {
					mVibrator.vibrate(100);
				}
			}
            afd.close();
		} catch (IllegalArgumentException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		} catch (IllegalStateException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(ContentValues.TAG,"Unable to play audio queue do to exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Same search as in the configure activity: Point(row, column) of the first equal cell, or
	 * null.
	 */
	private Point find2DIndex(Object[][] searchArray, Object search) {

		//to make sure it works even when null is passed
		if (search == null || searchArray == null)
		return null;

		for (int x = 0; x < searchArray.length; x++) {
		Object[] innerArray = searchArray[x];
		//if its an null (malformed) array, skip it!
		//for example, Object[][] testArray = new Object[2][] will contain 2 null references
		if (innerArray == null)
		continue;

		for (int y = 0; y < innerArray.length; y++) {
			if (search.equals(innerArray[y]))
				return new Point(x,y);
			}
		}
		return null;
	}

	public void getPrefs(){

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Float.valueOf accepts the trailing F in the default, so 2.0F parses to 2.0. A value that
		// is not a number throws NumberFormatException.
		forceShake = Float.valueOf(prefs.getString("shake_force", "2.0F"));

		// The mute box is only ever checked here, never cleared, and only once it exists.
		if (prefs.getBoolean("mute_touch", false) && mute != null) {mute.setChecked(true);}
		// Each setting is copied into a field; missing settings read as false.
		if (prefs.getBoolean("mute_touch_timer", false)) {mute_touch_timer = true;} else {mute_touch_timer = false;}
		if (prefs.getBoolean("vibrate_touch", false)) {vibrate_touch = true;} else {vibrate_touch = false;}
		if (prefs.getBoolean("vibrate_shake", false)) {vibrate_shake = true;} else {vibrate_shake = false;}
		if (prefs.getBoolean("vibrate_timer", false)) {vibrate_timer = true;} else {vibrate_timer = false;}

	}
}
