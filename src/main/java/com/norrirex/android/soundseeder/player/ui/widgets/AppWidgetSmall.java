/*
 * Builds and pushes the small home-screen player widget, showing the current song's title, artist,
 * artwork and play/pause state, with buttons wired to the player service and activities. When the
 * system asks for an update, onUpdate draws only the controls and then broadcasts a command so a
 * running receiver can supply full details. PlayerService-side callers use update or updateWidget,
 * which read the service's current song and play state and share the last-artwork cache kept in
 * this object's fields. Every path ends in pushUpdate, which sends the finished RemoteViews to
 * specific widget ids or to all instances.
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
import android.view.View;
import android.widget.RemoteViews;

import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import app.playback.TransportCommand;

@SuppressLint("NewApi")
public class AppWidgetSmall extends AppWidgetProvider {
    private static AppWidgetSmall instance;

    /**
     * Lazily creates one shared object under the class lock; the artwork cache lives in that
     * object, so it only persists across calls made through it.
     */
    public static synchronized AppWidgetSmall getInstance() {
        if (instance == null) {
            instance = new AppWidgetSmall();
        }
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Draws the controls first so the widget is usable even if no receiver answers the
        // broadcast below.
        refreshViews(context, appWidgetIds);
        Intent intent = new Intent("com.norrirex.android.soundseeder.musicservicecommand");
        intent.putExtra("command", "app_widget_small_update");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Only receivers registered at runtime get this broadcast, so nothing is delivered unless
        // some running code has registered for the action.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        context.sendBroadcast(intent);
    }

    private void refreshViews(Context context, int[] widgetIds) {
        RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_small);

        bindControls(context, appWidgetViews, false);

        pushUpdate(context, widgetIds, appWidgetViews);
    }

    /**
     * Hash of the URI of the last song whose artwork was stored; 0 before any song is seen.
     */
    int lastTrackHash = 0;

    /**
     * Artwork reused when a later update passes no bitmap for the same track.
     */
    private Bitmap lastBitmap;

    private void pushUpdate(Context context, int[] appWidgetIds,
            RemoteViews views) {

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        // A null id array means no caller-specified widgets, so every placed instance of this
        // provider class is updated.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context,
                    this.getClass()), views);
        }
    }

    public boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, this.getClass()));
        // True when at least one instance of this widget is placed, letting update skip building
        // views nobody shows.
        return (appWidgetIds.length > 0);
    }

    public void update(PlayerService context, Bitmap bitmap) {
        if (hasInstances(context)) {
            updateWidget(context, null, bitmap);
        }
    }

    public void updateWidget(PlayerService service, int[] widgetIds,Bitmap bitmap) {
        RemoteViews appWidgetViews = new RemoteViews(service.getPackageName(),
                R.layout.app_widget_small);

        // The service must have a current song here, since its title, artist and URI are read
        // without a check.
        Song song = service.getCurrentSong();

        // Set the titles and artwork
        appWidgetViews.setTextViewText(R.id.app_widget_small_line_one, song.title);
        appWidgetViews
                .setTextViewText(R.id.app_widget_small_line_two, song.artist);

        appWidgetViews.setViewVisibility(R.id.app_widget_small_text_separator,
                View.VISIBLE);

        // Only replace the artwork when a bitmap is given or the track changed
        if (bitmap != null || lastTrackHash != song.getUri().hashCode()) {
            lastTrackHash = song.getUri().hashCode();
            lastBitmap = bitmap;
        }
        appWidgetViews.setImageViewBitmap(R.id.app_widget_small_image, lastBitmap);

        // Only the Play state counts as playing; any other state shows the play icon.
        final boolean isPlaying = service.getPlayState().equals(TransportCommand.Play);
        if (isPlaying) {
            appWidgetViews.setImageViewResource(R.id.app_widget_small_play,
                    R.drawable.ic_media_pause);
        } else {
            appWidgetViews.setImageViewResource(R.id.app_widget_small_play,
                    R.drawable.ic_media_play);
        }

        bindControls(service, appWidgetViews, isPlaying);

        pushUpdate(service, widgetIds, appWidgetViews);
    }

    private void bindControls(Context context, RemoteViews appWidgetViews, boolean isPlaying) {
        final ComponentName serviceName = new ComponentName(context,
                PlayerService.class);

        // Link actions buttons to intents
        final PendingIntent pi = PendingIntent
                .getActivity(
                        context,
                        0,
                        new Intent(context, PlayerMainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE);
        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_info_container, pi);
        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_image, pi);

        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_speakers,
                PendingIntent
                        .getActivity(
                                context,
                                0,
                                new Intent().setClassName(context, "com.norrirex.android.soundseeder.player.ui.SoundSeederDevicesActivity").putExtra("type", "speakers"),
                                PendingIntent.FLAG_IMMUTABLE));

        Intent prev = new Intent("com.norrirex.android.soundseeder.previous");
        prev.setComponent(serviceName);
        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_previous,
                PendingIntent.getService(context, 0, prev, PendingIntent.FLAG_IMMUTABLE));

        final Intent toggle = new Intent("com.norrirex.android.soundseeder.togglepause");
        toggle.setComponent(serviceName);
        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_play,
                PendingIntent.getService(context, 0, toggle, PendingIntent.FLAG_IMMUTABLE));

        final Intent next = new Intent("com.norrirex.android.soundseeder.next");
        next.setComponent(serviceName);
        appWidgetViews.setOnClickPendingIntent(R.id.app_widget_small_next,
                PendingIntent.getService(context, 0, next, PendingIntent.FLAG_IMMUTABLE));
    }

}
