/*
 * Runs this device as a networked speaker. It announces itself over multicast, answers discovery
 * packets, keeps a map of known stations fed by updateStation, and connects to one station by
 * starting a DataStreamReceiver control thread and a PlayDataThread. Audio packets enter
 * requestQueue through enqueue, and the playback side drains them through takeRequest under that
 * list's monitor. Worker threads share state through the public fields. EventBus both drives the
 * class through the onEvent handlers and carries station lists, song positions and play states out
 * to other subscribers. One instance is reached through getInstance; startAll brings up the
 * network threads, and release stops them, saves the last station and clears the singleton.
 */
package app.net;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import app.device.Device2;
import app.playback.AudioFocusMode;
import app.playback.AudioPacket;
import app.playback.ChannelMode;
import app.playback.TransportCommand;
import app.session.PlaybackStateFactory;
import player.state.AudioOutput;
import player.state.CacheHolder;
import player.state.CounterValue;
import player.state.NamedTarget;
import player.state.NamedTimestamp;
import player.state.SongPosition;
import player.state.StopEvent;
import player.state.TitledCount;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaybackService implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Singleton set by getInstance and cleared by release, so a new instance can be built after
     * release.
     */
    public static PlaybackService instance = null;
    /**
     * Maximum of stream 3 (AudioManager.STREAM_MUSIC), read once in the constructor; the 0–15
     * volume scale below is derived from it.
     */
    public final int maxVolume;
    public PlayerService service;
    public Thread multicastThread;
    public Thread receiverThread;
    public PlayDataThread playbackThread;
    public DataStreamReceiver controlThread;
    public Device2 connectedStation;
    public Device2 lastStation;
    public Thread reconnectThread;
    public ChannelMode speakerMode = ChannelMode.Mono;
    /**
     * Null until setOffset first receives a value; while it is null, setOffset sends nothing to
     * the control connection.
     */
    public Integer offset;
    /**
     * Cleared by startPlayer and restartPlayer, and set again by clearQueue when it interrupts a
     * live playback thread; the reconnect loop only probes while this is false.
     */
    public boolean stopRequested = true;
    public boolean connecting = false;
    /**
     * Set by requestBeep and consumed by stopPlayback, which plays the beep only while a
     * connection is under way in speaker output.
     */
    public boolean beepPending = false;
    public MediaPlayer beepPlayer;
    /**
     * Maps station id to Device2; updateStation keeps one entry per IP address, and each change is
     * republished as a sticky CacheHolder.
     */
    public final ConcurrentHashMap stations = new ConcurrentHashMap();
    /**
     * Idle ConnectionHandler objects kept for reuse; every access synchronizes on the list itself.
     */
    public final ArrayList handlerPool = new ArrayList();
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener;
    public TransportCommand playState = TransportCommand.Stop;
    /**
     * Guards playState, which onEvent(TransportCommand) writes and updatePlayState compares
     * against.
     */
    private final Object playStateLock = new Object();
    public AudioFocusMode focusMode = AudioFocusMode.Full;
    /**
     * Pending AudioPackets. The list is also the monitor for the wait/notify between enqueue and
     * takeRequest, so every access must hold its lock.
     */
    public final ArrayList requestQueue = new ArrayList();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preferences are loaded before registering with EventBus, so lastStation and speakerMode are
     * set before any sticky event is delivered; "audio" is Context.AUDIO_SERVICE.
     */
    public PlaybackService(PlayerService playerService) {
        this.service = playerService;
        loadPreferences();
        EventBus.getDefault().register(this);
        this.maxVolume = ((AudioManager) this.service.getSystemService("audio")).getStreamMaxVolume(3);
    }

    /**
     * Once an instance exists the argument is ignored, so null is accepted then; before that, null
     * throws IllegalStateException.
     */
    public static PlaybackService getInstance(PlayerService playerService) {
        if (instance == null) {
            if (playerService == null) {
                throw new IllegalStateException("service reference required");
            }
            instance = new PlaybackService(playerService);
        }
        return instance;
    }

    /**
     * Returns null after release has cleared service.
     */
    public Context getContext() {
        PlayerService playerService = this.service;
        if (playerService == null) {
            return null;
        }
        return playerService.getApplicationContext();
    }

    /**
     * Sends this device's UUID bytes on a background thread and returns at once. Without a local
     * IP it does nothing; every network error is swallowed and the socket is closed in finally.
     */
    public void sendHello() {
        final String localIpAddress = this.service.getLocalIpAddress();
        if (localIpAddress == null) {
            return;
        }
        new Thread("HelloSender") {
            @Override
            public void run() {
                MulticastSocket multicastSocket = null;
                try {
                    multicastSocket = new MulticastSocket();
                    // The speaker.group system property can override the group, and the listener
                    // joins the same property's value.
                    InetAddress group = InetAddress.getByName(System.getProperty("speaker.group", "233.3.33.23"));
                    multicastSocket.setNetworkInterface(PlayerService.localInterface(localIpAddress));
                    // A TTL of 8 lets the packet cross up to eight router hops.
                    multicastSocket.setTimeToLive(8);
                    multicastSocket.setSendBufferSize(1024);
                    byte[] bytes = PlaybackService.this.service.getUuid().getBytes();
                    DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, group, 33323);
                    multicastSocket.send(datagramPacket);
                    // The multicast packet is sent twice, 300 ms apart.
                    Thread.sleep(300);
                    multicastSocket.send(datagramPacket);
                    // also send to the .0 and .1 addresses of the local subnet
                    String prefix = System.getProperty("speaker.subnet", localIpAddress.substring(0, localIpAddress.lastIndexOf('.') + 1));
                    datagramPacket.setAddress(InetAddress.getByName(prefix + "0"));
                    multicastSocket.send(datagramPacket);
                    datagramPacket.setAddress(InetAddress.getByName(prefix + "1"));
                    multicastSocket.send(datagramPacket);
                } catch (Exception unused) {
                } finally {
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Synchronized and idempotent: a new listener starts only when none is alive.
     */
    public final synchronized void startMulticastListener() {
        Thread thread = this.multicastThread;
        if (thread == null || !thread.isAlive()) {
            this.multicastThread = new Thread("HLSM") {
                public MulticastSocket ms;

                @Override
                public void interrupt() {
                    if (this.ms != null) {
                        this.ms.close();
                    }
                    super.interrupt();
                }

                @Override
                public void run() {
                    if (PlaybackService.this.service != null) {
                        try {
                            String localIpAddress = PlaybackService.this.service.getLocalIpAddress();
                            MulticastSocket multicastSocket = new MulticastSocket(33324);
                            this.ms = multicastSocket;
                            multicastSocket.setReceiveBufferSize(64);
                            this.ms.joinGroup(new InetSocketAddress(System.getProperty("speaker.group", "233.3.33.23"), 33324), PlayerService.localInterface(localIpAddress));
                            // The 15 s timeout surfaces as an IOException and is caught inside the
                            // loop, so isInterrupted is rechecked at least that often.
                            this.ms.setSoTimeout(15000);
                            // Incoming datagrams are cut to 16 bytes; the payload is never parsed,
                            // and only its source address is used.
                            DatagramPacket datagramPacket = new DatagramPacket(new byte[16], 16);
                            while (!isInterrupted()) {
                                try {
                                    this.ms.receive(datagramPacket);
                                    if (datagramPacket.getData() == null) {
                                        continue;
                                    }
                                    // answer the sender with our id
                                    byte[] bytes = PlaybackService.this.service.getUuid().getBytes();
                                    // The reply goes to the sender's address on port 33323, the
                                    // same port sendHello targets.
                                    datagramPacket = new DatagramPacket(bytes, bytes.length, datagramPacket.getAddress(), 33323);
                                } catch (IOException unused) {
                                    // Timeouts and receive errors skip the send and go back to
                                    // receiving.
                                    continue;
                                }
                                try {
                                    this.ms.send(datagramPacket);
                                } catch (IOException unused) {
                                }
                            }
                        } catch (IOException e) {
                            // If the socket cannot be opened or joined, the thread ends; a later
                            // startMulticastListener call can start a new one.
                            e.printStackTrace();
                        } finally {
                            if (this.ms != null) {
                                this.ms.close();
                            }
                        }
                    }
                }
            };
            this.multicastThread.start();
        }
    }

    /**
     * Delegates to the current playback thread and returns 0 when there is none.
     */
    public long getPlaybackPosition() {
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            return thread.getPlaybackPosition();
        }
        return 0;
    }

    /**
     * Watchdog loop. Every 10 s, when a station is connected but nothing plays, no stop was
     * requested and no connection is under way, it probes that station through pingHost.
     */
    public final void startReconnectThread() {
        Thread thread = this.reconnectThread;
        if (thread == null || !thread.isAlive()) {
            this.reconnectThread = new Thread("tryToReconnectThread") {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        if (!PlaybackService.this.isPlaying() && !PlaybackService.this.stopRequested && !PlaybackService.this.isConnecting()) {
                            Device2 connectedStation = PlaybackService.this.getConnectedStation();
                            if (connectedStation != null) {
                                PlaybackService.this.pingHost(connectedStation.getIpAddress());
                            }
                        }
                        try {
                            sleep(10000);
                        } catch (InterruptedException unused) {
                            // An interrupt during sleep ends the thread; stopReconnectThread
                            // relies on this.
                            return;
                        }
                    }
                }
            };
            this.reconnectThread.start();
        }
    }

    public final void stopReconnectThread() {
        Thread thread = this.reconnectThread;
        if (thread != null && thread.isAlive()) {
            this.reconnectThread.interrupt();
        }
    }

    /**
     * Opens and closes a TCP connection to port 42441 on a short-lived thread with a 200 ms
     * connect timeout; failures are ignored and nothing is reported back.
     */
    public void pingHost(final String ipAddress) {
        new Thread("TCPConnect") {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.setReceiveBufferSize(16);
                    socket.setSendBufferSize(16);
                    socket.connect(new InetSocketAddress(ipAddress, 42441), 200);
                } catch (Exception unused) {
                } finally {
                    try {
                        socket.close();
                    } catch (IOException unused) {
                    }
                }
            }
        }.start();
    }

    /**
     * Stops the network threads and drops the position listener but leaves the playback thread
     * running; release stops that one separately.
     */
    public void stopAll() {
        stopThreads();
        clearListener();
    }

    /**
     * Ignores announcements from this device's own IP and does nothing after release. Auto-connect
     * happens when no station is connected, or when the player is idle (not playing, not
     * connecting) and the device is new to the map. It also requires speaker output, an online
     * device and the autoconnect preference, which defaults to true.
     */
    public void updateStation(Device2 device) {
        if (this.service != null) {
            String ipAddress = device.getIpAddress();
            if (!ipAddress.equals(this.service.getLocalIpAddress())) {
                // drop other entries that share this address
                Iterator it = this.stations.values().iterator();
                // Entries with the same address but another id are removed first, so a device that
                // changed id replaces its old entry.
                while (it.hasNext()) {
                    Device2 other = (Device2) it.next();
                    if (other.getIpAddress().equals(ipAddress) && !other.getId().equals(device.getId())) {
                        it.remove();
                    }
                }
                // put returns the earlier entry for this id, or null for a new station; that value
                // chooses between the auto-connect and offline checks.
                Device2 previous = (Device2) this.stations.put(device.getId(), device);
                if (this.connectedStation == null || (!isPlaying() && !this.connecting && previous == null)) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.service);
                    if (AudioOutput.speaker == this.service.getAudioOutput() && device.isOnline() && defaultSharedPreferences.getBoolean("autoconnect", true)) {
                        selectStation(device, false, false);
                    }
                } else {
                    Device2 current = this.connectedStation;
                    // The connected station is disconnected and forgotten only when the new
                    // announcement reports it offline.
                    if (current != null && current.equals(previous) && !device.isOnline()) {
                        disconnect(true);
                    }
                }
                // The whole map is republished on every accepted announcement, whether or not
                // anything changed.
                EventBus.getDefault().postSticky(new CacheHolder(this.stations));
            }
        }
    }

    /**
     * Interrupts any previous playback thread without waiting for it, then starts a fresh one that
     * carries the stored position listener.
     */
    public final synchronized void startPlaybackThread() {
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.playbackThread = new PlayDataThread(this);
        this.playbackThread.setPositionListener(this.positionListener);
        this.playbackThread.start();
    }

    /**
     * Stored so that playback threads started later receive the same listener.
     */
    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener onPlaybackPositionUpdateListener) {
        this.positionListener = onPlaybackPositionUpdateListener;
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.setPositionListener(onPlaybackPositionUpdateListener);
        }
    }

    public void clearListener() {
        this.positionListener = null;
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.setPositionListener((AudioTrack.OnPlaybackPositionUpdateListener) null);
        }
    }

    /**
     * Acts only in speaker output. A null device, or the already connected one, changes nothing
     * unless restart is set for the connected station, which replays it from position 0. A
     * different online device takes over only if none is connected, nothing is playing, or force
     * is true. An offline device disconnects and forgets the currently connected station, not the
     * device passed in.
     */
    public void selectStation(Device2 device, boolean force, boolean restart) {
        if (this.service.getAudioOutput() == AudioOutput.speaker) {
            if (device == null || device.isOnline()) {
                Device2 current = this.connectedStation;
                if (device == null || device.equals(current)) {
                    if (device != null && device.equals(this.connectedStation) && restart) {
                        playSilentTrack();
                        EventBus.getDefault().postSticky(new SongPosition(this.connectedStation.getCurrentSong(), 0));
                        startPlayer();
                    }
                } else if (this.connectedStation == null || !isPlaying() || force) {
                    Thread thread = this.controlThread;
                    if (thread != null && thread.isAlive()) {
                        // Any running session is stopped before the new station takes over.
                        stopPlayback();
                    }
                    EventBus.getDefault().postSticky(new SongPosition(device.getCurrentSong(), 0));
                    EventBus.getDefault().postSticky(device);
                    setOffset(device.getOffset());
                    this.connectedStation = device;
                    this.lastStation = device;
                    startPlayer();
                }
            } else {
                disconnect(true);
            }
        }
    }

    public void startPlayer() {
        Device2 device = this.connectedStation;
        if (device != null) {
            PlayDataThread thread = this.playbackThread;
            if (thread != null && thread.isAlive()) {
                this.playbackThread.interrupt();
                try {
                    this.playbackThread.join(1000);
                } catch (Exception unused) {
                }
            }
            // A station reporting a version below 130 only gets a status message, with its name
            // replacing the first $ of the playing_on string; no threads start.
            if (device.getVersion() < 130) {
                // quoteReplacement keeps a $ or \ in the station name literal in the replacement.
                EventBus.getDefault().post(new TitledCount(this.service.getString(R.string.playing_on).replaceFirst("\\$", Matcher.quoteReplacement(device.getName())), 1));
                return;
            }
            this.stopRequested = false;
            Thread control = this.controlThread;
            // A running control thread is reused; only the playback thread is always replaced.
            if (control == null || !control.isAlive()) {
                this.controlThread = new DataStreamReceiver(this);
                this.controlThread.start();
            }
            startPlaybackThread();
        }
    }

    /**
     * The beep is deferred to the next stopPlayback.
     */
    public void requestBeep() {
        this.beepPending = true;
    }

    /**
     * Interrupts and drops both session threads, then empties the queue. Because playbackThread is
     * already null or dead by then, clearQueue here only clears the list and leaves stopRequested
     * as it was.
     */
    public void stopPlayback() {
        try {
            Thread control = this.controlThread;
            if (control != null && control.isAlive()) {
                this.controlThread.interrupt();
                this.controlThread = null;
            }
            Thread thread = this.playbackThread;
            if (thread != null && thread.isAlive()) {
                this.playbackThread.interrupt();
                this.playbackThread = null;
            }
            clearQueue();
        } catch (Exception unused) {
        }
        try {
            // The flag stays set when any condition fails, so a later stopPlayback can still play
            // the beep; with an empty playlist a sticky CounterValue(3) is posted too.
            if (this.beepPending && this.connecting && AudioOutput.speaker.equals(this.service.getAudioOutput())) {
                playBeep();
                if (this.service.getPlaylist().isEmpty()) {
                    EventBus.getDefault().postSticky(new CounterValue(3));
                }
                this.beepPending = false;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Stops the multicast, receiver and control threads and leaves the playback thread alone. An
     * exception here is printed, and stopReconnectThread still runs afterwards.
     */
    public final void stopThreads() {
        try {
            Thread thread = this.multicastThread;
            if (thread != null && thread.isAlive()) {
                this.multicastThread.interrupt();
                this.multicastThread = null;
            }
            Thread receiver = this.receiverThread;
            if (receiver != null && receiver.isAlive()) {
                this.receiverThread.interrupt();
                this.receiverThread = null;
            }
            Thread control = this.controlThread;
            if (control != null && control.isAlive()) {
                this.controlThread.interrupt();
                this.controlThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopReconnectThread();
    }

    public void pausePlayer() {
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.pause();
        }
    }

    /**
     * stopRequested is cleared in both branches. With a session playing, this only stops it and
     * marks a connection as under way; otherwise it clears that mark and starts the player at
     * once.
     */
    public void restartPlayer() {
        this.stopRequested = false;
        if (isPlaying()) {
            stopPlayback();
            setConnecting(true);
            return;
        }
        setConnecting(false);
        startPlayer();
    }

    /**
     * Does nothing when idle; when playing, it stops at once and restarts 500 ms later on the main
     * thread.
     */
    public void restartAfterDelay() {
        if (isPlaying()) {
            stopPlayback();
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackService.this.startPlayer();
                }
            }, 500);
        }
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * lastStation keeps the dropped station so release can persist it; forget also removes it from
     * the map and republishes the map.
     */
    public void disconnect(boolean forget) {
        Device2 device = this.connectedStation;
        if (device != null) {
            if (isPlaying()) {
                stopPlayback();
            }
            if (forget) {
                removeStation(device.getId());
            }
            this.lastStation = this.connectedStation;
            this.connectedStation = null;
            PlayerService playerService = this.service;
            if (playerService != null && AudioOutput.speaker == playerService.getAudioOutput()) {
                EventBus.getDefault().postSticky(new SongPosition(Song.withTitle(this.service.getString(R.string.disconnected)), 0));
            }
        }
    }

    public final void removeStation(String id) {
        this.stations.remove(id);
        EventBus.getDefault().postSticky(new CacheHolder(this.stations));
    }

    /**
     * Reads the station that release saved under "player" and the channel mode stored as an
     * ordinal, for example "0" maps to ChannelMode.values()[0]. Malformed JSON is printed and
     * skipped, but a non-numeric or out-of-range mode throws.
     */
    public final void loadPreferences() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.service);
        String string = defaultSharedPreferences.getString("player", (String) null);
        if (string != null) {
            try {
                this.lastStation = Device2.fromJson(new JSONArray(string));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String speakerModeValue = defaultSharedPreferences.getString("speaker_mode", String.valueOf(ChannelMode.Mono.ordinal()));
        this.speakerMode = ChannelMode.values()[Integer.parseInt(speakerModeValue)];
    }

    public void release() {
        stopAll();
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.interrupt();
            this.playbackThread = null;
        }
        // Unregistering first means no further events reach this instance while it is torn down.
        EventBus.getDefault().unregister(this);
        Device2 device = this.lastStation;
        if (device != null) {
            PlayerService playerService = this.service;
            if (playerService != null) {
                // Saved under "player", the key loadPreferences reads on the next construction.
                JSONArray json = device.toJson();
                //noinspection deprecation
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
                edit.putString("player", json.toString());
                edit.apply();
            }
        }
        MediaPlayer mediaPlayer = this.beepPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Clearing service and instance lets getInstance build a new object; methods that use
        // service must not be called on this one afterwards.
        this.service = null;
        instance = null;
    }

    /**
     * Lowers stream 3 by maxVolume/15 using integer division, and flag 1 (FLAG_SHOW_UI) shows the
     * system volume UI; for example, maxVolume 15 or 25 gives a step of 1.
     */
    public void volumeDown() {
        AudioManager audioManager = (AudioManager) this.service.getSystemService("audio");
        int streamVolume = audioManager.getStreamVolume(3);
        int i = this.maxVolume;
        audioManager.setStreamVolume(3, streamVolume - (i / 15), 1);
    }

    /**
     * Raises the volume by the same step that volumeDown uses.
     */
    public void volumeUp() {
        AudioManager audioManager = (AudioManager) this.service.getSystemService("audio");
        int streamVolume = audioManager.getStreamVolume(3);
        int i = this.maxVolume;
        audioManager.setStreamVolume(3, streamVolume + (i / 15), 1);
    }

    public int getVolumeLevel() {
        // Maps the stream volume onto 0–15: volume 10 with maxVolume 25 gives 150 / 25 = 6.
        return (((AudioManager) this.service.getSystemService("audio")).getStreamVolume(3) * 15) / this.maxVolume;
    }

    public void setVolumeLevel(int i) {
        ((AudioManager) this.service.getSystemService("audio")).setStreamVolume(3, (i * this.maxVolume) / 15, 1);
    }

    /**
     * Playing means the control thread is alive and reports active, and the playback thread is
     * alive as well.
     */
    public boolean isPlaying() {
        Thread thread;
        DataStreamReceiver control = this.controlThread;
        return control != null && control.isAlive() && this.controlThread.isActive() && (thread = this.playbackThread) != null && thread.isAlive();
    }

    /**
     * Returns -1 after release.
     */
    public int getBufferSize() {
        if (this.service == null) {
            return -1;
        }
        // the preference stores an index into the fixed buffer sizes
        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.service).getString("buffer_size", String.valueOf(2)))) {
            // The default index "2" yields 98304 bytes; an index outside 0–4 yields 1024, and a
            // non-numeric value throws NumberFormatException.
            case 0:
                return 8192;
            case 1:
                return 32768;
            case 2:
                return 98304;
            case 3:
                return 262144;
            case 4:
                return 1048576;
            default:
                return 1024;
        }
    }

    public ChannelMode getSpeakerMode() {
        return this.speakerMode;
    }

    /**
     * The remote side is told only when the mode changes, a session is playing and propagate is
     * true; the mode is persisted and announced in every case.
     */
    public void setSpeakerMode(ChannelMode channelMode, boolean propagate) {
        if (this.speakerMode != channelMode && isPlaying() && propagate) {
            DataStreamReceiver control = this.controlThread;
            if (control != null) {
                // The mode travels as its ordinal, the same form loadPreferences parses back.
                control.sendLines("$Psetch$", String.valueOf(channelMode.ordinal()));
            }
        }
        this.speakerMode = channelMode;
        //noinspection deprecation
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
        edit.putString("speaker_mode", String.valueOf(channelMode.ordinal()));
        edit.apply();
        EventBus.getDefault().post(new NamedTarget(this.service.getUuid(), channelMode));
    }

    /**
     * Sends "$Poffm$" only when both the old and new values are non-null and differ; for example,
     * 120 then 150 sends "150", while the first value after null sends nothing.
     */
    public void setOffset(Integer num) {
        Integer previous = this.offset;
        if (previous != null && num != null && previous.intValue() != num.intValue()) {
            DataStreamReceiver control = this.controlThread;
            if (control != null) {
                control.sendLines("$Poffm$", String.valueOf(num));
            }
        }
        this.offset = num;
        Device2 device = this.connectedStation;
        if (!(device == null || num == null)) {
            device.setOffset(num);
        }
        //noinspection deprecation
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
        // A null offset leaves the stored preference untouched, but the event is still posted.
        if (this.offset != null) {
            edit.putInt("speaker_offset", this.offset);
        }
        edit.apply();
        EventBus.getDefault().post(new NamedTimestamp(this.service.getUuid(), num));
    }

    /**
     * Waits without a timeout for the previous receiver to end before binding the port again.
     */
    public final void startReceiver() {
        Thread thread = this.receiverThread;
        if (thread != null && thread.isAlive()) {
            this.receiverThread.interrupt();
            try {
                this.receiverThread.join();
            } catch (InterruptedException unused) {
            }
        }
        try {
            // If port 42440 cannot be bound, the error is printed and no receiver thread is left
            // running.
            final ServerSocket serverSocket = new ServerSocket(42440);
            this.receiverThread = new Thread("PlayerConnectionReceiver") {
                @Override
                public void interrupt() {
                    try {
                        serverSocket.close();
                    } catch (IOException unused) {
                    }
                    super.interrupt();
                }

                @Override
                public void run() {
                    // At most two connections are served at a time; further accepted sockets wait
                    // in the executor's queue.
                    ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(2);
                    while (!isInterrupted()) {
                        try {
                            Socket accept = serverSocket.accept();
                            ConnectionHandler handler = PlaybackService.this.takeOrCreateHandler();
                            if (handler != null) {
                                handler.attach(accept, PlaybackService.this);
                                newFixedThreadPool.execute(handler);
                            }
                        } catch (IOException unused) {
                        }
                    }
                    // shutdownNow interrupts any handlers still running when the receiver stops.
                    newFixedThreadPool.shutdownNow();
                }
            };
            this.receiverThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the oldest pooled handler; the lock is released before a new handler is created.
     */
    public final ConnectionHandler takeOrCreateHandler() {
        synchronized (this.handlerPool) {
            if (!this.handlerPool.isEmpty()) {
                return (ConnectionHandler) this.handlerPool.remove(0);
            }
        }
        return new ConnectionHandler();
    }

    /**
     * The pool has no upper bound; each released handler is kept.
     */
    public void releaseHandler(ConnectionHandler connectionHandler) {
        synchronized (this.handlerPool) {
            this.handlerPool.add(connectionHandler);
        }
    }

    public Device2 getConnectedStation() {
        return this.connectedStation;
    }

    public Device2 getStation(String id) {
        return (Device2) this.stations.get(id);
    }

    /**
     * The codes are AudioManager focus constants: -3 is a transient loss where ducking is allowed,
     * -2 a transient loss, -1 a permanent loss that stops the session, and 1 a gain; other codes
     * are ignored.
     */
    @Override
    public void onAudioFocusChange(int i) {
        if (i == -3) {
            setFocusMode(AudioFocusMode.Duck);
        } else if (i == -2) {
            setFocusMode(AudioFocusMode.Mute);
        } else if (i == -1) {
            stopPlayback();
        } else if (i == 1) {
            setFocusMode(AudioFocusMode.Full);
        }
    }

    /**
     * The mode is stored and applied only to the current playback thread.
     */
    public final void setFocusMode(AudioFocusMode audioFocusMode) {
        this.focusMode = audioFocusMode;
        PlayDataThread thread = this.playbackThread;
        if (thread != null) {
            thread.setVolumeMode(audioFocusMode);
        }
    }

    /**
     * EventBus calls these onEvent methods by parameter type because the constructor registers
     * this instance; an offline announcement for the connected station disconnects it without
     * removing it from the map.
     */
    public void onEvent(Device2 device) {
        if (device != null && !device.isOnline() && device.equals(getConnectedStation())) {
            disconnect(false);
        }
    }

    /**
     * A StopEvent triggers a full release, which also unregisters from EventBus.
     */
    public void onEvent(StopEvent stopEvent) {
        release();
    }

    /**
     * The only place playState changes; it receives, among others, the commands that
     * updatePlayState posts.
     */
    public void onEvent(TransportCommand command) {
        synchronized (this.playStateLock) {
            this.playState = command;
        }
    }

    /**
     * On a switch to speaker output, shows a disconnected title if no station is connected,
     * restarts an online, idle station, and announces this device again.
     */
    public void onEvent(AudioOutput audioOutput) {
        if (audioOutput == AudioOutput.speaker) {
            if (this.connectedStation == null) {
                EventBus.getDefault().postSticky(new SongPosition(Song.withTitle(this.service.getString(R.string.disconnected)), 0));
            }
            Device2 device = this.connectedStation;
            if (device != null && device.isOnline() && !isPlaying()) {
                startPlayer();
            }
            sendHello();
        }
    }

    /**
     * Posts only on a real change in speaker output, and a media-session IllegalStateException
     * does not stop the post. Since this object is subscribed, the sticky post reaches
     * onEvent(TransportCommand), which updates playState on the posting thread; Java monitors are
     * reentrant, so taking playStateLock again there does not block.
     */
    public void updatePlayState(TransportCommand command) {
        synchronized (this.playStateLock) {
            if (command != this.playState) {
                if (this.service != null && this.service.getAudioOutput() == AudioOutput.speaker) {
                    try {
                        this.service.getMediaSession().setPlaybackState(PlaybackStateFactory.create(this.service, command, this.service.getAudioOutput()));
                    } catch (IllegalStateException unused) {
                    }
                    EventBus.getDefault().postSticky(command);
                }
            }
        }
    }

    /**
     * Brings up discovery replies, the announcement, the probe of the last station, the connection
     * receiver and the reconnect watchdog.
     */
    public void startAll() {
        startMulticastListener();
        sendHello();
        probeLocalPlayer();
        startReceiver();
        startReconnectThread();
    }

    /**
     * Empties the pending packets and, if a playback thread is alive, interrupts it and marks a
     * stop as requested; waiters in takeRequest are not notified.
     */
    public void clearQueue() {
        synchronized (this.requestQueue) {
            this.requestQueue.clear();
            if (this.playbackThread != null && this.playbackThread.isAlive()) {
                this.playbackThread.interrupt();
                this.stopRequested = true;
            }
        }
    }

    /**
     * Fallback start: when no playback thread is alive and more than 30 packets are already
     * queued, one is started before this packet is added, so the add that makes the 32nd packet
     * triggers it.
     */
    public void enqueue(AudioPacket audioPacket) {
        synchronized (this.requestQueue) {
            if ((this.playbackThread == null || !this.playbackThread.isAlive()) && queueSize() > 30) {
                startPlaybackThread();
            }
            this.requestQueue.add(audioPacket);
            this.requestQueue.notify();
        }
    }

    public final int queueSize() {
        return this.requestQueue.size();
    }

    /**
     * Waits once while the queue is empty and returns null if the queue is still empty after
     * waking, so callers must accept null; an interrupt during the wait throws
     * InterruptedException.
     */
    public AudioPacket takeRequest() throws InterruptedException {
        AudioPacket audioPacket;
        synchronized (this.requestQueue) {
            if (this.requestQueue.isEmpty()) {
                this.requestQueue.wait();
            }
            audioPacket = null;
            if (this.requestQueue.size() > 0) {
                audioPacket = (AudioPacket) this.requestQueue.remove(0);
            }
        }
        return audioPacket;
    }

    /**
     * Makes up to four TCP attempts to lastStation on port 5353, 50 ms each: failures at i = 0, 1
     * and 2 retry, and the failure at i = 3 gives up. The first success passes lastStation to
     * updateStation, which may auto-connect it.
     */
    public final void probeLocalPlayer() {
        new Thread("CheckPrevPlayer") {
            @Override
            public void run() {
                if (PlaybackService.this.lastStation != null) {
                    int i = 0;
                    while (true) {
                        Socket socket = new Socket();
                        try {
                            socket.connect(new InetSocketAddress(PlaybackService.this.lastStation.getIpAddress(), 5353), 50);
                            socket.close();
                            PlaybackService.this.updateStation(PlaybackService.this.lastStation);
                            return;
                        } catch (IOException unused) {
                            int next = i + 1;
                            if (i != 3) {
                                i = next;
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Replaces any earlier beep player and plays the beep.mp3 asset at full volume; every error is
     * swallowed.
     */
    public final void playBeep() {
        try {
            if (this.beepPlayer != null) {
                if (this.beepPlayer.isPlaying()) {
                    this.beepPlayer.stop();
                }
                this.beepPlayer.release();
            }
            this.beepPlayer = new MediaPlayer();
            AssetFileDescriptor openFd = this.service.getAssets().openFd("beep.mp3");
            this.beepPlayer.setDataSource(openFd.getFileDescriptor(), openFd.getStartOffset(), openFd.getLength());
            openFd.close();
            this.beepPlayer.prepare();
            final AtomicInteger atomicInteger = new AtomicInteger();
            this.beepPlayer.setVolume(1.0f, 1.0f);
            this.beepPlayer.start();
            // play the beep a second time once it completes
            this.beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The first completion reads 0 and restarts playback; the second reads 1 and
                    // stops, so the beep sounds exactly twice.
                    if (atomicInteger.getAndIncrement() < 1) {
                        try {
                            player.start();
                        } catch (Exception unused) {
                        }
                    }
                }
            });
        } catch (Exception unused) {
        }
    }

    /**
     * On its own thread, builds a streaming track on stream 3 at 44.1 kHz, mono (4), 16-bit PCM
     * (2), with both volumes at 0. It writes two minimum buffers of zero bytes, plays, flushes,
     * waits 300 ms and releases the track; if getMinBufferSize reports a non-positive value,
     * nothing is done.
     */
    public void playSilentTrack() {
        new Thread() {
            @Override
            public void run() {
                int minBufferSize = AudioTrack.getMinBufferSize(44100, 4, 2);
                if (minBufferSize > 0) {
                    AudioTrack audioTrack = new AudioTrack(3, 44100, 4, 2, minBufferSize, 1);
                    audioTrack.setStereoVolume(0.0f, 0.0f);
                    byte[] buffer = new byte[(minBufferSize * 2)];
                    audioTrack.write(buffer, 0, buffer.length);
                    audioTrack.play();
                    audioTrack.flush();
                    try {
                        sleep(300);
                    } catch (InterruptedException unused) {
                    }
                    audioTrack.release();
                }
            }
        }.start();
    }
}
