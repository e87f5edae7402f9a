package com.norrirex.android.soundseeder.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import app.media.PlaybackQueue;
import app.media.RemoteVolume;
import app.media.SessionCallback;
import app.net.PlaybackService;
import app.playback.AudioFocusMode;
import app.playback.ChannelMode;
import app.playback.InstallSource;
import app.playback.TransportCommand;
import app.session.PlaybackStateFactory;
import app.streaming.DeviceUtils;

import media.notification.MediaNotificationManager;

import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.norrirex.android.soundseeder.player.ui.widgets.AppWidgetLarge;
import com.norrirex.android.soundseeder.player.ui.widgets.AppWidgetSmall;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.regex.Matcher;

import player.state.AudioOutput;
import player.state.RepeatMode;
import player.state.SongPosition;
import player.state.ToggleState;
import s4.Device;

/**
 * The player. Plays the queue on this device (MediaExtractor and MediaCodec into an AudioTrack on
 * a playback thread), owns the queue, the media session, the local output and the foreground
 * notification, and keeps the settings the rest of the app reads through PlayerServiceProxy.
 */
public class PlayerService extends Service {
    private static final String TAG = "PlayerService";

    public static int appVersionCode;
    public static InstallSource deviceType = InstallSource.None;

    public final LocalBinder binder = new LocalBinder();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Purchases the store reported; Boolean.TRUE stands for the full upgrade. */
    public final HashSet pendingFlags = new HashSet();
    public final ArrayMap<Long, Device> speakerMap = new ArrayMap<Long, Device>();
    public MediaSessionCompat mediaSession;
    public RemoteVolume localDevice;
    public MediaNotificationManager notificationManager;
    public AudioOutput sourceMode = AudioOutput.music;
    public TransportCommand playState = TransportCommand.Stop;
    public Song currentSong;
    public PlaybackThread playbackThread;
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener;
    public String uuid;
    public int throttleRate;
    public long globalCounter;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.MulticastLock multicastLock;
    public AudioFocusMode volumeMode = AudioFocusMode.Full;
    public ChannelMode speakerMode = ChannelMode.Stereo;

