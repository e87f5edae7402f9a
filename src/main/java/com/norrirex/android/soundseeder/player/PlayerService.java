/*
 * Plays the queue on this device and also acts as the player that speakers on the network join. A
 * PlaybackThread decodes one song at a time into an AudioTrack. While speakers are connected, it
 * also sends each decoded chunk to them with a play-at time on the System.nanoTime clock.
 * startSong, stopEngine and onPlaybackEnded swap that thread and keep playState, the session,
 * sticky events and the widgets in step. Speakers are found by UDP hellos, connected by
 * SpeakerConnection, fed audio on 42441 and served artwork on 5353. These tasks run on
 * speakerExecutor and share speakerMap under its lock.
 */
package com.norrirex.android.soundseeder.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import app.media.AlbumArtLoader;
import app.media.SpeakerConnection;
import app.media.SessionCallback;
import app.net.PlaybackService;
import app.playback.AudioPacket;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import player.state.AudioOutput;
import player.state.RepeatMode;
import player.state.SongPosition;
import player.state.ToggleState;
import s4.Device;

import com.squareup.picasso.Picasso;

/**
 * The player. Plays the queue on this device (MediaExtractor and MediaCodec into an AudioTrack on
 * a playback thread), owns the queue, the media session, the local output and the foreground
 * notification, and keeps the settings the rest of the app reads through PlayerServiceProxy.
 */
public class PlayerService extends Service {
    private static final String TAG = "PlayerService";
    /** How much later than at once a stream to speakers starts, in ms. */
    public static final int SPEAKER_LEAD = 500;

    /**
     * Read from the package in onCreate and left at 0 if the lookup fails. ConnectionHandler sends
     * it to players.
     */
    public static int appVersionCode;
    public static InstallSource deviceType = InstallSource.None;

