/*
 * Keeps a media-style notification in step with the player's MediaSession. The constructor
 * resolves the session through updateSession, creates the notification channel and builds one
 * broadcast PendingIntent per button. start() reads the current metadata and playback state,
 * registers the controller callback and this receiver, and makes the service foreground; start()
 * needs controller to be set, which only happens once the service has returned a session token.
 * After that, callback events replace the shared playbackState and metadata fields and re-post the
 * notification from buildNotification, which may schedule loadArtwork to fetch cover art and post
 * again. Button taps come back as broadcasts to onReceive, and stop() undoes start().
 */
package com.norrirex.android.soundseeder.player.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import i5.DeviceFeatures;

import k4.BitmapSampling;

import m2.CrashReporter;

import n4.PlaybackController;

import q6.Picasso;
import q6.Target;

/**
 * Keeps track of a notification and updates it automatically for a given MediaSession.
 */
public class MediaNotificationManager extends BroadcastReceiver {

	/**
	 * Used both when creating the channel and by every builder, so the two must stay equal for
	 * notifications to land in this channel.
	 */
	private static final String CHANNEL_ID = "SoundSeeder01";

	/**
	 * Each action string is used in three places: the PendingIntents in the constructor, the
	 * IntentFilter in start and the switch in onReceive. A new button needs all three.
	 */
	private static final String ACTION_PAUSE = "com.norrirex.android.soundseeder.pause";
	private static final String ACTION_PLAY = "com.norrirex.android.soundseeder.play";
	private static final String ACTION_PREV = "com.norrirex.android.soundseeder.prev";
	private static final String ACTION_NEXT = "com.norrirex.android.soundseeder.next";
	private static final String ACTION_SHUTDOWN = "com.norrirex.android.soundseeder.shutdown";
	private static final String ACTION_SYNC_PLAYBACK = "com.norrirex.android.soundseeder.syncplayback";

	@NonNull
	public final PlayerService service;

	/**
	 * Built once in the constructor and attached to the notification's buttons.
	 */
	@NonNull
	public final PendingIntent pauseIntent, playIntent, nextIntent, prevIntent, syncIntent, shutdownIntent;

	/**
	 * Replaced by updateSession whenever the session token changes; stays null until a non-null
	 * token has been seen.
	 */
	@Nullable
	public MediaControllerCompat controller;

	@Nullable
	public MediaSessionCompat.Token sessionToken;

	@Nullable
	public MediaControllerCompat.TransportControls transportControls;