    public final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shutdown();
        }
    };

    /** The widgets ask for the now-playing state when they are placed or resized. */
    public final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] ids = intent.getIntArrayExtra("appWidgetIds");
            if (currentSong == null) {
                return;
            }
            if ("app_widget_large_update".equals(intent.getStringExtra("command"))) {
                AppWidgetLarge.getInstance().updateViews(PlayerService.this, ids, null);
            } else if ("app_widget_small_update".equals(intent.getStringExtra("command"))) {
                AppWidgetSmall.getInstance().updateWidget(PlayerService.this, ids, null);
            }
        }
    };

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        deviceType = DeviceUtils.getInstallSource(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same identity form as the speaker app: "S" and a number, kept across restarts.
        uuid = prefs.getString("SoundSeederUUID", null);
        if (uuid == null) {
            uuid = "S" + new Random().nextInt(9999999);
            prefs.edit().putString("SoundSeederUUID", uuid).apply();
        }
        try {
            throttleRate = Integer.parseInt(prefs.getString("upnp_max_download_rate", "0"));
        } catch (NumberFormatException ignored) {
        }
        acquireWakeLock(prefs.getBoolean("keepalive", false));

        mediaSession = new MediaSessionCompat(this, "SoundSeeder");
        mediaSession.setCallback(new SessionCallback(this));
        mediaSession.setActive(true);
        notificationManager = new MediaNotificationManager(this);
        EventBus.getDefault().registerSticky(this);
        localDevice = new RemoteVolume(this);
        PlaybackQueue.getInstance(this);
        updatePlayState(TransportCommand.Stop);
        ContextCompat.registerReceiver(this, shutdownReceiver,
                new IntentFilter("com.norrirex.android.soundseeder.shutdown"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, widgetReceiver,
                new IntentFilter("com.norrirex.android.soundseeder.musicservicecommand"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started in the foreground (startForegroundService): the notification comes first.
        notificationManager.start();
        String action = intent != null ? intent.getAction() : null;
        if ("com.example.android.soundseeder.shutdown".equals(action)) {
            shutdown();
        } else if ("com.norrirex.android.soundseeder.previous".equals(action)) {
            skipPrevious();
        } else if ("com.norrirex.android.soundseeder.togglepause".equals(action)) {
            togglePlayback();
        } else if ("com.norrirex.android.soundseeder.next".equals(action)) {
            advanceTrack(true);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopEngine();
        if (PlaybackService.instance != null) {
            PlaybackService.instance.release();
        }
        notificationManager.stop();
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(widgetReceiver);
        EventBus.getDefault().unregister(this);
        PlaybackQueue.getInstance(this).release();
        mediaSession.release();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /** Stops playback and the service, as the notification's close button asks. */
    public void shutdown() {
        stopAndDisable();
        notificationManager.stop();
        stopForeground(true);
        stopSelf();
    }

    /** The speaker engine runs, with a multicast lock held, while the output is the speaker. */
    public void onEvent(AudioOutput output) {
        AudioOutput previous = sourceMode;
        sourceMode = output;
        if (output == AudioOutput.speaker && previous != AudioOutput.speaker) {
            multicastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("multicastLock.soundSeederSpeaker");
            multicastLock.acquire();
            PlaybackService.getInstance(this).startAll();
        } else if (output != AudioOutput.speaker && previous == AudioOutput.speaker) {
            PlaybackService.getInstance(this).stopAll();
            multicastLock.release();
        }
    }

    // ---- identity and settings ----

    public String getUuid() {
        return uuid;
    }

    public String getDeviceName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String name = prefs.getString("DevName", null);
        if (name == null) {
            name = Build.MODEL;
            prefs.edit().putString("DevName", name).apply();
        }
        return name;
    }

    public void setDeviceName(String name) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("DevName", name).apply();
    }

    public String getLocalIpAddress() {
        return DeviceUtils.getLocalIpAddress((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    public AudioOutput getSourceMode() {
        return sourceMode;
    }

    public AudioOutput getAudioOutput() {
        return sourceMode;
    }

    public int getMaxDownloadRate() {
        return throttleRate;
    }

    public void setThrottleRate(int rate) {
        throttleRate = rate;
    }

    /** Any held lock is released first; keep-alive holds a screen-dim lock instead of a partial one. */
    public void acquireWakeLock(Boolean keepScreen) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        int lockType = keepScreen ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK;
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(lockType, "soundseeder:player");
        wakeLock.acquire();
    }

    public HashSet getPendingFlags() {
        return pendingFlags;
    }

    public long getGlobalCounter() {
        return globalCounter;
    }

    public void advanceGlobalCounter(long amount) {
        globalCounter += amount;
    }

    public String getPlaybackErrorText() {
        return getString(R.string.playback_error_free_limit);
    }

    public void showPlaybackError() {
        showToast(getPlaybackErrorText(), Toast.LENGTH_LONG);
    }

    /** The file PlaybackQueue.exportPlaylist wrote for this playlist name, or null while there is none. */
    public String getLocalSongPath(String name) {
        String file = name.replace('/', '_').replace('\\', '_');
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SoundSeeder");
        File pls = new File(dir, file.toLowerCase().endsWith(".pls") ? file : file + ".pls");
        return pls.exists() ? pls.getAbsolutePath() : null;
    }

    public void showToast(final String message, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerService.this, message, duration).show();
            }
        });
    }

    /** The string's first "$" is replaced by the argument. */
    public void showFormattedToast(int resId, String arg) {
        showToast(getString(resId).replaceFirst("\\$", Matcher.quoteReplacement(String.valueOf(arg))), Toast.LENGTH_SHORT);
    }

    // ---- session, queue and outputs ----

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    public TransportCommand getPlayState2() {
        return playState;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public Collection getPlaylist() {
        return PlaybackQueue.getInstance(this).getSongs();
    }

    public ArrayMap<Long, Device> getSpeakerMap() {
        return speakerMap;
    }

    /** The welcome dialog after the intro points to the speakers: shown while none is known. */
    public boolean shouldShowDialog() {
        return speakerMap.isEmpty();
    }

    public int countConnectedSpeakers() {
        int count = 0;
        for (Device device : speakerMap.values()) {
            if (device.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /** Speakers are re-synced by their connections; with none connected there is nothing to do. */
    public void syncSpeakers() {
    }

    public RemoteVolume getNotificationHelper() {
        return localDevice;
    }

    /** A speaker or the local output dropped: with no output left, playback pauses. */
    public void handleDisconnect() {
        if (localDevice != null && localDevice.isMuted() && countConnectedSpeakers() == 0) {
            pausePlayback();
        }
    }

    public void applyVolumeMode(AudioFocusMode mode, boolean apply) {
        volumeMode = mode;
        PlaybackThread thread = playbackThread;
        if (apply && thread != null) {
            thread.applyVolume();
        }
    }

    public void setSpeakerMode(ChannelMode mode) {
        speakerMode = mode;
        applyVolumeMode(volumeMode, true);
    }

    public ChannelMode getSpeakerMode() {
        return speakerMode;
    }

    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        positionListener = listener;
        PlaybackThread thread = playbackThread;
        if (thread != null) {
            thread.applyPositionListener();
        }
    }

    public void clearPlaybackListener() {
        setPositionListener(null);
    }

    public void refreshNowPlaying(boolean updateState) {
        PlaybackQueue.getInstance(this).updateMetadata(false);
        if (updateState) {
            mediaSession.setPlaybackState(PlaybackStateFactory.create(this, playState, sourceMode));
        }
    }

    public void toggleShuffle() {
        EventBus.getDefault().postSticky(PlaybackQueue.getInstance(this).shuffleMode == ToggleState.on ? ToggleState.off : ToggleState.on);
    }

    /** off, all, one, off. */
    public void cycleRepeatMode() {
        RepeatMode mode = PlaybackQueue.getInstance(this).repeatMode;
        EventBus.getDefault().postSticky(mode == RepeatMode.off ? RepeatMode.all : mode == RepeatMode.all ? RepeatMode.one : RepeatMode.off);
    }

    // ---- transport ----

    public void togglePlayback() {
        PlaybackThread thread = playbackThread;
        if (thread != null && playState == TransportCommand.Play) {
            pausePlayback();
        } else if (thread != null && playState == TransportCommand.Pause) {
            thread.setPaused(false);
            updatePlayState(TransportCommand.Play);
        } else {
            startSong(PlaybackQueue.getInstance(this).getCurrentSong());
        }
    }

    public void pausePlayback() {
        PlaybackThread thread = playbackThread;
        if (thread != null && playState == TransportCommand.Play) {
            thread.setPaused(true);
            updatePlayState(TransportCommand.Pause);
        }
    }

    public void stopAndDisable() {
        stopEngine();
        updatePlayState(TransportCommand.Stop);
    }

    public void resetService() {
        stopAndDisable();
    }

    public void advanceTrack(boolean ignoreRepeat) {
        PlaybackQueue queue = PlaybackQueue.getInstance(this);
        queue.skipTrack(ignoreRepeat);
        startSong(queue.getCurrentSong());
    }

    public void skipPrevious() {
        PlaybackQueue queue = PlaybackQueue.getInstance(this);
        queue.previous();
        startSong(queue.getCurrentSong());
    }

    /** index is a song index in the queue. */
    public void skipToIndex(int index) {
        PlaybackQueue queue = PlaybackQueue.getInstance(this);
        queue.selectIndex(index);
        startSong(queue.getCurrentSong());
    }

    /** position in microseconds, as MediaExtractor takes it. */
    public void seekTo(long position) {
        PlaybackThread thread = playbackThread;
        if (thread != null) {
            thread.seekUs = position;
        }
    }

    /** Milliseconds played of the current song. */
    public long getPlaybackPosition() {
        PlaybackThread thread = playbackThread;
        return thread != null ? thread.getPosition() : 0;
    }

    public final void updatePlayState(TransportCommand command) {
        playState = command;
        mediaSession.setPlaybackState(PlaybackStateFactory.create(this, command, sourceMode));
        EventBus.getDefault().postSticky(command);
        if (currentSong != null) {
            AppWidgetLarge.getInstance().notifyChange(this, null);
            AppWidgetSmall.getInstance().update(this, null);
        }
    }

    public final void startSong(Song song) {
        stopEngine();
        currentSong = song;
        if (song == null) {
            updatePlayState(TransportCommand.Stop);
            return;
        }
        PlaybackQueue queue = PlaybackQueue.getInstance(this);
        EventBus.getDefault().postSticky(new SongPosition(song, queue.computeCurrentPosition()));
        queue.saveState();
        playbackThread = new PlaybackThread(song instanceof StreamedSong ? (StreamedSong) song : new StreamedSong(song));
        playbackThread.start();
        updatePlayState(TransportCommand.Play);
    }

    public final void stopEngine() {
        PlaybackThread thread = playbackThread;
        playbackThread = null;
        if (thread != null) {
            thread.finish();
        }
    }

    /** Runs on the main thread when a playback thread ends on its own. */
    public final void onPlaybackEnded(PlaybackThread thread, boolean completed) {
        if (thread != playbackThread) {
            return;
        }
        playbackThread = null;
        if (completed && sourceMode == AudioOutput.music && PlaybackQueue.getInstance(this).getNextIndex() != -1) {
            advanceTrack(false);
        } else {
            updatePlayState(TransportCommand.Stop);
        }
    }

    /**
     * Decodes one song into an AudioTrack until it ends or is stopped.
     */
    public class PlaybackThread extends Thread {
        public final StreamedSong song;
        public volatile boolean stopped = false;
        public volatile boolean paused = false;
        public volatile long seekUs = -1;
        public volatile AudioTrack track;
        public volatile int sampleRate;
        public long basePositionMs;
        public long baseHead;

        public PlaybackThread(StreamedSong song) {
            super("PlaybackThread");
            this.song = song;
        }

        public long getPosition() {
            AudioTrack t = track;
            if (t == null || sampleRate == 0) {
                return basePositionMs;
            }
            return basePositionMs + (t.getPlaybackHeadPosition() - baseHead) * 1000L / sampleRate;
        }

        public synchronized void setPaused(boolean pause) {
            paused = pause;
            AudioTrack t = track;
            if (t != null) {
                if (pause) t.pause(); else t.play();
            }
            notifyAll();
        }

        public synchronized void finish() {
            stopped = true;
            AudioTrack t = track;
            if (t != null) {
                t.pause();
            }
            notifyAll();
        }

        public void applyVolume() {
            AudioTrack t = track;
            if (t == null) {
                return;
            }
            float volume = volumeMode == AudioFocusMode.Mute ? 0f : volumeMode == AudioFocusMode.Duck ? 0.2f : 1f;
            t.setStereoVolume(speakerMode == ChannelMode.Right ? 0f : volume, speakerMode == ChannelMode.Left ? 0f : volume);
        }

        public void applyPositionListener() {
            AudioTrack t = track;
            if (t != null) {
                t.setPlaybackPositionUpdateListener(positionListener, handler);
                t.setPositionNotificationPeriod(positionListener != null ? sampleRate : 0);
            }
        }

        /** A new track is made only when the rate or the channel count changes. */
        public void openTrack(MediaFormat format) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            AudioTrack old = track;
            if (old != null && rate == sampleRate && old.getChannelCount() == channels) {
                return;
            }
            long position = getPosition();
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int min = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 4096) * 2, AudioTrack.MODE_STREAM);
            synchronized (this) {
                if (old != null) {
                    old.release();
                }
                basePositionMs = position;
                baseHead = 0;
                sampleRate = rate;
                track = t;
                applyVolume();
                applyPositionListener();
                if (!paused) {
                    t.play();
                }
            }
        }

        @Override
        public void run() {
            MediaCodec codec = null;
            boolean completed = false;
            try {
                song.openExtractor(PlayerService.this);
                MediaExtractor extractor = song.getExtractor();
                if (!song.isExtracting()) {
                    throw new IOException("cannot open " + song.getUri());
                }
                MediaFormat format = null;
                for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        format = extractor.getTrackFormat(i);
                        song.setTrackIndex(i);
                        extractor.selectTrack(i);
                    }
                }
                if (format == null) {
                    throw new IOException("no audio track in " + song.getUri());
                }
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                openTrack(format);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                byte[] chunk = new byte[0];
                boolean inputDone = false;
                while (!stopped) {
                    synchronized (this) {
                        while (paused && !stopped) {
                            wait();
                        }
                    }
                    long seek = seekUs;
                    if (seek >= 0) {
                        seekUs = -1;
                        extractor.seekTo(seek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        codec.flush();
                        AudioTrack t = track;
                        t.pause();
                        t.flush();
                        t.play();
                        basePositionMs = seek / 1000;
                        baseHead = t.getPlaybackHeadPosition();
                        inputDone = false;
                    }
                    if (!inputDone) {
                        int in = codec.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            if (size < 0) {
                                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10000);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        openTrack(codec.getOutputFormat());
                    } else if (out >= 0) {
                        if (info.size > 0) {
                            if (chunk.length < info.size) {
                                chunk = new byte[info.size];
                            }
                            ByteBuffer buffer = codec.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.get(chunk, 0, info.size);
                            track.write(chunk, 0, info.size);
                        }
                        codec.releaseOutputBuffer(out, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            completed = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "playback failed: " + song.getUri(), e);
            } finally {
                if (codec != null) {
                    codec.release();
                }
                AudioTrack t = track;
                track = null;
                if (t != null) {
                    if (completed) {
                        t.stop();
                    }
                    t.release();
                }
                song.releaseExtractor();
            }
            if (!stopped) {
                final boolean done = completed;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackEnded(PlaybackThread.this, done);
                    }
                });
            }
        }
    }
}