    public final LocalBinder binder = new LocalBinder();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Purchases the store reported; Boolean.TRUE stands for the full upgrade. */
    public final HashSet pendingFlags = new HashSet();
    /**
     * Keyed by speakerKey of the speaker's address. Lookups and puts here lock on the map itself,
     * and iteration goes through the copy that speakers() makes.
     */
    public final ArrayMap<Long, Device> speakerMap = new ArrayMap<Long, Device>();
    /** Speakers whose handshake runs now, by speakerKey. */
    public final HashSet<Long> connectingSpeakers = new HashSet<Long>();
    public MediaSessionCompat mediaSession;
    public RemoteVolume localDevice;
    public MediaNotificationManager notificationManager;
    public AudioOutput sourceMode = AudioOutput.music;
    public TransportCommand playState = TransportCommand.Stop;
    public Song currentSong;
    public PlaybackThread playbackThread;
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener;
    /**
     * Set once in onCreate. Hellos and the identity replies carry it.
     */
    public String uuid;
    /**
     * Parsed from a string preference; it stays 0 when that preference is not a number.
     */
    public int throttleRate;
    /** Free speaker time in seconds for each stream to a speaker: one rewarded video's worth. */
    public long globalCounter = 900;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.MulticastLock multicastLock;
    public AudioFocusMode volumeMode = AudioFocusMode.Full;
    public ChannelMode speakerMode = ChannelMode.Stereo;
    /**
     * A cached pool for the hello listener, both accept loops, each accepted socket, the
     * handshakes and the speaker commands. stopSpeakers shuts it down, after which tellSpeakers
     * skips its work.
     */
    public final ExecutorService speakerExecutor = Executors.newCachedThreadPool();
    public MulticastSocket helloSocket;
    public ServerSocket audioServer;
    public ServerSocket httpServer;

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
            // The widgets are left as they are while no song is current.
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
            // "S" followed by at most seven digits (nextInt gives up to 9999998), so at most 8
            // bytes, which fits the 16-byte buffer that receiveHellos reads hellos into.
            uuid = "S" + new Random().nextInt(9999999);
            prefs.edit().putString("SoundSeederUUID", uuid).apply();
        }
        try {
            throttleRate = Integer.parseInt(prefs.getString("upnp_max_download_rate", "0"));
        } catch (NumberFormatException ignored) {
        }
        // With keepalive off, a partial wake lock is still held for as long as the service lives.
        acquireWakeLock(prefs.getBoolean("keepalive", false));

        mediaSession = new MediaSessionCompat(this, "SoundSeeder");
        mediaSession.setCallback(new SessionCallback(this));
        mediaSession.setActive(true);
        notificationManager = new MediaNotificationManager(this);
        // Sticky registration hands onEvent the last posted AudioOutput right away.
        EventBus.getDefault().registerSticky(this);
        localDevice = new RemoteVolume(this);
        PlaybackQueue.getInstance(this);
        // Publishes Stop to the session and the bus, so subscribers start from a known state.
        updatePlayState(TransportCommand.Stop);
        ContextCompat.registerReceiver(this, shutdownReceiver,
                new IntentFilter("com.norrirex.android.soundseeder.shutdown"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, widgetReceiver,
                new IntentFilter("com.norrirex.android.soundseeder.musicservicecommand"), ContextCompat.RECEIVER_NOT_EXPORTED);
        startSpeakerServers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started in the foreground (startForegroundService): the notification comes first.
        notificationManager.start();
        // A null intent, as on a sticky restart, only brings the notification back.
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
        // The system recreates the service after killing it, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Playback stops first, so no thread feeds the track or the speakers while they are torn
        // down.
        stopEngine();
        stopSpeakers();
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
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    /** Stops playback and the service, as the notification's close button asks. */
    public void shutdown() {
        stopAndDisable();
        notificationManager.stop();
        stopForeground(true);
        // stopForeground(true) removes the notification before the service stops itself.
        stopSelf();
    }

    /**
     * The speaker engine runs, with a multicast lock held, while the output is the speaker; the
     * player's speaker ports while it is not.
     */
    public void onEvent(AudioOutput output) {
        AudioOutput previous = sourceMode;
        sourceMode = output;
        // Only a change into or out of speaker output acts; a repeated post of the same output
        // does nothing.
        if (output == AudioOutput.speaker && previous != AudioOutput.speaker) {
            // This player's ports close before PlaybackService starts, and they reopen only after
            // it has stopped.
            closeSpeakerServers();
            multicastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("multicastLock.soundSeederSpeaker");
            multicastLock.acquire();
            PlaybackService.getInstance(this).startAll();
        } else if (output != AudioOutput.speaker && previous == AudioOutput.speaker) {
            PlaybackService.getInstance(this).stopAll();
            multicastLock.release();
            startSpeakerServers();
        }
    }

    // ---- identity and settings ----

    public String getUuid() {
        return uuid;
    }

    public String getDeviceName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String name = prefs.getString("DevName", null);
        // On first read the device model is used and saved, so later reads return the same name
        // until setDeviceName changes it.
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

    /** A rewarded video's time also extends the streams that run now. */
    public void advanceGlobalCounter(long amount) {
        globalCounter += amount;
        for (Device device : speakers()) {
            if (device.isConnected()) {
                ((SpeakerConnection) device).advanceBaseTime(amount);
            }
        }
    }

    public String getPlaybackErrorText() {
        return getString(R.string.playback_error_free_limit);
    }

    public void showPlaybackError() {
        showToast(getPlaybackErrorText(), Toast.LENGTH_LONG);
    }

    /** The file PlaybackQueue.exportPlaylist wrote for this playlist name, or null while there is none. */
    public String getPlaylistPath(String name) {
        // Slashes of either kind become underscores, and ".pls" is added unless the name already
        // ends with it in any case. For example, "Rock/Pop" looks for Rock_Pop.pls in
        // Music/SoundSeeder.
        String file = name.replace('/', '_').replace('\\', '_');
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SoundSeeder");
        File pls = new File(dir, file.toLowerCase().endsWith(".pls") ? file : file + ".pls");
        return pls.exists() ? pls.getAbsolutePath() : null;
    }

    public void showToast(final String message, final int duration) {
        // Posted to the main looper, so the control and playback threads can show toasts too.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerService.this, message, duration).show();
            }
        });
    }

    /** The string's first "$" is replaced by the argument. */
    public void showFormattedToast(int resId, String arg) {
        // quoteReplacement keeps a "$" or a backslash in the argument literal; a null argument
        // shows as "null".
        showToast(getString(resId).replaceFirst("\\$", Matcher.quoteReplacement(String.valueOf(arg))), Toast.LENGTH_SHORT);
    }

    // ---- session, queue and outputs ----

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    public TransportCommand getPlayState() {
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
        for (Device device : speakers()) {
            if (device.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /** Each speaker drops what it has queued and starts its output again with the next packet. */
    public void syncSpeakers() {
        for (Device device : speakers()) {
            ((SpeakerConnection) device).setReady(true);
        }
    }

    // ---- speakers (multi-room) ----

    /** The speakers, copied so that other threads can change the map meanwhile. */
    public Device[] speakers() {
        // The copy is made under the lock, so callers can iterate without holding it; they see a
        // snapshot.
        synchronized (speakerMap) {
            return speakerMap.values().toArray(new Device[0]);
        }
    }

    public static long speakerKey(String ip) throws IOException {
        long key = 0;
        for (byte part : InetAddress.getByName(ip).getAddress()) {
            key = key << 8 | (part & 0xff);
        }
        return key;
    }

    public SpeakerConnection findSpeaker(String ip) throws IOException {
        synchronized (speakerMap) {
            return (SpeakerConnection) speakerMap.get(speakerKey(ip));
        }
    }

    /**
     * Connects the speaker at this address on its control port 42440 (handshake), then asks it to
     * open its audio connection to this player. Blocks.
     */
    public void connectSpeaker(String ip) {
        try {
            SpeakerConnection speaker;
            // The lookup and the claim in connectingSpeakers happen under one lock, so two threads
            // dialing the same address start only one handshake.
            synchronized (speakerMap) {
                speaker = findSpeaker(ip);
                // a handshake with this address runs already: that thread connects it
                if (speaker == null && !connectingSpeakers.add(speakerKey(ip))) {
                    return;
                }
            }
            if (speaker == null) {
                // the handshake (up to 8 s) runs outside the lock, so the stream to the other speakers goes on
                try {
                    speaker = new SpeakerConnection(ip, 42440, this);
                } finally {
                    synchronized (speakerMap) {
                        // The claim is removed even when the handshake throws, so a later hello or
                        // poke can try again. A failed handshake leaves speaker null, and the
                        // exception is only logged.
                        connectingSpeakers.remove(speakerKey(ip));
                        if (speaker != null) {
                            speakerMap.put(speakerKey(ip), speaker);
                        }
                    }
                }
            }
            // A speaker that was already known also reaches this call, so it is asked again to
            // open its audio connection.
            speaker.connect();
        } catch (Exception e) {
            Log.w(TAG, "speaker " + ip + ": " + e);
        }
    }

    /** The widgets show how many speakers there are and how many play. */
    public void updateSpeakerCounts() {
        if (currentSong != null) {
            AppWidgetLarge.getInstance().notifyChange(this, null);
        }
    }

    /** The interface of the local address, which hellos go out on; null lets the system choose. */
    public NetworkInterface helloInterface() {
        return localInterface(getLocalIpAddress());
    }

    /** The interface that holds this address; for any loopback address (127.x) the loopback one. */
    public static NetworkInterface localInterface(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Any 127.x address maps to the loopback address, because getByInetAddress looks up
            // the exact address. The result is null when no interface holds it.
            return NetworkInterface.getByInetAddress(address.isLoopbackAddress() ? InetAddress.getLoopbackAddress() : address);
        } catch (IOException e) {
            return null;
        }
    }

    /** Asks the speakers in the network to answer (to UDP 33323) with their id. */
    public void sendMulticastHello() {
        // Sent from the executor, so the caller does not block on the network. Each hello uses a
        // new socket that the try block closes.
        speakerExecutor.execute(() -> {
            try (MulticastSocket socket = new MulticastSocket()) {
                NetworkInterface networkInterface = helloInterface();
                if (networkInterface != null) {
                    socket.setNetworkInterface(networkInterface);
                }
                // A TTL of 8 lets the hello pass a few routers. The group address can be replaced
                // by the speaker.group system property.
                socket.setTimeToLive(8);
                // The payload is the uuid's bytes; receiveHellos drops packets that carry this
                // same uuid.
                byte[] id = getUuid().getBytes();
                socket.send(new DatagramPacket(id, id.length, InetAddress.getByName(System.getProperty("speaker.group", "233.3.33.23")), 33324));
            } catch (IOException e) {
                Log.w(TAG, "hello: " + e);
            }
        });
    }

    /**
     * UDP 33323 (speakers' hellos and replies), TCP 42441 (their audio connections) and HTTP 5353,
     * while this device is a player.
     */
    public void startSpeakerServers() {
        try {
            // Each port opens before its loop starts. If one fails to open, the ports after it
            // stay closed while those before it keep running.
            MulticastSocket hello = helloSocket = new MulticastSocket(33323);
            try {
                // A failed join is only logged, so answers sent directly to this port still
                // arrive.
                hello.joinGroup(new InetSocketAddress(System.getProperty("speaker.group", "233.3.33.23"), 0), helloInterface());
            } catch (IOException e) {
                Log.w(TAG, "no multicast: " + e);
            }
            speakerExecutor.execute(() -> receiveHellos(hello));
            ServerSocket audio = audioServer = new ServerSocket(42441);
            speakerExecutor.execute(() -> accept(audio, this::attachSpeaker));
            ServerSocket http = httpServer = new ServerSocket(5353);
            speakerExecutor.execute(() -> accept(http, this::serveArtwork));
        } catch (IOException e) {
            Log.w(TAG, "speaker ports: " + e);
        }
    }

    public void closeSpeakerServers() {
        // Closing makes the blocked receive and accept calls throw, which ends their loops on the
        // executor.
        for (java.io.Closeable socket : new java.io.Closeable[] {helloSocket, audioServer, httpServer}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public interface SpeakerCommand {
        void run(SpeakerConnection speaker) throws IOException;
    }

    /** Hands a command to each connected speaker, off the caller's thread. */
    public void tellSpeakers(final SpeakerCommand command) {
        for (Device device : speakers()) {
            final SpeakerConnection speaker = (SpeakerConnection) device;
            // Once stopSpeakers has shut the executor down, commands are dropped instead of
            // rejected.
            if (speaker.isConnected() && !speakerExecutor.isShutdown()) {
                // One task per speaker, so a slow speaker does not hold up the others. A failure
                // is logged and concerns only that speaker.
                speakerExecutor.execute(() -> {
                    try {
                        command.run(speaker);
                    } catch (Exception e) {
                        Log.w(TAG, "speaker " + speaker.getIp() + ": " + e);
                    }
                });
            }
        }
    }

    public void stopSpeakers() {
        for (Device device : speakers()) {
            ((SpeakerConnection) device).destroy();
        }
        closeSpeakerServers();
        // Called from onDestroy; the pool is not created again in this instance.
        speakerExecutor.shutdownNow();
    }

    /** A speaker that says hello, or answers ours, is connected unless it is known or this device is a speaker. */
    public void receiveHellos(MulticastSocket socket) {
        try {
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            while (true) {
                socket.receive(packet);
                // The payload is the sender's uuid.
                String id = new String(packet.getData(), 0, packet.getLength());
                String ip = packet.getAddress().getHostAddress();
                // Skips its own looped-back hello, every hello while this device is a speaker, and
                // addresses already in the map. A speaker still in its handshake is filtered out
                // by connectSpeaker instead.
                if (!id.equals(getUuid()) && sourceMode != AudioOutput.speaker && findSpeaker(ip) == null) {
                    speakerExecutor.execute(() -> connectSpeaker(ip));
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "hello listener ends: " + e);
        }
    }

    public void accept(ServerSocket server, java.util.function.Consumer<Socket> handler) {
        try {
            while (true) {
                Socket socket = server.accept();
                // Each connection runs as its own task, so accept goes back to waiting at once.
                speakerExecutor.execute(() -> handler.accept(socket));
            }
        } catch (Exception e) {
            // A close from closeSpeakerServers makes accept throw, which is how this loop normally
            // ends.
            Log.i(TAG, "port " + server.getLocalPort() + " closed: " + e);
        }
    }

    /**
     * A known speaker's audio connection gets the stream. A connection that is closed at once is a
     * speaker asking to be connected (PlaybackService.pingHost).
     */
    public void attachSpeaker(Socket socket) {
        try {
            String ip = socket.getInetAddress().getHostAddress();
            boolean poke;
            // Waits up to 300 ms for a first byte. End of stream means the peer closed at once (a
            // poke); a timeout means an audio connection that stays open.
            socket.setSoTimeout(300);
            try {
                poke = socket.getInputStream().read() == -1;
            } catch (SocketTimeoutException e) {
                poke = false;
            }
            // The timeout is cleared so that later blocking reads on the audio connection are not
            // cut off.
            socket.setSoTimeout(0);
            SpeakerConnection speaker = findSpeaker(ip);
            // a speaker may dial while this player's handshake with it still runs (8 s at most)
            for (int i = 0; i < 80 && speaker == null && !poke; i++) {
                Thread.sleep(100);
                speaker = findSpeaker(ip);
            }
            if (poke || speaker == null) {
                socket.close();
                // A poke from a speaker that is unknown or no longer connected starts a handshake
                // on this thread, unless this device is itself a speaker.
                if (poke && (speaker == null || !speaker.isConnected()) && sourceMode != AudioOutput.speaker) {
                    connectSpeaker(ip);
                }
            } else {
                speaker.attachSocket(socket);
                PlaybackThread thread = playbackThread;
                if (thread != null) {
                    // The playback thread starts a new timed stream with its next chunk, so the
                    // newly attached speaker gets a key packet.
                    thread.keyPending = true;
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "audio connection: " + e);
        }
    }

    /**
     * GET /<id> answers the artwork as AlbumArtLoader finds it (0 the current song, a media id, or
     * a negated album id). A bare connect is the speakers' liveness probe.
     */
    public void serveArtwork(Socket socket) {
        try (Socket s = socket) {
            // A connection closed without a request returns at once; one that sends nothing fails
            // after 2 s and is logged.
            s.setSoTimeout(2000);
            String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            if (request == null) {
                return;
            }
            ByteArrayOutputStream art = new ByteArrayOutputStream();
            String[] parts = request.split(" ");
            try {
                // The number follows the "/" of the request path; for example, "GET /0 HTTP/1.0"
                // asks for the current song's art. Any parse or load failure empties the buffer,
                // and the reply becomes a 404.
                Bitmap bitmap = Picasso.get().load(AlbumArtLoader.buildSciUri(Long.parseLong(parts[1].substring(1)))).get();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, art);
            } catch (Exception e) {
                art.reset();
            }
            OutputStream out = s.getOutputStream();
            // The headers end with the blank line written next; a 404 has no body.
            out.write((art.size() > 0 ? "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + art.size()
                    : "HTTP/1.0 404 Not Found\r\nContent-Length: 0").getBytes());
            out.write("\r\n\r\n".getBytes());
            art.writeTo(out);
        } catch (IOException e) {
            Log.w(TAG, "http: " + e);
        }
    }

    /**
     * Sends one decoded chunk to every connected speaker, to be played at playAt (ms, System.nanoTime
     * clock), as its channel asks: a stereo chunk as it is (Stereo, or a channel not known yet), both
     * channels mixed (Mono) or one of them (Left, Right) as mono; a mono chunk as it is.
     */
    public void streamToSpeakers(byte[] pcm, int size, long playAt, boolean keyFrame, int rate, int channels, long position) {
        // One slot per channel mode, so each packet is built at most once per call and shared by
        // all speakers of that mode.
        AudioPacket[] packets = new AudioPacket[ChannelMode.values().length];
        for (Device device : speakers()) {
            if (device.isConnected()) {
                ChannelMode mode = ((SpeakerConnection) device).getChannel();
                // Mono sources and speakers with no known channel share the Stereo slot, which
                // sends the data unconverted with its own channel mask.
                int i = (channels == 1 || mode == null ? ChannelMode.Stereo : mode).ordinal();
                if (packets[i] == null) {
                    boolean asIs = i == ChannelMode.Stereo.ordinal();
                    // Copied because the playback thread reuses its chunk buffer for the next
                    // chunk.
                    packets[i] = AudioPacket.create(asIs ? java.util.Arrays.copyOf(pcm, size) : toMono(pcm, size, mode), playAt, keyFrame, rate,
                            channels == 1 || !asIs ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, position);
                    // Paired with the release in the loop below, which runs after every speaker
                    // has been handed the packet.
                    packets[i].retain();
                }
                ((SpeakerConnection) device).enqueuePacket(packets[i]);
            }
        }
        for (AudioPacket packet : packets) {
            if (packet != null) {
                packet.release();
            }
        }
    }

    /** 16-bit little-endian stereo PCM as mono: its left or right channel, or for Mono both mixed. */
    static byte[] toMono(byte[] pcm, int size, ChannelMode mode) {
        // Half as many bytes: each 4-byte stereo frame becomes one 2-byte sample. Output index i
        // steps by 2, so its frame starts at pcm[2*i]. For example, size 8 gives 4 bytes from the
        // frames at 0 and 4.
        byte[] mono = new byte[size / 2];
        for (int i = 0; i < mono.length; i += 2) {
            // The low byte is masked against sign extension and the high byte is shifted in
            // signed; the cast to short gives a signed 16-bit sample.
            int left = (short) (pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
            int right = (short) (pcm[2 * i + 2] & 0xff | pcm[2 * i + 3] << 8);
            // Mono averages in int, so left 30000 and right 30000 give 30000 without overflow.
            int sample = mode == ChannelMode.Left ? left : mode == ChannelMode.Right ? right : (left + right) / 2;
            mono[i] = (byte) sample;
            mono[i + 1] = (byte) (sample >> 8);
        }
        return mono;
    }

    public RemoteVolume getLocalDevice() {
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
        // Reapplies the local track's volume, which silences the opposite side for Left or Right.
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
        // Only posts the opposite of the queue's current state; nothing changes here directly.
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
        // Play pauses and Pause resumes the same thread. Anything else, such as stopped or no
        // thread, starts the queue's current song from the beginning.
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
            // The playback thread picks this up before its next decode step; with no thread, the
            // seek is dropped.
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
        // Sticky, so a screen that registers later still gets the latest state.
        EventBus.getDefault().postSticky(command);
        if (command == TransportCommand.Pause) {
            tellSpeakers(SpeakerConnection::pause);
        }
        if (currentSong != null) {
            AppWidgetLarge.getInstance().notifyChange(this, null);
            AppWidgetSmall.getInstance().update(this, null);
        }
    }

    public final void startSong(Song song) {
        // The old thread is told to finish before the new one starts. Because it is marked
        // stopped, it will not call onPlaybackEnded.
        stopEngine();
        currentSong = song;
        if (song == null) {
            updatePlayState(TransportCommand.Stop);
            return;
        }
        PlaybackQueue queue = PlaybackQueue.getInstance(this);
        EventBus.getDefault().postSticky(new SongPosition(song, queue.computeCurrentPosition()));
        tellSpeakers(speaker -> speaker.sendSong(song));
        queue.saveState();
        // A plain Song is wrapped so the thread can open an extractor on it.
        playbackThread = new PlaybackThread(song instanceof StreamedSong ? (StreamedSong) song : new StreamedSong(song));
        playbackThread.start();
        updatePlayState(TransportCommand.Play);
    }

    public final void stopEngine() {
        PlaybackThread thread = playbackThread;
        // Cleared before finish, so a late report from this thread no longer matches
        // playbackThread.
        playbackThread = null;
        if (thread != null) {
            thread.finish();
        }
    }

    /** Runs on the main thread when a playback thread ends on its own. */
    public final void onPlaybackEnded(PlaybackThread thread, boolean completed) {
        // Drops reports from threads that were replaced after they posted.
        if (thread != playbackThread) {
            return;
        }
        playbackThread = null;
        // Advances only after a song played to its end, in music output, with a next index. A
        // failure or the last song leads to Stop.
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
        /**
         * -1 means no seek is pending. Other threads set it, and the loop consumes it once.
         */
        public volatile long seekUs = -1;
        public volatile AudioTrack track;
        public volatile int sampleRate;
        /**
         * The position in ms at which baseHead was taken; getPosition adds the frames played since
         * then.
         */
        public long basePositionMs;
        public long baseHead;
        /**
         * Frames written to the track; whether the speakers' next packet starts a new stream; the
         * time (ms, System.nanoTime clock) at which position 0 of the stream plays.
         */
        public long written;
        public volatile boolean keyPending;
        public long clock;

        public PlaybackThread(StreamedSong song) {
            super("PlaybackThread");
            this.song = song;
        }

        public long getPosition() {
            AudioTrack t = track;
            if (t == null || sampleRate == 0) {
                return basePositionMs;
            }
            // For example, with base 10000 ms and the head 88200 frames past baseHead at 44100 Hz,
            // the result is 10000 + 2000 = 12000 ms.
            return basePositionMs + (t.getPlaybackHeadPosition() - baseHead) * 1000L / sampleRate;
        }

        public synchronized void setPaused(boolean pause) {
            paused = pause;
            // Resuming marks the next chunk as a key packet, so the speakers get fresh timing.
            keyPending |= !pause;
            AudioTrack t = track;
            if (t != null) {
                if (pause) t.pause(); else t.play();
            }
            // Wakes the run loop from its pause wait.
            notifyAll();
        }

        public synchronized void finish() {
            stopped = true;
            AudioTrack t = track;
            if (t != null) {
                // Only paused here; the run loop's finally releases the track.
                t.pause();
            }
            notifyAll();
        }

        public void applyVolume() {
            AudioTrack t = track;
            if (t == null) {
                return;
            }
            // Duck plays at 0.2 and Mute at 0. Left or Right output silences the opposite side of
            // the local track.
            float volume = volumeMode == AudioFocusMode.Mute ? 0f : volumeMode == AudioFocusMode.Duck ? 0.2f : 1f;
            t.setStereoVolume(speakerMode == ChannelMode.Right ? 0f : volume, speakerMode == ChannelMode.Left ? 0f : volume);
        }

        public void applyPositionListener() {
            AudioTrack t = track;
            if (t != null) {
                t.setPlaybackPositionUpdateListener(positionListener, handler);
                // A period of sampleRate frames gives one callback per second played; 0 turns the
                // periodic callback off.
                t.setPositionNotificationPeriod(positionListener != null ? sampleRate : 0);
            }
        }

        /** A new track is made only when the rate or the channel count changes. */
        public void openTrack(MediaFormat format) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            AudioTrack old = track;
            // The same rate and channel count keep the track, e.g. a format change that stays at
            // 44100 Hz stereo.
            if (old != null && rate == sampleRate && old.getChannelCount() == channels) {
                return;
            }
            // The position is read before the swap, so the new track continues from where the old
            // one had reached.
            long position = getPosition();
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int min = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 4096) * 2, AudioTrack.MODE_STREAM);
            // Swapped under the thread's lock, which setPaused and finish also take, so they do
            // not act on the old track while it is being released.
            synchronized (this) {
                if (old != null) {
                    old.release();
                }
                basePositionMs = position;
                baseHead = 0;
                written = 0;
                // A new track restarts the timed stream to the speakers with the next chunk.
                keyPending = true;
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
                // Takes the first track whose MIME type starts with "audio/"; the loop stops as
                // soon as format is set.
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
                        // Blocks here while paused; setPaused and finish notify it.
                        while (paused && !stopped) {
                            wait();
                        }
                    }
                    long seek = seekUs;
                    if (seek >= 0) {
                        seekUs = -1;
                        // Moves to the sync sample closest to the target, then flushes the codec
                        // and the track so no old audio is heard.
                        extractor.seekTo(seek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        codec.flush();
                        AudioTrack t = track;
                        t.pause();
                        t.flush();
                        t.play();
                        // The base is reset to the requested time and the current head, and the
                        // speakers get a new key packet.
                        basePositionMs = seek / 1000;
                        baseHead = t.getPlaybackHeadPosition();
                        written = baseHead;
                        keyPending = true;
                        inputDone = false;
                    }
                    if (!inputDone) {
                        // 10 ms timeouts keep the loop checking stopped, paused and seekUs while
                        // the codec has nothing ready.
                        int in = codec.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            if (size < 0) {
                                // An empty buffer with END_OF_STREAM tells the codec that no more
                                // input comes; output is read until that flag comes back.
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
                        // The decoder may report a rate or channel count different from the
                        // container's; openTrack then swaps the track.
                        openTrack(codec.getOutputFormat());
                    } else if (out >= 0) {
                        if (info.size > 0) {
                            if (chunk.length < info.size) {
                                chunk = new byte[info.size];
                            }
                            ByteBuffer buffer = codec.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.get(chunk, 0, info.size);
                            // the speakers play each chunk when the local track does; a stream to
                            // them starts SPEAKER_LEAD ms later on both, so that they have it in time
                            int channels = track.getChannelCount();
                            long position = info.presentationTimeUs / 1000;
                            if (keyPending && countConnectedSpeakers() > 0) {
                                // clock is the play time of position 0: now, plus the time of the
                                // frames queued but not yet played, plus the lead, minus this
                                // chunk's position. For example, at 44100 Hz with 4410 frames
                                // queued, now at 1000000 ms and position 2000 ms, clock is 1000000
                                // + 100 + 500 - 2000 = 999600, so this chunk plays at 1000600.
                                clock = System.nanoTime() / 1000000 + (written - track.getPlaybackHeadPosition()) * 1000 / sampleRate + SPEAKER_LEAD - position;
                                // SPEAKER_LEAD ms of zero samples delays the local track by the
                                // same lead. At 44100 Hz stereo that is 22050 frames, or 88200
                                // bytes. The silence is counted in written and baseHead, so later
                                // clocks and getPosition skip it.
                                byte[] silence = new byte[sampleRate * SPEAKER_LEAD / 1000 * 2 * channels];
                                track.write(silence, 0, silence.length);
                                written += silence.length / (2 * channels);
                                baseHead += silence.length / (2 * channels);
                                streamToSpeakers(chunk, info.size, clock + position, true, sampleRate, channels, position);
                                keyPending = false;
                            } else if (!keyPending) {
                                streamToSpeakers(chunk, info.size, clock + position, false, sampleRate, channels, position);
                            }
                            // written counts frames: the bytes divided by 2 bytes per sample times
                            // the channel count.
                            written += info.size / (2 * channels);
                            track.write(chunk, 0, info.size);
                        }
                        codec.releaseOutputBuffer(out, false);
                        // Only the decoder's end-of-stream flag marks the song completed; an
                        // exception leaves completed false.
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
            // A thread told to finish reports nothing. One that ended by itself, at the end of the
            // song or on an error, reports on the main thread.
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
