/*
 * Keeps a PlayerService's foreground media notification in step with its media session. The
 * constructor prepares one broadcast PendingIntent per button, the channel and a controller for
 * the session token. start() snapshots metadata and state, registers the controller callback,
 * posts the notification as foreground id 263 and registers this object for the button broadcasts.
 * The callback then rebuilds and reposts it on each change, onReceive turns buttons into transport
 * or service calls, and stop() undoes start(). start() and onReceive use the controller, so a
 * session token must exist before they run.
 */
package media.notification;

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
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.image.ImageSizing;
import app.media.PlaybackQueue;
import app.streaming.DeviceUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MediaNotificationManager extends BroadcastReceiver {
  /**
   * Each button PendingIntent is a broadcast limited to this package and reaches onReceive only
   * after start() has registered the receiver.
   */
  public final PendingIntent shutdownIntent;
  
  public final PendingIntent syncIntent;
  
  public final NotificationManagerCompat notificationManager;
  
  public final PendingIntent pauseIntent;
  
  public final PendingIntent playIntent;
  
  public final PendingIntent prevIntent;
  
  public final PendingIntent nextIntent;
  
  public final PlayerService service;
  
  /**
   * Replaced by updateSession whenever the session token changes; transportControls comes from the
   * same controller.
   */
  public MediaControllerCompat mediaController;
  
  public MediaControllerCompat.TransportControls transportControls;
  
  /**
   * Latest state and metadata from the controller or its callback; createNotification returns null
   * until both are set.
   */
  public PlaybackStateCompat playbackState;
  
  public MediaMetadataCompat metadata;
  
  public MediaSessionCompat.Token sessionToken;
  
  /**
   * True only between a successful startForeground in start() and stop(). Reposts are gated on it
   * so that a stopped notification is not brought back.
   */
  public boolean started = false;
  
  public MediaNotificationManager(PlayerService service) {
    this.service = service;
    // Runs while started is false, so the callback is not registered yet. controllerCallback is
    // already assigned here because field initializers run before the constructor body.
    updateSession();
    createChannel(service);
    this.notificationManager = NotificationManagerCompat.from(service);
    String pkg = service.getPackageName();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // All six share request code 100 but differ in action, so they stay distinct PendingIntents.
      // FLAG_CANCEL_CURRENT replaces any earlier one with the same action, and FLAG_IMMUTABLE
      // exists only from API 23, hence the version split.
      this.pauseIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.pause")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
      this.playIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.play")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
      this.prevIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.prev")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
      this.nextIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.next")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
      this.shutdownIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.shutdown")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
      this.syncIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.syncplayback")).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    } else {
      this.pauseIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.pause")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
      this.playIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.play")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
      this.prevIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.prev")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
      this.nextIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.next")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
      this.shutdownIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.shutdown")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
      this.syncIntent = PendingIntent.getBroadcast(service, 100, (new Intent("com.example.android.soundseeder.syncplayback")).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
    } 
    // Removes any notification the app still has posted before this manager starts.
    this.notificationManager.cancelAll();
  }
  
  /**
   * Does nothing unless started. started is cleared before cancelling, so a pending artwork
   * callback cannot repost the notification afterwards.
   */
  public void stop() {
    if (this.started) {
      this.mediaController.unregisterCallback(this.controllerCallback);
      this.started = false;
      try {
        this.notificationManager.cancel(263);
        // unregisterReceiver throws IllegalArgumentException when this receiver is not registered;
        // that is ignored so stopForeground still runs.
        this.service.unregisterReceiver(this);
      } catch (IllegalArgumentException illegalArgumentException) {}
      // stopForeground(true) also removes the foreground notification.
      this.service.stopForeground(true);
    } 
  }
  
  /**
   * While started with a known state, sets the chronometer and the ongoing flag; otherwise it only
   * drops foreground state. During start() the notification is built before started is set, so
   * that first build takes the stopForeground path.
   */
  public final void applyPlaybackState(NotificationCompat.Builder builder) {
    if (this.playbackState != null && this.started) {
      if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING && this.playbackState.getPosition() >= 0L) {
        // Setting when to now minus the position makes the chronometer show elapsed playback; for
        // example, a position of 30000 ms shows 0:30 and keeps counting.
        builder
          .setWhen(System.currentTimeMillis() - this.playbackState.getPosition())
          .setShowWhen(true)
          .setUsesChronometer(true);
      } else {
        builder
          .setWhen(0L)
          .setShowWhen(false)
          .setUsesChronometer(false);
      } 
      // Only a playing notification is ongoing; in any other state the user can dismiss it.
      builder.setOngoing((this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING));
      return;
    } 
    this.service.stopForeground(true);
  }
  
  /**
   * Loads the artwork at artUri twice with Picasso: a 240-pixel display icon after 50 ms and an
   * 800-pixel large icon after 100 ms, each only scaled down, never up. Null or blank URIs are
   * ignored, and load failures are dropped without notice.
   */
  public final synchronized void loadArtwork(String artUri, NotificationCompat.Builder builder) {
    if (artUri == null)
      return; 
    if (artUri.trim().length() == 0)
      return; 
    // Posting to the main looper lets the Picasso loads start on the main thread, whatever thread
    // called this method.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The large bitmap goes into the same builder that createNotification used, and the
            // notification is then reposted from that builder.
            Picasso.get()
              .load(artUri)
              .resize(800, 800)
              .centerInside()
              .onlyScaleDown()
              .into(new Target() {
                  @Override
                  public void onBitmapLoaded(Bitmap resource, Picasso.LoadedFrom from) {
                    builder.setLargeIcon(resource);
                    PlaybackQueue queue = PlaybackQueue.getInstance(MediaNotificationManager.this.service);
                    Song song = queue.getCurrentSong();
                    // Stores the bitmap on the song only if the current song still points at this
                    // URI, so artwork that arrives after a track change is not attached to the
                    // next track. updateMetadata(true) then publishes it.
                    if (artUri.equals(
                        song.buildMetadata(queue.computeCurrentPosition()).getString("android.media.metadata.DISPLAY_ICON_URI"))) {
                      song.setAlbumArt(resource);
                      queue.updateMetadata(true);
                    } 
                    try {
                      // While started, reposts the foreground id, replacing the fallback icon;
                      // failures are reported, not thrown.
                      if (MediaNotificationManager.this.started)
                        MediaNotificationManager.this.notificationManager.notify(263, builder.build());
                    } catch (Exception e) {
                      FirebaseCrashlytics.getInstance().recordException(e);
                    } 
                  }
                  
                  @Override
                  public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                  
                  @Override
                  public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });
          }
        }, 100L);
    handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            Picasso.get()
              .load(artUri)
              .resize(240, 240)
              .centerInside()
              .onlyScaleDown()
              .into(new Target() {
                  @Override
                  public void onBitmapLoaded(Bitmap resource, Picasso.LoadedFrom from) {
                    PlaybackQueue queue = PlaybackQueue.getInstance(MediaNotificationManager.this.service);
                    Song song = queue.getCurrentSong();
                    // Same current-song check as for the large icon, but here the bitmap becomes
                    // the song's display icon and no notification is reposted.
                    if (artUri.equals(
                        song.buildMetadata(queue.computeCurrentPosition()).getString("android.media.metadata.DISPLAY_ICON_URI"))) {
                      song.setDisplayIcon(resource);
                      queue.updateMetadata(true);
                    } 
                  }
                  
                  @Override
                  public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                  
                  @Override
                  public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });
          }
        }, 50L);
  }
  
  /**
   * Does nothing while already started. Missing metadata or state is replaced with a title-only
   * placeholder and a stopped state, so createNotification has both values and can build.
   */
  public void start() {
    if (!this.started) {
      this.metadata = this.mediaController.getMetadata();
      if (this.metadata == null)
        this.metadata = (new MediaMetadataCompat.Builder())
          .putText("android.media.metadata.TITLE", "SoundSeeder")
          .build(); 
      this.playbackState = this.mediaController.getPlaybackState();
      if (this.playbackState == null)
        this.playbackState = (new PlaybackStateCompat.Builder())
          .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 0.0F)
          .build(); 
      // Registered before the first build so later changes reach the callback; the main-looper
      // handler delivers callbacks on the main thread.
      this.mediaController.registerCallback(this.controllerCallback, new Handler(Looper.getMainLooper()));
      Notification notification = createNotification();
      // If building fails, neither the receiver nor foreground state is set up and started stays
      // false, so a later start() runs through again.
      if (notification != null) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.android.soundseeder.next");
        filter.addAction("com.example.android.soundseeder.pause");
        filter.addAction("com.example.android.soundseeder.play");
        filter.addAction("com.example.android.soundseeder.prev");
        filter.addAction("com.example.android.soundseeder.shutdown");
        filter.addAction("com.example.android.soundseeder.syncplayback");
        // Only this app's own PendingIntents send these, so the receiver is not exported.
        ContextCompat.registerReceiver(this.service, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // media playback and microphone foreground service types
          this.service.startForeground(263, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
          this.service.startForeground(263, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
          this.service.startForeground(263, notification);
        } 
        this.started = true;
      } 
    } 
  }
  
  /**
   * Swaps the controller when the token changes, either from null to a token or from a token to a
   * different token or to null. The old controller's callback is removed first so it stops driving
   * the notification. A new controller gets the callback only while started, since start()
   * registers it otherwise.
   */
  public final void updateSession() {
    MediaSessionCompat.Token newToken = this.service.getSessionToken();
    if ((this.sessionToken == null && newToken != null) || (this.sessionToken != null && !this
      .sessionToken.equals(newToken))) {
      if (this.mediaController != null)
        this.mediaController.unregisterCallback(this.controllerCallback); 
      this.sessionToken = newToken;
      if (newToken != null) {
        this.mediaController = new MediaControllerCompat(this.service, newToken);
        this.transportControls = this.mediaController.getTransportControls();
        if (this.started)
          this.mediaController.registerCallback(this.controllerCallback); 
      } 
    } 
  }
  
  /**
   * Shows pause while playing and play otherwise, each wired to its matching broadcast. It reads
   * playbackState, which createNotification has already checked is non-null.
   */
  public final void addPlayPauseAction(NotificationCompat.Builder builder) {
    String label;
    PendingIntent intent;
    int icon;
    if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
      label = this.service.getString(R.string.exo_controls_pause_description);
      icon = R.drawable.exo_notification_pause;
      intent = this.pauseIntent;
    } else {
      label = this.service.getString(R.string.exo_controls_pause_description);
      icon = R.drawable.exo_notification_play;
      intent = this.playIntent;
    } 
    builder.addAction(new NotificationCompat.Action(icon, label, intent));
  }
  
  /**
   * Dispatches the button broadcasts. Shutdown is forwarded to PlayerService as a start command
   * carrying the same action, and sync calls syncSpeakers on the service directly.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    switch (action) {
      case "com.example.android.soundseeder.syncplayback":
        this.service.syncSpeakers();
        break;
      case "com.example.android.soundseeder.shutdown":
        Intent shutdown = new Intent(context, PlayerService.class);
        shutdown.setAction("com.example.android.soundseeder.shutdown");
        this.service.startService(shutdown);
        break;
      case "com.example.android.soundseeder.prev":
        // transportControls comes from the controller set by updateSession.
        this.transportControls.skipToPrevious();
        break;
      case "com.example.android.soundseeder.next":
        this.transportControls.skipToNext();
        break;
      case "com.example.android.soundseeder.pause":
        this.transportControls.pause();
        break;
      case "com.example.android.soundseeder.play":
        this.transportControls.play();
        break;
      default:
        Log.w("MediaNotificationManager", "Unknown intent ignored. Action=" + action);
        break;
    } 
  }
  
  /**
   * A destroyed session triggers updateSession. State or metadata changes are stored, and the
   * notification is rebuilt and reposted under id 263; posting errors are recorded to Crashlytics
   * and logged instead of thrown.
   */
  public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
      @Override
      public void onSessionDestroyed() {
        super.onSessionDestroyed();
        MediaNotificationManager.this.updateSession();
      }
      
      @Override
      public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // Stored even when stopped so the value stays current, but the notification is reposted
        // only while started.
        MediaNotificationManager.this.playbackState = state;
        if (!MediaNotificationManager.this.started)
          return; 
        Notification notification = MediaNotificationManager.this.createNotification();
        if (notification == null)
          return; 
        try {
          MediaNotificationManager.this.notificationManager.notify(263, notification);
        } catch (Exception exception) {
          FirebaseCrashlytics.getInstance().recordException(exception);
          Log.w("MediaNotificationManager", exception);
        }
      }
      
      @Override
      public void onMetadataChanged(MediaMetadataCompat m) {
        MediaNotificationManager.this.metadata = m;
        Notification notification = MediaNotificationManager.this.createNotification();
        if (notification != null)
          try {
            MediaNotificationManager.this.notificationManager.notify(263, notification);
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w("MediaNotificationManager", e);
          }  
      }
    };
  
  /**
   * Builds the whole notification from metadata and playbackState. It returns null when either is
   * missing or any step throws, so callers must check for null. Synchronized with loadArtwork,
   * which receives this builder and may rebuild from it later.
   */
  public final synchronized Notification createNotification() {
    if (this.metadata == null || this.playbackState == null)
      return null; 
    try {
      // The channel id matches the one createChannel registers on API 26 and above.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service, "SoundSeeder01");
      builder.setOnlyAlertOnce(true);
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      builder.setCategory("transport");
      Intent intent = new Intent(this.service, PlayerMainActivity.class);
      // Tapping reopens the main activity, reusing an instance already on top instead of stacking
      // a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(this.service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      builder.setOngoing(true);
      builder.setSilent(true);
      // Actions are added in this order: sync, optional previous, play/pause, optional next, stop.
      // The compact view refers to them by these indexes, and sync is always index 0.
      builder.addAction(R.drawable.exo_controls_fastforward, this.service.getString(R.string.app_sync), this.syncIntent);
      // Positions of the play/pause, next and close actions for the compact view
      int compactPlay;
      int compactNext;
      int compactClose;
      // With previous present: sync 0, previous 1, play/pause 2. compactPlay stays 2, compactNext
      // becomes 3, and compactClose becomes 3, or 4 once next is added.
      if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
        builder.addAction(R.drawable.exo_notification_skip_previous, this.service.getString(R.string.exo_controls_previous_description), this.prevIntent);
        compactPlay = 2;
        compactNext = 2;
        compactClose = 2;
      } else {
        compactPlay = 1;
        compactNext = 1;
        compactClose = 1;
      } 
      addPlayPauseAction(builder);
      compactNext++;
      compactClose++;
      boolean hasSkip;
      // Without previous but with next: sync 0, play/pause 1, next 2, stop 3, so the compact view
      // is [0, 1, 2]. Without either, it is also [0, 1, 2], with 2 being stop.
      if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
        builder.addAction(R.drawable.exo_notification_skip_next, this.service.getString(R.string.exo_controls_next_description), this.nextIntent);
        compactClose++;
        hasSkip = true;
      } else {
        hasSkip = false;
      } 
      builder.addAction(R.drawable.exo_ic_stop, this.service.getString(R.string.app_sync_shutdown), this.shutdownIntent);
      MediaDescriptionCompat description = this.metadata.getDescription();
      String artUri = null;
      if (description.getIconUri() != null)
        artUri = description.getIconUri().toString(); 
      Bitmap largeBitmap = description.getIconBitmap();
      // Without a bitmap, the default album image is decoded in two passes: first bounds only,
      // then subsampled by ImageSizing.calculateInSampleSize toward the large-icon height so it is
      // not decoded at full size.
      if (largeBitmap == null) {
        Resources res = this.service.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, R.drawable.exo_ic_default_album_image, options);
        int largeIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        options.inSampleSize = ImageSizing.calculateInSampleSize(options, largeIconHeight, largeIconHeight);
        options.inJustDecodeBounds = false;
        largeBitmap = BitmapFactory.decodeResource(res, R.drawable.exo_ic_default_album_image, options);
      } else {
        // the description already carries a bitmap, so no artwork is loaded
        artUri = null;
      } 
      // The media style, with its compact actions and session link, is skipped when this
      // DeviceUtils check returns true.
      if (!DeviceUtils.isHuaweiLegacy())
        builder.setStyle((new androidx.media.app.NotificationCompat.MediaStyle())
            .setShowActionsInCompactView(new int[] { 0, compactPlay, hasSkip ? compactNext : compactClose })
            .setMediaSession(this.sessionToken)
            .setShowCancelButton(false)); 
      builder.setContentTitle(description.getTitle())
        .setContentText(description.getSubtitle())
        .setSubText(description.getDescription());
      builder.setSmallIcon(R.drawable.ic_stat_sound_seeder)
        .setLargeIcon(largeBitmap);
      // Applied last before build, so the ongoing flag and chronometer set here override the
      // setOngoing(true) above.
      applyPlaybackState(builder);
      // Artwork is fetched only when the description has a URI but no bitmap. The notification is
      // returned now with the fallback image and is updated when the large icon arrives.
      if (artUri != null)
        loadArtwork(artUri, builder); 
      return builder.build();
    } catch (Exception e) {
      Log.e("MediaNotificationManager", "create notification failed", e);
      return null;
    } 
  }
  
  /**
   * Channels exist only from API 26. Creating a channel whose id already exists leaves it in
   * place, so this can run on every construction.
   */
  public final void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return; 
    NotificationChannel channel = new NotificationChannel("SoundSeeder01", "SoundSeeder", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null)
      manager.createNotificationChannel(channel); 
  }
}
