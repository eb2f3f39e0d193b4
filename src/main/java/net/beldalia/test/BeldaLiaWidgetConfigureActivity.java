/*
 * Configuration screen opened for a newly placed widget. onCreate reads the sound list from the
 * sounds.json asset, sorts it by title and fills a spinner. Choosing an entry copies its title
 * into the text field and remembers its file, and the play button previews it. The add button
 * saves title and file for this widget id, redraws the widget and returns RESULT_OK. The static
 * pref helpers share one preferences file with BeldaLiaWidget, which reads back what is saved
 * here.
 */
package net.beldalia.test;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeldaLiaWidgetConfigureActivity extends Activity {

	private static final String PREFS_NAME = "net.beldalia.test.BeldaLiaWidget";
	private static final String PREF_PREFIX_KEY = "appwidget_";
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and in that case
	 * onCreate finishes at once.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	EditText mAppWidgetText;
	/**
	 * Rows of {title, file name}, sorted by title; naam holds the titles in the same order for the
	 * spinner.
	 */
	private String[][] soundArray ;
	private String[] naam;
	private ArrayAdapter<String> adapter;
	private String soundfile;
	private Resources res;

	public BeldaLiaWidgetConfigureActivity() {
		super();
	}

	/**
	 * Keys are per widget: for id 7 the title goes under appwidget_7 and the sound under sound_7.
	 * apply writes to disk in the background, but the in-memory values are visible to an immediate
	 * load.
	 */
	static void saveTitlePref(Context context, int appWidgetId, String text, String soundfile) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.putString("sound_" + appWidgetId, soundfile);
		prefs.apply();
	}

	static String loadTitlePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		if (titleValue != null) {
			return titleValue;
		} else {
			// With nothing saved, the default text from the string resource is shown.
			return context.getString(R.string.appwidget_text);
		}
	}

	static String loadSoundPref(Context context, int appWidgetId) {
		SharedPreferences sound = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String soundfileValue = sound.getString("sound_" + appWidgetId, null);
		if (soundfileValue != null) {
			return soundfileValue;
		} else {
			// Default when nothing is saved, so callers never receive null.
			return "badumpats";
		}
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Only the title key for this id is removed.
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.apply();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Marked cancelled first, so backing out or finishing early tells the host the widget was
		// not set up.
		setResult(RESULT_CANCELED);

		try {
		      JSONObject obj = new JSONObject(loadJSONFromAsset("sounds.json"));
		      JSONArray soundObj = obj.getJSONArray("sound");
				// The first two entries of the sound array are skipped, so there are two fewer
				// rows than entries: 10 entries fill rows 0 to 7 from indexes 2 to 9.
				soundArray = new String[soundObj.length()-2][2];
			    for (int index = 2; index < soundObj.length(); index++){
			      JSONObject json_data = (JSONObject) soundObj.get(index);
				    soundArray[index-2][0] = json_data.getString("title");
				    soundArray[index-2][1] = json_data.getString("file");
			    }
		      } catch (JSONException e) {
		    		e.printStackTrace();
		    }
		// String.compareTo is case-sensitive, so capitalised titles sort ahead of lower-case ones:
		// Zap comes before applause.
		Arrays.sort(soundArray, new Comparator<String[]>() {
		@Override
		public int compare(final String[] entry1, final String[] entry2) {
			final String title1 = entry1[0];
			final String title2 = entry2[0];
			return title1.compareTo(title2);
			}
		});

		int count = soundArray.length;
		naam = new String [count];
		for(int index = 0; index< count; index ++)
		{
			naam[index] = soundArray[index][0];
		}

		// Set the view layout resource to use.
		setContentView(R.layout.sound_shake_widget_configure);
		mAppWidgetText = (EditText) findViewById(R.id.appwidget_text);
		final Spinner picksounds = (Spinner) findViewById(R.id.picksounds);
		ArrayAdapter<String> spadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, naam);
		spadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		picksounds.setAdapter(spadapter);
		soundfile = "badumpats";
		picksounds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String name = (String) picksounds.getSelectedItem();
				// Finds the row by title. find2DIndex checks both columns and returns the first
				// match, so with duplicate titles the earliest row wins.
				Point position = find2DIndex(soundArray, name);
				mAppWidgetText.setText(soundArray[position.x][0]);
				soundfile = soundArray[position.x][1];
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		Button playButton = (Button) findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = (String) picksounds.getSelectedItem();
				Point position = find2DIndex(soundArray, name);
				// The file name is turned into a raw resource id. Each click builds its own
				// player, which is released once playback ends.
				res = getBaseContext().getResources();
				Integer soundres = res.getIdentifier(soundArray[position.x][1], "raw", getBaseContext().getPackageName());
				final MediaPlayer beep = MediaPlayer.create(getBaseContext(),soundres);
				beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer finished) { finished.release(); }
				});
				beep.start();
			}
		});

		findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

		// Without a widget id there is nothing to configure, so the activity closes with the
		// cancelled result.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Prefills the field with the saved title, or with the default text.
		mAppWidgetText.setText(loadTitlePref(BeldaLiaWidgetConfigureActivity.this, mAppWidgetId));
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = BeldaLiaWidgetConfigureActivity.this;
			String widgetText = mAppWidgetText.getText().toString();
			// Saved first, because updateAppWidget reads the title and sound back from the
			// preferences.
			saveTitlePref(context, mAppWidgetId, widgetText, soundfile);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The widget is redrawn here rather than waiting for an update broadcast.
			BeldaLiaWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			resultValue.putExtra("sound", soundfile);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
	 * null when the asset cannot be opened or read.
	 */
	public String loadJSONFromAsset(String resource) {
	    String json = null;
	    try {
	        InputStream is = getAssets().open(resource);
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
	 * Scans rows, then columns, and returns Point(row, column) of the first cell equal to search.
	 * Returns null when nothing matches or either argument is null.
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
}
