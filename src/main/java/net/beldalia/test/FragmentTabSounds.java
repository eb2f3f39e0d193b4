/*
 * Shows a searchable list of sounds and plays the chosen one when it is tapped, when the device is
 * shaken, or when a countdown timer ends. The list merges title/file pairs from the asset
 * sounds.json with local entries read through SoundDatabaseHelper, sorted by title. Entries whose
 * file field starts with "[*]" are played from a folder on external storage, and all others are
 * looked up as raw resources by name. A long-press menu sets a timer, adds to favourites or the
 * queue, shares the file, deletes local entries, or copies the sound out and registers it as
 * ringtone or notification tone. The fields soundId, soundName and external carry the last chosen
 * sound between the tap, shake and timer handlers, and onActivityCreated must run before any of
 * them because it builds soundArray, res and the adapter.
 */
package net.beldalia.test;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTabSounds extends Fragment {
    /**
     * Tag used by every Log.e call in this class.
     */
    private static final String TAG = "ContentValues";

    /**
     * Raw resource id of the last tapped or randomly chosen sound; 0 means no raw resource was
     * resolved, and the shake handler then skips raw playback.
     */
    int soundId = 0;
    /**
     * File field of the last chosen entry, kept with its "[*]" tag; a tap on a raw entry resets it
     * to empty, and the context menu overwrites it with the selected entry's file field.
     */
    String soundName = "";
	/**
	 * Each row is {title, file}, where file is a raw resource name or a "[*]"-prefixed file name
	 * under MyFiles; rows are sorted by title once the list is built.
	 */
	private String[][] soundArray;
	/**
	 * Titles only, in soundArray order, used as the adapter's backing array.
	 */
	private String naam[];
    private ArrayAdapter<String> adapter;
	private Resources res;
	private Vibrator mVibrator;
	/**
	 * Filters the adapter as the query changes; it is built in onActivityCreated, while
	 * onCreateOptionsMenu installs its own listener on the search view.
	 */
	public SearchView.OnQueryTextListener listener;

    /**
     * One player shared by playExternal and playSample; it is created lazily and reset before each
     * new source, so starting a sound stops the one playing.
     */
    MediaPlayer mp;
	
	//shake
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private ShakeDetector mShakeDetector;

    //db
    private SoundDatabaseHelper dbManager;

    /**
     * Hosting activity seen through the communicate interface; sendData is called after each
     * database change made from the context menu.
     */
    communicate cm;

	//context
	Context context;

	//Setup
	private CheckBox mute;
	/**
	 * True after "(RANDOM-SHAKE)" was tapped, so that every shake draws a new random raw sound
	 * instead of repeating soundId.
	 */
	private Boolean randomshake = false;	
	/**
	 * Set true just before storage playback and false just before raw playback.
	 */
	private Boolean external = false;

	/**
	 * When true, the mute box is checked while a timer runs and restored to its earlier state when
	 * the timer ends or is cancelled.
	 */
	private Boolean mute_touch_timer=false;
	/**
	 * Shake threshold handed to ShakeDetector; getPrefs reads it from the "shake_force" preference
	 * and onResume reapplies it.
	 */
	private Float forceShake=2.0F;
	private Boolean vibrate_touch=false;
	private Boolean vibrate_shake=false;
	private Boolean vibrate_timer=false;
	
	//timer
	CountDownTimer WaitTimer = null;
	int soundIdTimer = 0;
	/**
	 * cancelTimer asks the running CountDownTimer to stop at its next tick; timerRunning is set by
	 * onTick and cleared on cancel or finish, so it stays false during the first second after
	 * start.
	 */
	private boolean cancelTimer = false;
	private boolean timerRunning = false;
	
	/**
	 * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected switches on
	 * them.
	 */
	final int CMD_TIMER=0;
	final int CMD_SHARE=1;
	final int CMD_CANCEL=2;
	final int CMD_FAVADD=3;
	final int CMD_RING=4;
	final int CMD_NOTIF=5;
    final int CMD_DELLOCAL=6;
    final int CMD_SEND_QUEUE=7;
	
	//used for settings
	public SharedPreferences prefs;
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 111;

	/**
	 * Request code passed with the storage permission request in verifyStoragePermissions.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Read and write storage permissions, requested together whenever write access is missing.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	//////////////////////////////////////////////////////////////

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the layout is inflated here; the list and checkbox are looked up later through the
		// activity in onActivityCreated.
		View view = inflater.inflate(R.layout.soundsview, container, false);
        // The application context is kept for resources, toasts and file work, so those calls do
        // not depend on the activity instance.
        context = this.getActivity().getApplicationContext();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    // Throws ClassCastException if the host activity does not implement communicate.
	    cm = (communicate) getActivity();

		//set the menu options
	    setHasOptionsMenu(true);
		
        res = context.getResources();

		//create database object
        dbManager = new SoundDatabaseHelper(context);
		
		//mute checkbox
		mute =  (CheckBox) getActivity().findViewById(R.id.checkBox1);

		// getPrefs must run after mute is found, because it may check the box, and before the
		// detector below, which takes forceShake.
		getPrefs();
	    mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setShakeForce(forceShake);
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                // Only the visible tab reacts to shakes, so other tabs sharing the sensor do not
                // play sounds.
                if (getUserVisibleHint()) {
                    // Raw playback needs a resolved id; with randomshake set, each shake replaces
                    // soundId with a new random raw sound.
                    if (soundId != 0) {
                        if (randomshake == true) {
                            soundId = randomSoundID();
                        }

                        external = false;
                        playSample(soundId, false, vibrate_shake, external);

                    }

                    // A tagged soundName means the last tap chose a storage file, which is
                    // replayed with the tag stripped.
                    if (soundName.startsWith("[*]") && soundName != "") {
                        external = true;
                        playExternal(soundName.replace("[*]", ""), false, vibrate_shake);

                    }
                }
            }

        });
				
		// sounds.json must hold an object whose "sound" array contains objects with "title" and
		// "file" strings; a JSON error is only printed.
		try {

	    	//Load the sounds from JSON file
	    	JSONObject obj = new JSONObject(loadJSONFromAsset("sounds.json"));
	    	JSONArray sounds = obj.getJSONArray("sound");
	    	 
	    	//do some stuff with json data
	    	soundArray = new String[sounds.length()][2];
	    	 for (int i = 0; i < sounds.length(); i++){
	    	    	JSONObject row = (JSONObject) sounds.get(i);
	    	    	 soundArray[i][0] = row.getString("title");
	    	    	 soundArray[i][1] = row.getString("file");
	    	     }
	    } catch (JSONException e) {
	        e.printStackTrace();
	     }

	     //Add locals to the soundlist if exists
         if (getData().length > 0) {
             soundArray = concat(soundArray, getData());
         }

         // String.compareTo sorts by character code, so the order is case-sensitive: "Zoo" comes
         // before "apple", and "(RANDOM-CLICK)" comes before letters because '(' is below 'A'.
         Arrays.sort(soundArray, new Comparator<String[]>() {
	     
	    	@Override
	    	public int compare(final String[] element1, final String[] element2) {
	    		String title1=element1[0];
	    		String title2=element2[0];
	    		return title1.compareTo(title2);
	    	}
	    });

        // Titles are copied after the sort so that adapter order matches soundArray order before
        // any filtering.
        int size = soundArray.length;
        naam = new String[size];
        for (int i = 0; i < size; i++) {
           naam[i] = soundArray[i][0];
        }

	     //populate ListView
	    ListView listView = (ListView) getActivity().findViewById(R.id.sound_list);
	    // The adapter shows only titles; the file for a row is found again later by looking up its
	    // title.
	    adapter = new ArrayAdapter<String>(getActivity(), R.layout.sounds_list, R.id.label, naam);
        updateTabTitle();

	     listView.setAdapter(adapter);
	     // Lets the ListView itself filter by typed text, in addition to the search view
	     // listeners.
	     listView.setTextFilterEnabled(true);
	     registerForContextMenu(listView);
	     listView.setClickable(true);
	     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 
	         @Override
	 	     public void onItemClick(AdapterView<?> parent, final View view,
	 				int position, long id) {
                 // A tap while a timer runs asks that timer to stop at its next tick; the tapped
                 // sound still plays below.
                 view.setSelected(true);
                 if (timerRunning)
                 {
                     cancelTimer = true;
                 } else
                 {
                     cancelTimer = false;
                 }

                 // The item comes from the possibly filtered adapter, so its position cannot index
                 // soundArray and the title is searched instead.
                 final String soundEntry=(String) parent.getItemAtPosition(position);
	        	 // find2DIndex returns the first row containing the title in either column, so
	        	 // with duplicate titles the first sorted row wins.
	        	 Point pos = find2DIndex(soundArray, soundEntry);
                 // getIdentifier returns 0 when no raw resource has that name.
                 soundId = res.getIdentifier(soundArray[pos.x][1], "raw", context.getPackageName());

                 // Both random entries draw a raw sound now; randomSoundID also shows its title in
                 // a toast.
                 if (soundEntry.trim().equals("(RANDOM-SHAKE)") || soundEntry.trim().equals("(RANDOM-CLICK)")) {
                     soundId = randomSoundID();
                 }

                 //check if state is set to random, if true, only random when clicked, not again and again...
                 if (soundEntry.trim().equals("(RANDOM-SHAKE)")) {
                     randomshake = true;
                 } else {
                     randomshake = false;
                 }

                 // Tagged entries are played from storage, and the tagged name is kept so that
                 // shakes can replay the same file.
                 if (soundArray[pos.x][1].startsWith("[*]")) {
                     //remember tagged source file
                     soundName = soundArray[pos.x][1];
                     external = true;
                     playExternal(soundName.replace("[*]", ""), mute.isChecked(), vibrate_touch);
                 }
                 else {
                     soundName = "";
                     external  = false;
                     playSample(soundId, mute.isChecked(), vibrate_touch, external);
                 }

	         }

	     });
	    
	      // Returning false from both methods leaves any default handling of the query in place.
	      listener = new SearchView.OnQueryTextListener() {
	            @Override
	            public boolean onQueryTextChange(String newText) {
                    adapter.getFilter().filter(newText);                    
	                return false;
	            }

	            @Override
	            public boolean onQueryTextSubmit(String query) {
	                return false;
	            }
	        };
	}//end onActivityCreated

	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
	    // The search view filters the adapter and, once filtering completes, rewrites tab 0 as the
	    // tab title followed by the match count in brackets, e.g. " [12]".
	    SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView(); 
	    searchView.setQueryHint(getResources().getString(R.string.search_field));

	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	        @Override
	        public boolean onQueryTextSubmit(String newText) {
	            return false;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) {
                // The adapter is null until onActivityCreated has run, so early queries are
                // ignored.
                if (adapter != null) {
                    adapter.getFilter().filter(newText, new Filter.FilterListener() {
                        public void onFilterComplete(int count) {
                            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.sliding_tabs);
                                  tabLayout.getTabAt(0).setText(getString(R.string.tabsound) + " [" + count + "]");
                        }
                    });
                }
	            // Returning true marks the text change as handled.
	            return true;
	        }
	    });
	}

	//Random
	public int randomSoundID() {
		// Draws random rows until one names an existing raw resource, so "[*]" rows and the random
		// entries themselves are skipped; the result is also left in the soundId field.
		Random rnd = new Random();
	    soundId = 0;

	    int listPosition = rnd.nextInt(soundArray.length);
	    while (soundId == 0) {

	    	soundId = res.getIdentifier(soundArray[listPosition][1], "raw", context.getPackageName());
	    	if (soundId == 0) { listPosition = rnd.nextInt(soundArray.length);}
	    	
	    }

        // The chosen title is shown in a toast that the handler cancels after 1000 ms, shorter
        // than LENGTH_SHORT.
        final Toast toast = Toast.makeText(context,soundArray[listPosition][0], Toast.LENGTH_SHORT);
        toast.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              toast.cancel();
          }
        }, 1000);

		return soundId;		
	}

    /**
     * Sets tab 0 of the activity's tab bar to the tab title plus the current adapter count.
     */
    public void updateTabTitle() {
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.sliding_tabs);
        tabLayout.getTabAt(0).setText(getString(R.string.tabsound) + " [" + adapter.getCount() + "]");
    }

	//Play audiofile
	private void playExternal(String file, boolean mute, boolean vibration) {
        // Storage entries are resolved relative to the MyFiles folder under the external storage
        // root.
        String filename = (Environment.getExternalStorageDirectory()+"/BeldaLia/MyFiles/"+file);
        File wavFile = new File(filename);

        if ( wavFile.exists()) {
            try {
                FileInputStream inputStream;
                if (mp == null) {
                    mp = new MediaPlayer();
                }

                // A playing player is stopped and then reset to the idle state, which
                // setDataSource requires.
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();

                inputStream = new FileInputStream(wavFile);
                // The player is given the file descriptor, and the stream is closed once
                // setDataSource returns; prepare then loads the file synchronously.
                mp.setDataSource(inputStream.getFD());
                inputStream.close();
                mp.prepare();

                // When muted the sound is prepared but not started, and vibration is skipped too;
                // otherwise the device vibrates for 100 ms if asked and able.
                if (!mute) {
                    mp.start(); // play the audio
                    if (mVibrator.hasVibrator() && vibration == true) {
                        mVibrator.vibrate(100);
                    }
                }

            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            }
         } else {
            // A missing file only produces a toast; the list entry stays.
            Toast.makeText(context, "File not found!\nPlease delete this item and import again!", Toast.LENGTH_LONG).show();
         }
    }

	private void playSample( int file,boolean mute,boolean vibration,boolean external) {

        // Raw resources live inside the package file, so a descriptor with a start offset and
        // length is needed to address one.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(file);

        try
        {
            if (mp==null) {
                // On first use the player is created from the resource, then reset and given the
                // same data source as on later calls.
                mp = MediaPlayer.create(context, file);
            }
            if (mp.isPlaying()){
                mp.stop();
            }
            mp.reset();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getDeclaredLength());
            mp.prepare();

            if (!mute)
            {
                mp.start(); // play the audio
                if (mVibrator.hasVibrator() && vibration==true) {
                    mVibrator.vibrate(100);
                }

            }
            afd.close();
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        }
    }

	/**
	 * Asks for confirmation. On yes, the sound is copied into the app folder under a fixed
	 * ringtone name; if system settings may be written, the copy is also registered in MediaStore
	 * and set as the default ringtone.
	 */
	private void setRingtone(final int soundid,final String rawfilename){
		
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.Ringtone_Title))
		.setMessage(getString(R.string.Ringtone_Message))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    String path = Environment.getExternalStorageDirectory() + "/BeldaLia";
		    	// Below API 23 the manifest grants writing system settings. From API 23 on,
		    	// hasPermission is true only when system settings may be written; otherwise only
		    	// the file copy runs and MediaStore is left untouched.
		    	Boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		        try {

		        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
						hasPermission = verifySettingsPermissions(getActivity());
						verifyStoragePermissions(getActivity());
					}
					File folder = new File(path);


					if(folder.mkdirs() || folder.isDirectory() )
					{

						if (rawfilename.startsWith("[*]") )
						{
							// The extension is taken from the last dot onward, so "[*]song.ogg"
							// gives ".ogg".
							String extension = rawfilename.substring(rawfilename.lastIndexOf("."));
							CopyFromSDCard(rawfilename.replace("[*]", ""), "BeldaLiaRingTone." + extension);
						} else {
							CopyRAWtoSDCard(soundid, path + File.separator +  "BeldaLiaRingTone.mp3");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (hasPermission) {
					String extension = "mp3";
					if (rawfilename.startsWith("[*]") ) {
						extension = rawfilename.substring(rawfilename.lastIndexOf("."));
					}
					File towrite = new File(path + File.separator + "BeldaLiaRingTone." + extension);

				    ContentValues values = new ContentValues();
				    values.put(MediaStore.MediaColumns.DATA, towrite.getAbsolutePath());
				    values.put(MediaStore.MediaColumns.TITLE, "BeldaLiaRingTone");
				    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				    values.put(MediaStore.Audio.Media.ARTIST, "BeldaLia");
				    values.put(MediaStore.MediaColumns.SIZE, towrite.length());
				    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				    values.put(MediaStore.Audio.Media.IS_ALARM, false);
				    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				    //Insert it into the database
				    Uri uri = MediaStore.Audio.Media.getContentUriForPath(towrite.getAbsolutePath());
				    // An earlier MediaStore row for the same path is deleted first, so repeated
				    // use does not add duplicate rows for the fixed file name.
				    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + towrite.getAbsolutePath() + "\"", null);

				    Uri newUri = getActivity().getContentResolver().insert(uri, values);
				    // Setting the default ringtone writes a system setting, which is why this
				    // block depends on hasPermission.
				    RingtoneManager.setActualDefaultRingtoneUri(getActivity().getBaseContext(), RingtoneManager.TYPE_RINGTONE, newUri);		    		
				} //has permission
		    	}
		 })
		.setNegativeButton(android.R.string.no, null).show();
		
		//request rights for writing to external storage if needed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			
			 // This second dialog is shown right after the first one whenever storage write
			 // permission is missing, so that permission can be granted before trying again.
			 if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
		        new AlertDialog.Builder(getActivity())
		        .setTitle("Permission needed")
		        .setMessage("In order to set the sound as a ringtone we need permission to write to the media drive\n\n"
		        		+ "Please accept these permissions in the next screens for this to work.\n(and try again)")
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            @RequiresApi(api = Build.VERSION_CODES.M)
		            public void onClick(DialogInterface dialog, int which) { 

		    			verifyStoragePermissions(getActivity());
		    			verifySettingsPermissions(getActivity());
		            }
		         })
		        .setNegativeButton(android.R.string.no, null).show();
			}
		}
	}
	
	/**
	 * Same flow as setRingtone, but it writes a fixed notification file name, flags it only as a
	 * notification, and sets the default notification sound. A toast is shown when settings may
	 * not be written, and the follow-up dialog is shown when settings write access, rather than
	 * storage, is missing.
	 */
	private void setNotificationTone(final int soundid,final String rawfilename){
		
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.Notification_Title))
		.setMessage(getString(R.string.Notification_Message))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) { 
		    String path = Environment.getExternalStorageDirectory() + "/BeldaLia";
		    	Boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		        try {
		        	
		        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
						hasPermission = verifySettingsPermissions(getActivity());
						verifyStoragePermissions(getActivity());
					}
					File folder = new File(path);

		        	if(folder.mkdirs() || folder.isDirectory() )
		        	{
                        if (rawfilename.startsWith("[*]") )
                        {
                            String extension = rawfilename.substring(rawfilename.lastIndexOf("."));
                            CopyFromSDCard(rawfilename.replace("[*]", ""), "BeldaLiaNotification." + extension);
                        } else {
                            CopyRAWtoSDCard(soundid, path + File.separator + "BeldaLiaNotification.mp3");
                        }
		        	}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (hasPermission) {

                    String extension = "mp3";
                    if (rawfilename.startsWith("[*]") ) {
                        extension = rawfilename.substring(rawfilename.lastIndexOf("."));
                    }

					File towrite = new File(path + File.separator + "BeldaLiaNotification." + extension);
					
				    ContentValues values = new ContentValues();
				    values.put(MediaStore.MediaColumns.DATA, towrite.getAbsolutePath());
				    values.put(MediaStore.MediaColumns.TITLE, "BeldaLiaNotification");
				    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				    values.put(MediaStore.Audio.Media.ARTIST, "BeldaLia");
				    values.put(MediaStore.MediaColumns.SIZE, towrite.length());
				    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				    values.put(MediaStore.Audio.Media.IS_ALARM, false);
				    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				    
				    //Insert it into the database
				    Uri uri = MediaStore.Audio.Media.getContentUriForPath(towrite.getAbsolutePath());
				    getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + towrite.getAbsolutePath() + "\"", null);

				    Uri newUri = getActivity().getContentResolver().insert(uri, values);
				    RingtoneManager.setActualDefaultRingtoneUri(getActivity().getBaseContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);

				} else {
					Toast.makeText(context, "In order for setting sound as notification sound, please enable permission to write settings to your device",Toast.LENGTH_LONG).show();
				}
		    	}
		 })
		.setNegativeButton(android.R.string.no, null).show();
		
		//request rights for writing to settings needed!
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(!Settings.System.canWrite(getActivity()))
				{
			        new AlertDialog.Builder(getActivity())
			        .setTitle("Permission needed")
			        .setMessage("In order to set the sound as a notification we need permission to write to the system settings\n\n"
			        		+ "Please accept these permissions in the next screens for this to work.\n(and try again)")
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            @RequiresApi(api = Build.VERSION_CODES.M)
			            public void onClick(DialogInterface dialog, int which) { 

			    			verifyStoragePermissions(getActivity());
			    			verifySettingsPermissions(getActivity());
			            }
			         })
			         .setNegativeButton(android.R.string.no, null).show();
				}
		}	
	}

	/**
	 * Returns true when system settings may be written; otherwise it opens the settings screen for
	 * this package and returns false, so the caller has to be used again after the user grants
	 * access.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean verifySettingsPermissions(FragmentActivity activity) {
		// Check if we may write the system settings
		Boolean canWrite = Settings.System.canWrite(activity);

		if (!canWrite) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
			startActivity(intent);
			return false;
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

		// The position refers to the filtered adapter, so the title is read from the adapter and
		// not from naam.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int listPosition = info.position; 
	    
        String subString = adapter.getItem(listPosition);  
        
	    menu.setHeaderTitle("Selected: " + subString);
	    
	    menu.add(0, CMD_TIMER, 0, getString(R.string.CMD_TIMER));
	    menu.add(0, CMD_FAVADD, 0, getString(R.string.CMD_FAVADD));
	    menu.add(0, CMD_RING, 0, getString(R.string.CMD_RING));
	    menu.add(0, CMD_NOTIF, 0, getString(R.string.CMD_NOTIF));
	    menu.add(0, CMD_SHARE, 0, getString(R.string.CMD_SHARE));
        menu.add(0, CMD_SEND_QUEUE, 0, getString(R.string.CMD_SEND_QUEUE));

	    // The delete item is offered only for titles that contain "[local]".
	    if (subString.contains("[local]")) {
            menu.add(0, CMD_DELLOCAL, 0, getString(R.string.CMD_DELLOCAL));
        }

        menu.add(0, CMD_CANCEL, 0, getString(R.string.CMD_CANCEL));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
 	   // Only the visible tab acts on the item; false is returned for every item, so the selection
 	   // is not reported as consumed.
 	   if (getUserVisibleHint())
	   {
	   
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  int listPosition = info.position; 
		  
		  // The second label in the row shows the countdown and the cancel hint while a timer
		  // runs.
		  final TextView listText2 = (TextView) info.targetView.findViewById(R.id.label2);      
	      final String subString = adapter.getItem(listPosition);  
	     	
          //its the sound id from raw file       
	      final Point pos = find2DIndex(soundArray, subString);
          // soundName and soundIdTimer are replaced for every menu item, and the final copies
          // below fix their values for the timer callbacks.
          soundName = soundArray[pos.x][1];
          soundIdTimer = res.getIdentifier(soundArray[pos.x][1], "raw", context.getPackageName());
	      final int soundIdTimerInt = soundIdTimer;
	      final String soundNameTimer = soundName;

	        switch (item.getItemId()) {

	           case CMD_TIMER:
	  	      try {
	        	  
	        	  AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	      	     	   alert.setTitle(R.string.CMD_TIMER);
	                   alert.setMessage(R.string.DEF_TIMER);
	
	                   //add Inputbox to select different time in seconds
	                   final EditText input = new EditText(getActivity());
	                   input.setInputType(InputType.TYPE_CLASS_NUMBER); 
	                   input.setRawInputType(Configuration.KEYBOARD_12KEY);
	                   alert.setView(input);
	                   alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int whichButton) {
	                   	
		                   	final String valueStr =input.getEditableText().toString();
		                   	// An empty box gives 60 seconds; for example, "90" gives a timer of
		                   	// 90000 ms with a tick every 1000 ms.
		                   	final Integer intervalInput = Integer.parseInt(input.getEditableText().length()==0 ? "60":  valueStr);
		                       
		                    //remember current state and set mute if needed for timer...
		                    final boolean muteState = mute.isChecked();
		                    if (mute_touch_timer == true) {
		                        mute.setChecked(true);
		                    }

		                    Toast.makeText(context, "Timer (" + intervalInput + " sec) : " + subString, Toast.LENGTH_SHORT).show();
		                	try {
		                		WaitTimer = new CountDownTimer(intervalInput * 1000, 1000) {

	                				@Override
	                				public void onTick(long millisUntilFinished) {
                                        timerRunning=true;
	                					// A cancel request takes effect at the next tick, up to
	                					// one second later; it clears the label, restores mute if
	                					// needed and stops the timer without playing.
	                					if (cancelTimer) {
	                						listText2.setText("");
	                						listText2.setVisibility(TextView.GONE);
	                						cancelTimer = false;
                                            timerRunning=false;
                                            //revert mute if needed
                                            if (mute_touch_timer == true) {
                                                mute.setChecked(muteState);
                                            }
	                						Toast.makeText(context, "Timer \"" + subString + "\" Cancelled!", Toast.LENGTH_SHORT).show();
	                						this.cancel();
	                					} else {
	                						listText2.setVisibility(TextView.VISIBLE);
	                						listText2.setText("Timer Set: " + millisUntilFinished / 1000 + " seconds (click to cancel)");
	                					}
	                				}

	                				public void onFinish() {
                                        // Timers are always played unmuted; the random entries
                                        // draw a fresh raw sound when the timer ends, not when it
                                        // was set.
                                        if (soundIdTimerInt != 0 && cancelTimer == false) {
                                            if ( ! (subString.trim().equals("(RANDOM-SHAKE)") || (subString.trim().equals("(RANDOM-CLICK)")))) {
                                                playSample(soundIdTimerInt, false, vibrate_timer, external);
                                            } else {
                                                playSample(randomSoundID(),  false, vibrate_timer, external);
                                            }
                                        }
                                        // External entries have no raw id and are played from
                                        // storage through the tagged name kept when the timer was set.
                                        if (soundNameTimer.startsWith("[*]")) {
                                            if (cancelTimer == false) {
                                                external = true;
                                                playExternal(soundNameTimer.replace("[*]", ""), false, vibrate_timer);
                                            }
                                        }

                                        // Both flags are cleared after the timer ends, so a cancel
                                        // request made after the last tick does not affect the
                                        // next timer.
                                        cancelTimer = false;
	                					timerRunning = false;
	                					listText2.setText("");
	                					listText2.setVisibility(TextView.GONE);
	             						//revert mute if needed
	            						if (mute_touch_timer == true) {
	            							mute.setChecked(muteState);
	            						}
	                				}
		                		};

                                WaitTimer.start();

		                	} catch (Exception e) {
		                        Log.e(TAG, "Timer exception : " + e.getMessage(), e);
		                    }
	                       }
	                       
	                  });

	                  alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int which) {
	                           dialog.cancel();                      
	                       }
	                  });

	                  AlertDialog alertDialog = alert.create();
	                  // Opens the soft keyboard with the dialog so the number can be typed right
	                  // away.
	                  alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	                  alertDialog.show();
	                  
	              } catch (Exception ex) {
                      Log.e(TAG, "AlertDialog exception : " + ex.getMessage(), ex);
                  }
	             break;
	           case CMD_CANCEL:
	        	// Cancel only sets the flag; the running timer sees it in onTick.
	        	if (timerRunning)
	         	{
	        		cancelTimer = true;
	         	}
                break;
	
               case CMD_SHARE:

                   String path = Environment.getExternalStorageDirectory()+"/BeldaLia";

                   try {

                       // Sharing needs storage write permission, because the sound is first copied
                       // into the app folder and then shared from there.
                       if (ContextCompat.checkSelfPermission(getActivity(),
                               Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
                       {
                           File folder = new File(path);
                           String extension = "mp3";

                           if ( folder.mkdirs() || folder.isDirectory() )
                           {
                               // A tagged entry keeps its own extension; a raw sound is always
                               // written as an mp3 file name.
                               if (soundName.startsWith("[*]")) {
                                   extension = soundName.substring(soundName.lastIndexOf("."));
                                   CopyFromSDCard(soundName.replace("[*]", ""), "BeldaLia." + extension);

                               } else {
                                   CopyRAWtoSDCard(soundIdTimerInt, path + File.separator + "BeldaLia.mp3");
                               }

                               Intent share = new Intent();
                               share.setAction(Intent.ACTION_SEND);
                               share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path + File.separator + "BeldaLia." + extension));
                               share.setType("audio/*");
                               startActivity(Intent.createChooser(share,"Share Sound File"));
                           }

                       }
                       else if (ContextCompat.checkSelfPermission(getActivity(),
                               Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                           // Without permission the user is told why, and OK starts the permission
                           // request on API 23 and up.
                           new AlertDialog.Builder(getActivity())
                                   .setIcon(android.R.drawable.ic_dialog_alert)
                                   .setTitle("Share permissions")
                                   .setMessage("In order to share sounds, this app needs write permissions.\n\nPlease accept these permissions in the next screens for this to work.\n(and try again)")
                                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                       public void onClick(DialogInterface dialog, int which) {
                                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                               verifyStoragePermissions(getActivity());
                                           }
                                       }
                                   })
                                   .show();
                       }
                   } catch (IOException e) {
                       e.printStackTrace();
                   }

                   break;
               case CMD_FAVADD:
                   try {
                       // Each database action opens a new helper, closes it afterwards and then
                       // tells the host through sendData; any exception is only printed.
                       dbManager = new SoundDatabaseHelper(context);
                       dbManager.open();
                       if (subString.startsWith("[*]") ) {
                           // The third argument is true only when the title itself starts with
                           // "[*]".
                           dbManager.insert(subString, soundArray[pos.x][1], true, true);
                       }
                       else {
                           dbManager.insert(subString, soundArray[pos.x][1], false, true);
                       }

                       dbManager.close();
                       cm.sendData();

                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   break;
               case CMD_RING:
                   setRingtone(soundIdTimer, soundName);
                   break;
               case CMD_NOTIF:
                   setNotificationTone(soundIdTimer, soundName);
                   break;
               case CMD_DELLOCAL:
                    try {
                        dbManager = new SoundDatabaseHelper(context);
                        dbManager.open();
                        // Local entries are deleted by title.
                        dbManager.deleteLocal(subString);
                        dbManager.close();
                        cm.sendData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CMD_SEND_QUEUE:
                    try {
                        dbManager = new SoundDatabaseHelper(context);
                        dbManager.open();
                        if (subString.startsWith("[*]") ) {
                            // Queue entries are added with 0 and an empty string as their last two
                            // values.
                            dbManager.insertqueue(subString, soundArray[pos.x][1], true, 0, "");
                        }
                        else {
                            dbManager.insertqueue(subString, soundArray[pos.x][1], false, 0, "");
                        }
                        dbManager.close();
                        cm.sendData();
                        Toast.makeText(context, subString + " added to soundqueue", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

               }
           }
		
       return false;
     }
	
	/**
	 * Scans rows in order and both columns of each row, returning the first match as Point(row,
	 * column); a null key or array, or no match, gives null, and null rows are skipped.
	 */
	private Point find2DIndex(Object[][] array2D, Object key)
	{
	    if (key == null || array2D == null) {
	        return null;
	    }

	    for (int index1=0; index1<array2D.length; index1++) {

	        if (array2D[index1] == null) {
	            continue;
	        }

	        for (int index2=0; index2<array2D[index1].length; index2++) {

	            if (key.equals(array2D[index1][index2])) {
	                return new Point(index1,index2);
	            }
	        }
	    }
	
	    return null;
	}
	
	/**
	 * Reads the whole asset into a buffer sized by available() in a single read and decodes it as
	 * UTF-8; an IOException is printed and null is returned.
	 */
	public String loadJSONFromAsset(String which) {
	    String json = null;
	    try {
	 
	        InputStream is = getActivity().getAssets().open(which);
	        
	        int size = is.available();
	 
	        byte[] buffer = new byte[size];
	 
	        is.read(buffer);
	 
	        is.close();
	 
	        json = new String(buffer, "UTF-8");
	 
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    
	    return json;
	 
	}
	
	/**
	 * Opens the database, reads every local row into a {title, file} array sized by the cursor
	 * count, and closes the database again. A row whose "external" column is above 0 gets its file
	 * prefixed with "[*]", which routes it to storage playback.
	 */
	public String[][] getData() {

        dbManager.open();

        int rows = 0; // RowCount
        int row = 0;

		Cursor cursor = dbManager.fetchLocal();
	    rows = cursor.getCount();

	    String localSounds[][] = new String[rows][2];
	     
	    if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {

                    localSounds[row][0] = cursor.getString(cursor.getColumnIndex("title"));

                    if (cursor.getInt(cursor.getColumnIndex("external")) > 0) {
                        localSounds[row][1] = "[*]" + cursor.getString(cursor.getColumnIndex("file"));
                    } else {
                        localSounds[row][1] = cursor.getString(cursor.getColumnIndex("file"));
                    }

                    row++;
	    		} while (cursor.moveToNext());
			}
			cursor.close();
		}

		dbManager.close();

		return localSounds;
	}
	
	/**
	 * Returns a new array with A's rows followed by B's; the row arrays themselves are shared, not
	 * copied.
	 */
	private String[][] concat(String[][] A, String[][] B) {
		   int aLen = A.length;
		   int bLen = B.length;
		   String[][] C= new String[aLen+bLen][2];
		   System.arraycopy(A, 0, C, 0, aLen);
		   System.arraycopy(B, 0, C, aLen, bLen);
		   return C;
		}

    /**
     * Requests both storage permissions when write access is missing; the answer arrives later
     * through the activity's permission callback, not through this method.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

	/**
	 * Streams the raw resource to the given path in 1 KB chunks, overwriting any existing file;
	 * both streams are closed in the finally block and exceptions reach the caller.
	 */
	private void CopyRAWtoSDCard(int id, String path) throws IOException {
            InputStream in = getResources().openRawResource(id);
            FileOutputStream out = new FileOutputStream(path);
            byte[] buff = new byte[1024];
            int read = 0;

            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
    }
	
	/**
	 * Copies from BeldaLia/MyFiles into the BeldaLia folder itself. Failures are logged here
	 * and not passed on to the caller.
	 */
	private void CopyFromSDCard(String file, String fileName) throws IOException {
        String path = Environment.getExternalStorageDirectory()+"/BeldaLia/MyFiles/"+file;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(new File(path));
            // The destination is written directly in the app folder and overwritten if it exists.
            outStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory()+"/BeldaLia/"+fileName));

            byte[] buffer = new byte[1024];
            int length;
            /*copy data to sdcard*/
            while ((length = inStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isOnline() {
        return true;
    }

    public void getPrefs() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // The force is stored as a string; Float.valueOf accepts a trailing F, so the default
        // "2.0F" gives 2.0, while a non-numeric value throws NumberFormatException.
        forceShake = Float.valueOf(prefs.getString("shake_force", "2.0F"));

        // This preference can only check the mute box, never uncheck it.
        if (prefs.getBoolean("mute_touch", false)) {
        	mute.setChecked(true);
        }
        
        //reload some settings again for Timer...
        if (prefs.getBoolean("mute_touch_timer", false)) {
        	mute_touch_timer=true;  
        } else {
        	mute_touch_timer=false;
        }
        
        if (prefs.getBoolean("vibrate_touch", false)) {
        	vibrate_touch=true;
        } else {
        	vibrate_touch=false;
        }
        
        if (prefs.getBoolean("vibrate_shake", false)) {
        	vibrate_shake=true;
        } else {
        	vibrate_shake=false;
        }
        
        if (prefs.getBoolean("vibrate_timer", false)) {
        	vibrate_timer=true;
        } else {
        	vibrate_timer=false;
        }
    }

    @Override
    public void onResume() {
    	// Preferences are read again so that changes made in settings apply after returning, and
    	// the shake force is reapplied before the listener is registered.
    	getPrefs();
    	
        mShakeDetector.setShakeForce(forceShake);
        
        super.onResume();
        // SENSOR_DELAY_UI sets the accelerometer sampling rate used for shake detection.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        // stop listening for shakes while the screen is paused; onResume registers again
        try {
            mSensorManager.unregisterListener(mShakeDetector);
        } catch (Exception e) {
            Log.e(TAG, "onPause: " + e.getMessage(), e);
        }
        super.onPause();
    }
    
    @Override
    public void onDestroyView() {
        // The listener is also removed when the view is destroyed, and a failure there is only
        // logged.
        try {
            mSensorManager.unregisterListener(mShakeDetector);
        } catch (Exception e) {
            Log.e(TAG, "onDestroyView: " + e.getMessage(), e);
        }

        super.onDestroyView();
  	    
    }

}