	/**
	 * Throws RemoteException because updateSession may create a MediaControllerCompat.
	 */
	public MediaNotificationManager(@NonNull final PlayerService service) throws RemoteException {
		super();

		this.service = service;
		updateSession();
		createChannel(service);

		notificationManager = NotificationManagerCompat.from(service);

		String pkg = service.getPackageName();
		// All six share request code 100, but their actions differ, so each resolves to its own
		// PendingIntent. FLAG_CANCEL_CURRENT replaces any matching one left from an earlier
		// instance, and on M and later FLAG_IMMUTABLE is added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pauseIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			playIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			prevIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			nextIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			shutdownIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_SHUTDOWN).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			syncIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_SYNC_PLAYBACK).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pauseIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
			playIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
			prevIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
			nextIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
			shutdownIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_SHUTDOWN).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
			syncIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_SYNC_PLAYBACK).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// Clears notifications this app may still show from an earlier run before a new one is
		// posted.
		notificationManager.cancelAll();
	}

	/**
	 * startForeground, notify and cancel all use this ID, so each post replaces the single
	 * foreground notification instead of adding another.
	 */
	private final static int NOTIFICATION_ID = 263;

	public final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			// Re-reads the service's token so a new session gets a fresh controller; a
			// RemoteException leaves the previous controller in place.
			try {
				updateSession();
			} catch (RemoteException ignored) {
			}
		}

		@Override
		public void onPlaybackStateChanged(@NonNull final PlaybackStateCompat state) {
			playbackState = state;
			// Before start() the new state is only recorded; it is used once start() builds the
			// first notification.
			if (started) {
				final Notification notification = buildNotification();
				if (notification == null) {
					return;
				}
				// Posting failures are recorded and logged so the exception does not leave the
				// callback.
				try {
					notificationManager.notify(NOTIFICATION_ID, notification);
				} catch (Exception e) {
					CrashReporter.getInstance().recordException(e);
					Log.w("MediaNotificationManager", e);
				}
			}
		}

		@Override
		public void onMetadataChanged(final MediaMetadataCompat metadata) {
			MediaNotificationManager.this.metadata = metadata;
			final Notification notification = buildNotification();

			if (notification != null) {
				try {
					notificationManager.notify(NOTIFICATION_ID, notification);
				} catch (Exception e) {
					CrashReporter.getInstance().recordException(e);
					Log.w("MediaNotificationManager", e);
				}
			}
		}
	};

	public final NotificationManagerCompat notificationManager;

	public PlaybackStateCompat playbackState;
	public MediaMetadataCompat metadata;

	/**
	 * Set only at the end of start() once the service is foreground, and cleared in stop(). It
	 * gates re-posting on state changes, callback registration in updateSession,
	 * applyPlaybackState and the artwork re-post.
	 */
	public boolean started = false;

	/**
	 * Hold the latest Target objects for as long as this manager lives; each loadArtwork call
	 * overwrites them.
	 */
	@Nullable
	private Target largeArtworkTarget, smallArtworkTarget;

	public final void addPlayPauseAction(@NonNull final NotificationCompat.Builder builder) {
		final String label;
		final int icon;
		final PendingIntent intent;
		// Only STATE_PLAYING gets the pause button. Paused, buffering, stopped and any other state
		// get play.
		if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = service.getString(R.string.exo_controls_pause_description);
			icon = R.drawable.exo_notification_pause;
			intent = pauseIntent;
		} else {
			label = service.getString(R.string.exo_controls_pause_description);
			icon = R.drawable.exo_notification_play;
			intent = playIntent;
		}
		builder.addAction(new NotificationCompat.Action(icon, label, intent));
	}

	@Override
	public void onReceive(final Context context, @NonNull final Intent intent) {
		final String action = intent.getAction();
		switch (action) {
			case ACTION_PAUSE:
				transportControls.pause();
				break;
			case ACTION_PLAY:
				transportControls.play();
				break;
			case ACTION_NEXT:
				transportControls.skipToNext();
				break;
			case ACTION_PREV:
				transportControls.skipToPrevious();
				break;
			case ACTION_SHUTDOWN: {
				// Shutdown goes through startService with the same action, so PlayerService
				// handles it in its own command path and not inside this receiver.
				Intent intent2 = new Intent(context, PlayerService.class);
				intent2.setAction(ACTION_SHUTDOWN);
				service.startService(intent2);
				}
				break;
			case ACTION_SYNC_PLAYBACK: {
					service.syncPlayback();
				}
				break;
			default:
				Log.w("MediaNotificationManager", "Unknown intent ignored. Action=" + action);
		}
	}

	/**
	 * Posts the notification and starts tracking the session to keep it updated.
	 */
	public void start() {
		// Calling start() again while started does nothing.
		if (!started) {
			metadata = controller.getMetadata();
			if (metadata == null) {
				// A placeholder title keeps metadata non-null so buildNotification does not return
				// null when the session has no metadata yet.
				metadata = new MediaMetadataCompat.Builder().putText(MediaMetadataCompat.METADATA_KEY_TITLE, "SoundSeeder")
															.build();
			}
			playbackState = controller.getPlaybackState();
			if (playbackState == null) {
				// Defaults to stopped at position 0 with speed 0, which gives the play button and
				// no chronometer.
				playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0, 0).build();
			}
			// Callbacks run on the main looper, the same thread loadArtwork posts to.
			controller.registerCallback(callback, new Handler(Looper.getMainLooper()));
			Notification notification = buildNotification();

			// If building fails, the receiver is not registered and the service is not made
			// foreground. started stays false, so start() can be tried again.
			if (notification != null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_NEXT);
				filter.addAction(ACTION_PAUSE);
				filter.addAction(ACTION_PLAY);
				filter.addAction(ACTION_PREV);
				filter.addAction(ACTION_SHUTDOWN);
				filter.addAction(ACTION_SYNC_PLAYBACK);

				// Not exported, so only broadcasts from within the app arrive here; the
				// PendingIntents already target this package.
				ContextCompat.registerReceiver(service, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// On Q and later the foreground types passed here must be among those declared
					// for the service in the manifest, or the platform rejects the call.
					service.startForeground(NOTIFICATION_ID,
											notification,
											ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
				} else {
					service.startForeground(NOTIFICATION_ID, notification);
				}
				started = true;
			}
		}
	}

	/**
	 * Removes the notification and stops tracking the session.
	 */
	public void stop() {
		if (started) {
			controller.unregisterCallback(callback);
			started = false;
			// cancel and unregisterReceiver share one try block; unregisterReceiver throws
			// IllegalArgumentException when the receiver was never registered.
			try {
				notificationManager.cancel(NOTIFICATION_ID);
				service.unregisterReceiver(this);
			} catch (IllegalArgumentException ignored) {
				// ignore if the receiver is not registered.
			}
			// true also removes the foreground notification.
			service.stopForeground(true);
		}
	}

	public final void updateSession() throws RemoteException {
		MediaSessionCompat.Token newToken = service.getSessionToken();
		// Matches a token appearing, changing or disappearing. When the new token is null, the
		// callback is removed from the old controller, which stays in the field.
		if ((sessionToken == null && newToken != null) || (sessionToken != null && !sessionToken.equals(newToken))) {
			if (controller != null) {
				controller.unregisterCallback(callback);
			}
			sessionToken = newToken;
			if (sessionToken != null) {
				controller = new MediaControllerCompat(service, sessionToken);
				transportControls = controller.getTransportControls();
				// Registers only while started; otherwise start() registers the callback itself.
				if (started) {
					controller.registerCallback(callback);
				}
			}
		}
	}

	/**
	 * Synchronized on the same monitor as buildNotification, which calls it while holding that
	 * lock.
	 */
	public final synchronized void loadArtwork(final String url, @NonNull final NotificationCompat.Builder builder) {
		if (url == null || url.trim().length() == 0) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		// Snapshots of the references the builder was made from. They are compared by identity
		// later to see whether a newer notification has replaced this builder.
		final PlaybackStateCompat builtState = playbackState;
		final MediaMetadataCompat builtMetadata = metadata;
		// Two loads go through the main looper: the 240-pixel one after 50 ms and the 800-pixel
		// one after 100 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Picasso.get()
						   .load(url)
						   .resize(800, 800)
						   .T()
						   .z()
						   .into(largeArtworkTarget = new Target() {
							   @Override
							   public void onBitmapLoaded(final Bitmap resource, @NonNull final Picasso.LoadedFrom source) {
								   builder.setLargeIcon(resource);
								   final PlaybackController controller = PlaybackController.getInstance(service);
								   final Song current = controller.getCurrentSong();
								   // Attaches the bitmap only if the URL still matches the current
								   // song's display icon URI, so a load that finishes after a
								   // track change leaves the new song alone.
								   if (url.equals(current.toMetadata(controller.getMetadataOptions())
														.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI))) {
									   current.setLargeArtwork(resource);
									   controller.refreshMetadata(true);
								   }
								   try {
									   // Re-posts using the builder captured when loadArtwork was
									   // called, only while that builder is still current.
									   if (started && builtState == playbackState && builtMetadata == metadata) notificationManager.notify(NOTIFICATION_ID, builder.build());
								   } catch (Exception e) {
									   CrashReporter.getInstance().recordException(e);
								   }
							   }

							   @Override
							   public void onPrepareLoad(final Drawable placeholder) {

							   }

							   @Override
							   public void onBitmapFailed(final Exception exception, final Drawable errorDrawable) {

							   }
						   });
			}
		}, 100L);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Picasso.get()
						   .load(url)
						   .resize(240, 240)
						   .T()
						   .z()
						   .into(smallArtworkTarget = new Target() {
							   @Override
							   public void onBitmapLoaded(final Bitmap resource, @NonNull final Picasso.LoadedFrom source) {
								   final PlaybackController controller = PlaybackController.getInstance(service);
								   final Song current = controller.getCurrentSong();
								   if (url.equals(current.toMetadata(controller.getMetadataOptions())
														.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI))) {
									   current.setSmallArtwork(resource);
									   controller.refreshMetadata(true);
								   }
							   }

							   @Override
							   public void onPrepareLoad(final Drawable placeholder) {

							   }

							   @Override
							   public void onBitmapFailed(final Exception exception, final Drawable errorDrawable) {

							   }
						   });
			}
		}, 50L);
	}

	@Nullable
	public final synchronized Notification buildNotification() {

		// Both fields are set by start() or by the callback; a null result makes every caller skip
		// posting.
		if (metadata == null || playbackState == null) {
			return null;
		}

		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
			// Updates with the same ID after the first one make no new sound or vibration.
			builder.setOnlyAlertOnce(true);
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			builder.setCategory(Notification.CATEGORY_TRANSPORT);

			final Intent activityIntent = new Intent(service, PlayerMainActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP with SINGLE_TOP brings an existing PlayerMainActivity forward instead of
			// stacking a new one.
			final PendingIntent pendingIntent = PendingIntent.getActivity(service,
																		  0,
																		  activityIntent,
																		  PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			// This is a default only; applyPlaybackState resets ongoing from the play state while
			// started.
			builder.setOngoing(true);
			builder.setSilent(true);

			// Only add actions for skip back, play/pause, skip forward, based on what's enabled.
			boolean isSkippingPrevEnabled = (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0;
			boolean isSkippingNextEnabled = (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;

			// Added first, so sync is always at index 0. The compact-view indices below depend on
			// this order.
			builder.addAction(R.drawable.exo_controls_fastforward, service.getString(R.string.app_sync), syncIntent);

			boolean showPrev = false;
			if (isSkippingPrevEnabled) {
				builder.addAction(R.drawable.exo_notification_skip_previous, service.getString(R.string.exo_controls_previous_description), prevIntent);
				showPrev = true;
			}
			addPlayPauseAction(builder);
			if (isSkippingNextEnabled) {
				builder.addAction(R.drawable.exo_notification_skip_next, service.getString(R.string.exo_controls_next_description), nextIntent);
			}
			// Shutdown is always the last action.
			builder.addAction(R.drawable.exo_ic_stop, service.getString(R.string.app_sync_shutdown), shutdownIntent);

			final MediaDescriptionCompat description = metadata.getDescription();

			String iconUrl;
			if (description.getIconUri() != null) {
				iconUrl = description.getIconUri().toString();
			}
			else {
				iconUrl = null;
			}
			// With no bitmap in the description, a default album image is decoded at a reduced
			// size.
			Bitmap fetchArtBitmap = description.getIconBitmap();
			if (fetchArtBitmap == null) {
				final Resources res = service.getResources();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only fills outWidth and outHeight, giving the sample-size
				// calculation the image size without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(res, R.drawable.exo_ic_default_album_image, options);
				// The notification's large-icon height is the target for both dimensions.
				final int iconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
				options.inSampleSize = BitmapSampling.calculateInSampleSize(options,
																					 iconHeight,
																					 iconHeight);
				options.inJustDecodeBounds = false;
				fetchArtBitmap = BitmapFactory.decodeResource(res, R.drawable.exo_ic_default_album_image, options);
			}
			else {
				// the description already carries artwork, nothing to load
				iconUrl = null;
			}

			// Action order is sync, then prev when enabled, then play/pause, next, shutdown. With
			// prev enabled the indices are 0, 2 and 3; without it they are 0, 1 and 2. If next is
			// disabled, the last index falls on shutdown.
			if (! DeviceFeatures.shouldSkipMediaStyle()) {
				// compact view: sync, play/pause and the action right after play/pause
				builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						  .setShowActionsInCompactView(0,
													   showPrev ? 2 : 1,
													   showPrev ? 3 : 2)
						  .setMediaSession(sessionToken)
						  .setShowCancelButton(false));
			}
			builder.setContentTitle(description.getTitle())
				   .setContentText(description.getSubtitle())
				   .setSubText(description.getDescription());

			builder.setSmallIcon(R.drawable.ic_stat_sound_seeder);
			builder.setLargeIcon(fetchArtBitmap);

			// Called after the actions are added, so the chronometer and ongoing flag reflect the
			// current state.
			applyPlaybackState(builder);

			// Runs only when the description had an icon URI but no bitmap. The builder is handed
			// over so the loaded art can be set on it and re-posted.
			if (iconUrl != null) {
				loadArtwork(iconUrl, builder);
			}

			return builder.build();
		}
		catch (Exception f) {
			Log.e("MediaNotificationManager", "create notification failed", f);
			return null;
		}
	}

	public final void applyPlaybackState(@NonNull final NotificationCompat.Builder builder) {
		// Without a state, or before start() completes, the service leaves the foreground and
		// removes the notification.
		if (playbackState == null || !started) {
			service.stopForeground(true);
		} else {
			if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING && playbackState.getPosition() >= 0) {
				// Setting when to now minus the position makes the chronometer show elapsed time.
				// For example, a position of 30000 ms starts the display at 0:30. A negative
				// position skips the chronometer.
				builder.setWhen(System.currentTimeMillis() - playbackState.getPosition())
					   .setShowWhen(true)
					   .setUsesChronometer(true);
			} else {
				builder.setWhen(0)
					   .setShowWhen(false)
					   .setUsesChronometer(false);
			}

			// Make sure that the notification can be dismissed by the user when we are not playing.
			builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
		}
	}

	public final void createChannel(@NonNull final Context ctx) {
		// Notification channels exist only on O and later; older versions ignore CHANNEL_ID.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		final CharSequence name = "SoundSeeder";
		// Default importance, combined with setSilent on each builder, shows the notification
		// without sound.
		final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
		// Configure the notification channel.
		notificationChannel.setShowBadge(false);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		final NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			// Creating a channel that already exists keeps any importance the user has changed.
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

}
