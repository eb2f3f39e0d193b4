/*
 * Home-screen widget provider that shows a stored title over a fixed image and plays a sound when
 * either is tapped. updateAppWidget reads the title and sound name kept by
 * BeldaLiaWidgetConfigureActivity. It binds both views to a broadcast aimed back at this class,
 * and onReceive catches that broadcast and plays the named raw resource. Removing a widget clears
 * its stored title.
 */
package net.beldalia.test;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

public class BeldaLiaWidget extends AppWidgetProvider {

	/**
	 * Set on each tap intent and compared in onReceive to tell a tap from the system's widget
	 * broadcasts.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	private static final String PREFS_NAME = "net.beldalia.test.BeldaLiaWidget";
	private static final String PREF_PREFIX_KEY = "appwidget_";

	/**
	 * Static so the configure activity can redraw one widget right after saving. loadSoundPref
	 * never returns null, so sound.toString() below always has a value.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sound_shake_widget);
		views.setImageViewResource(R.id.imageView01, R.drawable.soundshakewidget);

		String widgetText = BeldaLiaWidgetConfigureActivity.loadTitlePref(context, appWidgetId);
		CharSequence sound = BeldaLiaWidgetConfigureActivity.loadSoundPref(context, appWidgetId);
		views.setTextViewText(R.id.appwidget_text, widgetText);

		Intent intent = new Intent(context, BeldaLiaWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("sound", sound.toString());
		intent.setAction(ACTION_WIDGET_RECEIVER);
		// The widget id is the request code, so each widget gets its own PendingIntent. Extras
		// take no part in matching, so with one shared code every widget would play whichever
		// sound was bound last. FLAG_UPDATE_CURRENT swaps in the new extras when the same widget
		// is redrawn.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.imageView01, pendingIntent);
			views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
		    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			BeldaLiaWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {}

	@Override
	public void onDisabled(Context context) {}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns before super.onReceive, so the base class does not call onDeleted a second time.
		// A missing id reads as INVALID_APPWIDGET_ID, and then nothing is removed.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		return;
		}
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)){
			String wresource = "badumpats";
			Bundle wb = intent.getExtras();
			System.out.println("extras " + wb);
			if(wb != null){wresource = wb.getString("sound");
			if (wresource == null) {
				wresource = "badumpats";}
			} else{
				Toast.makeText(context, "Somthing went wrong!", Toast.LENGTH_SHORT).show();
		}
			Integer wbSoundId = context.getResources().getIdentifier(wresource, "raw", context.getPackageName());
			// getIdentifier gives 0 when no raw resource has the saved name, so the badumpats
			// sound is played instead.
			if ( wbSoundId == 0) {
				wbSoundId = context.getResources().getIdentifier("badumpats", "raw", context.getPackageName());
			}
			final MediaPlayer wbsound = MediaPlayer.create(context, wbSoundId);
			// Each tap makes its own player and keeps no reference to it; releasing it on
			// completion frees it.
			wbsound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer finished) { finished.release(); }
			});
			wbsound.start();
		}
		// Other actions, such as update broadcasts, still reach the base class, which dispatches
		// them to onUpdate.
		super.onReceive(context, intent);
	}

	private static String makePrefKey(int appWidgetId, String resource) {
		return PREF_PREFIX_KEY + appWidgetId + resource;
	}
}
