/*
 * Drives a large home-screen widget that shows the current song's title and artist, its cover art,
 * two speaker counts, and previous, play/pause and next buttons. The system calls onUpdate, which
 * pushes a bare layout whose taps already reach PlayerService, then broadcasts a refresh command
 * with the widget ids to receivers registered inside the app. The player side calls notifyChange
 * on the getInstance singleton. That checks that at least one widget is placed, then has
 * updateViews fill in song, cover, counts and play state before pushUpdate sends the views to
 * every instance. The cover cache fields persist between these calls only on the object they were
 * set on.
 */
package com.norrirex.android.soundseeder.player.ui.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.norrirex.android.soundseeder.R;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import app.playback.TransportCommand;

import app.media.PlaybackQueue;

@SuppressLint("NewApi")
public class AppWidgetLarge extends AppWidgetProvider {
	/**
	 * Lazily created by getInstance; objects the system creates to deliver widget broadcasts are
	 * separate and keep their own cover cache.
	 */
	public static AppWidgetLarge instance = null;
	/**
	 * Hash of the URI of the song whose cover is held in lastAlbumArt; 0 until the first update.
	 */
	public int lastSongHashCode = 0;
	public Bitmap lastAlbumArt;

	public static synchronized AppWidgetLarge getInstance() {
		if (instance == null) {
			instance = new AppWidgetLarge();
		}
		return instance;
	}

	/**
	 * Builds the click targets on the given views: both cover views open PlayerMainActivity, and
	 * each of the three buttons sends its action string as an explicit intent to PlayerService.
	 */
	public final void setControlClickIntents(Context context, RemoteViews appWidgetView, boolean playerActive) {
		ComponentName serviceName = new ComponentName(context, PlayerService.class);

		// Open player activity when album arts clicked
			Intent appIntent = new Intent(context, PlayerMainActivity.class);
	        PendingIntent pendingIntent = null;
	        final int version = Build.VERSION.SDK_INT;
	        // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags; Android 12
	        // and later reject PendingIntents that declare no mutability.
	        if (version >= Build.VERSION_CODES.M) {
		        pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
	        } else {
		        pendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
	        }

			appWidgetView.setOnClickPendingIntent(R.id.appwidget_large_cover_default, pendingIntent);
			appWidgetView.setOnClickPendingIntent(R.id.appwidget_large_cover, pendingIntent);

		// Previous track
		Intent previousIntent = new Intent("com.norrirex.android.soundseeder.previous");
		previousIntent.setComponent(serviceName);
        // All three service intents share request code 0; they stay separate PendingIntents
        // because their actions differ, and two with the same action would resolve to the same
        // one.
        PendingIntent intent;
		if (version >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getService(context, 0, previousIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getService(context, 0, previousIntent, 0);
        }
		appWidgetView.setOnClickPendingIntent(R.id.appwidget_large_button_previous, intent);

        // Play and pause 
		Intent playPauseIntent = new Intent("com.norrirex.android.soundseeder.togglepause");
		playPauseIntent.setComponent(serviceName);
        if (version >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getService(context, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getService(context, 0, playPauseIntent, 0);
        }
		appWidgetView.setOnClickPendingIntent(R.id.appwidget_large_button_play_pause, intent);

        // Skip forward
		Intent skipForwardIntent = new Intent("com.norrirex.android.soundseeder.next");
		skipForwardIntent.setComponent(serviceName);
        if (version >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getService(context, 0, skipForwardIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getService(context, 0, skipForwardIntent, 0);
        }
		appWidgetView.setOnClickPendingIntent(R.id.appwidget_large_button_next, intent);
	}


	public void updateViews(PlayerService player, int[] appWidgetIds, Bitmap albumArt) {
		RemoteViews appWidgetView = new RemoteViews(player.getPackageName(), R.layout.app_widget_large_streaming);

        Song song = PlaybackQueue.getInstance(player).getCurrentSong();
        appWidgetView.setTextViewText(R.id.appwidget_large_text_artist, song.title);
		appWidgetView.setTextViewText(R.id.appwidget_large_text_album, song.artist);
		appWidgetView.setViewVisibility(R.id.appwidget_large_counts_layout, View.VISIBLE);

        // Replace the cover only when new art arrived or the song changed
        if (albumArt != null || lastSongHashCode != song.getUri().hashCode()){
            // Example: song A arrives with bitmap X, so X is cached; a later call for A with null
            // keeps X; a call for song B with null stores B's hash and clears the cover to null.
            // The song and its URI must be non-null here.
            lastSongHashCode = song.getUri().hashCode();
            lastAlbumArt = albumArt;
        }
        appWidgetView.setImageViewBitmap(R.id.appwidget_large_cover, lastAlbumArt);

		// The devices count is the size of the speaker map; the stations count is whatever
		// countConnectedSpeakers returns.
		appWidgetView.setTextViewText(R.id.appwidget_large_text_count_devices, String.valueOf(player.getSpeakerMap().size()));
        appWidgetView.setTextViewText(R.id.appwidget_large_text_count_stations, String.valueOf(player.countConnectedSpeakers()));

		// getPlayState must be non-null; only the Play state shows the pause icon, and every other
		// state shows play.
		boolean playerActive = player.getPlayState().equals(TransportCommand.Play);
        if(playerActive){
        	appWidgetView.setImageViewResource(R.id.appwidget_large_button_play_pause, R.drawable.appwidget_pause);
        }else{
        	appWidgetView.setImageViewResource(R.id.appwidget_large_button_play_pause, R.drawable.appwidget_play);
        }

		setControlClickIntents(player, appWidgetView, playerActive);
		// appWidgetIds is null when called from notifyChange, so the update then goes to every
		// placed instance.
		pushUpdate(player, appWidgetIds, appWidgetView);
	}

	public void notifyChange(PlayerService player, Bitmap b) {
		// Skips reading the queue and building views when no widget of this class is on any home
		// screen.
		if (hasWidgetInstances(player)) {
			updateViews(player, null, b);
		}
	}

	/**
	 * Check against {@link AppWidgetManager} if there are any instances of this widget.
	 */
	public boolean hasWidgetInstances(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Ids are looked up with this object's own runtime class as the component.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
		if (appWidgetIds.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A null array means all instances of this provider; otherwise only the listed ids are
		// replaced.
		if (appWidgetIds != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		} else {
			appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The default layout goes out first so the buttons respond even if nothing answers the
		// broadcast below.
		pushDefaultUpdate(context, appWidgetIds);
		Intent i = new Intent("com.norrirex.android.soundseeder.musicservicecommand");
        i.setPackage("com.norrirex.android.soundseeder");
		i.putExtra("command", "app_widget_large_update");
		i.putExtra("appWidgetIds", appWidgetIds);
		// Only receivers registered at runtime get this, so the full refresh happens only while
		// the app has one registered; setPackage keeps the broadcast inside the app.
		i.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(i);
	}

	/**
	 * Push widget update for default player state.
	 */
	public final void pushDefaultUpdate(Context context, int[] appWidgetIds) {
		// A fresh layout with no text, cover or counts set, so the layout file's defaults are
		// shown.
		RemoteViews appWidgetView = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_streaming);
		setControlClickIntents(context, appWidgetView, false);
		pushUpdate(context, appWidgetIds, appWidgetView);
	}
}
