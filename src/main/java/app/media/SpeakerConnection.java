/*
 * Keeps one network speaker in sync with the local player over two TCP links: a short-lived
 * control socket for one-line "$…$" commands and replies, and a streaming socket handed in through
 * attachSocket. Control traffic is serialized on lock and usually opens the socket through
 * connect2 and closes it through closeControlSocketNow. Audio packets are queued by enqueuePacket
 * and written by run() on its own receiver thread, with a delay of latency minus offset. A
 * heartbeat thread watches that stream for stalls, a SocketReader applies offset and channel
 * changes sent by the speaker, and a KeepAliveTask on a shared timer can end the stream once the
 * free time is used up.
 */
package app.media;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import de.greenrobot.event.EventBus;

import app.streaming.DeviceUtils;
import app.playback.AudioPacket;
import app.playback.ChannelMode;
import app.playback.PlayerKind;
import app.playback.TransportCommand;
import player.state.AudioOutput;
import player.state.NamedTarget;
import player.state.NamedTimestamp;
import player.state.Placeholder;
import player.state.TitledFlag;
import app.security.SecurityCheck;
import s4.DeviceControl;

public class SpeakerConnection implements DeviceControl, Runnable {

    /**
     * Local copy of the speaker volume, set from "$getv$" replies and kept in step by the volume
     * commands; it is not re-read after each change.
     */
    public int volume = 0;
    public ChannelMode channel = null;
    /**
     * Upper bound that volumeUp stops counting at; volumeDown stops at 0.
     */
    public int maxVolume = 15;
    public boolean stereoEnabled = true;
    /**
     * Clock offset of the fastest round in the last accepted measureLatency run; run() subtracts
     * offset from it to get the write delay.
     */
    public long latency = 0;
    /**
     * User delay correction, always held within [-400, 400] by setOffset and applyOffset and saved
     * per speaker id.
     */
    public long offset = 0;
    /**
     * Round-trip time in ms of the accepted measurement; starts at Long.MAX_VALUE so the first
     * measurement is always accepted.
     */
    public long bestLatency = Long.MAX_VALUE;
    public String speakerName;
    public String ip;
    public int port;
    /**
     * Set while measureLatency runs, so a second call made meanwhile returns at once.
     */
    public boolean measuring;
    /**
     * Scratch buffer for the outer readLine; a reply longer than 128 bytes makes put throw
     * BufferOverflowException.
     */
    public ByteBuffer lineBuffer = ByteBuffer.allocate(128);
    /**
     * Send time of the latest "$off$" ping; measureLatency also uses it to skip runs less than
     * five seconds apart.
     */
    public long lastPingNanos = 0;
    public boolean connected = false;
    /**
     * When true, run() treats the end of the stream as a handover: it keeps the old start times,
     * skips its own reconnect request and shows no disconnect toast.
     */
    public boolean reconnecting = false;
    /**
     * Timestamp of the packet run() is writing, or -1 while the queue is empty; the heartbeat
     * compares it across beats to spot a stuck write.
     */
    public long currentTask = -1;
    /**
     * Value of currentTask seen at the previous heartbeat; the -5 start can never equal a real
     * timestamp or -1.
     */
    public long syncTime = -5;
    /**
     * Handed to the next packet written, then cleared; setReady(true) also drops every queued
     * packet.
     */
    public boolean ready;
    /**
     * Results of the previous heartbeat (connected flag and checkConnection result), used to post
     * status only on a change.
     */
    public boolean wasConnected = false;
    public boolean lastPlaying = false;
    public boolean reachable = true;
    public Thread receiverThread;
    public SocketReader reader;
    public PlayerService player;
    /**
     * Packets waiting to be written, guarded by their own monitor rather than lock; every packet
     * taken out is released exactly once, either after writing or when the queue is flushed.
     */
    public final ArrayList<AudioPacket> queue = new ArrayList<>();
    /**
     * Serializes all traffic on the control socket; Java monitors are reentrant, so commands may
     * call each other while holding it.
     */
    public final Object lock = new Object();
    /**
     * Buffered writer over the streaming socket, set by attachSocket before the receiver thread
     * starts.
     */
    public DataOutputStream out;
    public Thread heartbeatThread;
    public String speakerId = "";
    /**
     * Protocol version reported by the speaker; 0 until handshake learns it.
     */
    public int version = 0;
    public KeepAliveTask keepAliveTask;
    /** Runs the free-time cut-off of every speaker. */
    public static final Timer keepAliveTimer = new Timer("KeepAlive", true);
    /**
     * Role the speaker reports through "$getType$"; set to IncompatibleVersion for speakers at
     * version 115 or lower.
     */
    public PlayerKind connectionState = PlayerKind.Standalone;
    /**
     * Streaming socket that carries audio and speaker-initiated messages, as opposed to
     * controlSocket for commands.
     */
    public Socket socket;
    public Socket controlSocket = null;
    public ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Fixed int taken from the hash code of a constant numeric string plus 221; read only by
     * isPlayerValid.
     */
    public final int magicKey = new BigInteger("22604958347810903403610270856036115172067776790296820639176949066671845621559345786573534746968873437331706614313066967839619596691163898823379733646812811922387699859502893589448561160139927339765168811099550500115185425119568801259049751530036570981107860629290189555404661171691965472009681673311940590574812673318869541443266153148662918333969228263120974753286714934599284644167524925461766477557294884011224390696011846763113301583494470134633759370889658777998135179964809996026883399726599467860870871948643343341423952377436052140588918501069822145965441869059845141829090555424644892371500454240874139133329")
            .hashCode() + 221;
    /**
     * Free time in seconds counted from startTime (see resetSchedule); both stay null until run()
     * starts a fresh stream, and advanceBaseTime and resetSchedule unbox them.
     */
    public Long baseTime;
    public Long startTime;

    /**
     * Both constructors run handshake at once, so an unreachable speaker makes construction fail
     * with the handshake's exception before the heartbeat starts.
     */
    public SpeakerConnection(String ip, int port, PlayerService player) {
        this.player = player;
        this.ip = ip;
        this.port = port;
        initConnection();
    }

    /**
     * Like the other constructor, but seeds speakerId; handshake then replaces it with the id the
     * speaker reports.
     */
    public SpeakerConnection(String speakerId, String ip, int port, PlayerService player) {
        this.player = player;
        this.ip = ip;
        this.port = port;
        this.speakerId = speakerId;
        initConnection();
    }

    @Override
    public void setOffset(int offset) {
        // Clamps to [-400, 400]: setOffset(-650) stores -400, setOffset(120) stores 120.
        if (offset < -400) {
            this.offset = -400;
        } else if (offset > 400) {
            this.offset = 400;
        } else {
            this.offset = offset;
        }
        // Started before the value is saved, but the thread reads this.offset, which is already
        // set.
        queryOffsetAsync();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(player);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("userDefOffsetV2_" + getSpeakerId(), this.offset);
        editor.apply();
        // A new offset invalidates the delays of packets already queued, so they are dropped and
        // the next write carries ready.
        setReady(true);
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public void measureLatency(int measurements) throws IOException {
        // Runs only if no measurement is active and at least five seconds (5,000,000,000 ns) have
        // passed since the last ping.
        if (!measuring && lastPingNanos + 5000000000L <= System.nanoTime()) {
            Long serverTime;
            long deviceTime;
            measuring = true;
            synchronized (lock) {
                try {
                    // Uses the control socket with Nagle off and a one-second read timeout, so
                    // each small ping goes out at once and a silent speaker cannot hang the loop
                    // for long.
                    Socket socket = connect2();
                    socket.setTcpNoDelay(true);
                    socket.setSoTimeout(1000);
                    PrintStream out;
                    BufferedInputStream in;
                    try {
                        out = new PrintStream(socket.getOutputStream(), true);
                        in = new BufferedInputStream(socket.getInputStream(), 128);
                    } catch (NullPointerException e) {
                        // An NPE carrying exactly this message becomes an IOException for the
                        // caller; any other NPE is rethrown unchanged. The same pattern recurs in
                        // every command below.
                        if ("throw with null exception".equals(e.getMessage()))
                            throw new IOException(e);
                        throw e;
                    }
                    long minNetworkTime = Long.MAX_VALUE;
                    long bestOffset = 0;
                    // Each round sends "$off$" and reads back one numeric line; a non-numeric
                    // reply, or a null one, fails Long.parseLong and skips the round without
                    // updating the best values.
                    for (int i = 0; i < measurements; i++) {
                        out.println("$off$");
                        out.flush();
                        lastPingNanos = System.nanoTime();
                        try {
                            serverTime = Long.parseLong(readLine(in));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        deviceTime = System.nanoTime();
                        // Round-trip time in milliseconds, e.g. a reply 12,400,000 ns after the
                        // ping gives 12.
                        final long networkTime = (deviceTime - lastPingNanos) / 1000 / 1000;
                        // keep the clock offset of the fastest round trip
                        if (minNetworkTime > networkTime) {
                            minNetworkTime = networkTime;
                            // Offset is the ping time minus the reported value, scaled by
                            // 1,000,000, plus two thirds of the round trip; a 12 ms round trip
                            // adds 8.
                            final long thisOffset = (long) (((lastPingNanos - serverTime) / 1000 / 1000) + (networkTime / 1.5));
                            bestOffset = thisOffset;
                        }
                    }
                    // Accepts the new result if its round trip is at most 10 ms worse than the
                    // stored best, or if it moves latency by more than that round trip. With best
                    // 15: a 22 ms result passes (12 <= 15); a 30 ms one passes only if it shifts
                    // latency by over 30.
                    if (minNetworkTime - 10 <= getMaxLatency() || Math.abs(getLatency() - bestOffset) > minNetworkTime) {
                        setLatency(bestOffset);
                        setBestLatency(minNetworkTime);
                    }
                    // Restores Nagle before the streams and socket are closed, so the next command
                    // that reuses this socket object is unaffected.
                    socket.setTcpNoDelay(false);
                    out.close();
                    in.close();
                    closeControlSocketNow();
                } finally {
                    // Cleared even when a read times out or throws, so later measurements are not
                    // blocked forever.
                    measuring = false;
                }
            }
        }
    }

    @Override
    public void applyChannel(ChannelMode channel) throws IOException {
        // Local state and event first, then the speaker; if sending fails the local channel has
        // already changed.
        setChannel(channel);
        sendChannel(channel);
    }

    public long getMaxLatency() {
        // Returns the round-trip time of the accepted measurement, not a latency value;
        // measureLatency compares new round trips against it.
        return bestLatency;
    }

    @Override
    public void sendMessage(String msg) throws IOException {
        PrintStream out;
        synchronized (lock) {
            Socket socket = connect2();
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$um$");
            // Each newline becomes two backslashes and an n, so a multi-line message still fits in
            // the single line the protocol reads.
            out.println(msg.replace("\n", "\\\\n"));
            closeControlSocketNow();
        }
    }

    @Override
    public boolean isStereoEnabled() {
        return stereoEnabled;
    }

    public int fetchVolume() throws IOException {
        synchronized (lock) {
            try {
                Socket socket = connect2();
                PrintStream out;
                BufferedInputStream in;
                try {
                    out = new PrintStream(socket.getOutputStream(), true);
                    in = new BufferedInputStream(socket.getInputStream(), 128);
                } catch (NullPointerException e) {
                    if ("throw with null exception".equals(e.getMessage()))
                        throw new IOException(e);
                    throw e;
                }
                out.println("$getv$");
                String volumeStr = readLine(in);
                // Only a digits-only reply is parsed; a reply of spaces trims to "" and a value
                // too big for int both raise NumberFormatException, which ends in the IOException
                // below.
                if (volumeStr != null && TextUtils.isDigitsOnly(volumeStr)) {
                    try {
                        volume = Integer.valueOf(volumeStr);
                        return volume;
                    } catch (NumberFormatException ignored) {
                    }
                }
                throw new IOException("getVolume - Invalid value received: " + volumeStr);
            } finally {
                // The finally closes the control socket on success and on every failure path.
                closeControlSocketNow();
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        if (receiverThread != null)
            receiverThread.interrupt();

        connected = false;
        socket = null;
        // Pending packets are released here because run() will no longer take them.
        synchronized (queue) {
            while (!queue.isEmpty())
                queue.remove(0).release();
        }
    }

    @Override
    public ChannelMode fetchChannel() throws IOException {
        synchronized (lock) {
            try {
                Socket socket = connect2();
                // Three-second read timeout, so a speaker that never answers raises an IOException
                // instead of blocking while lock is held.
                socket.setSoTimeout(3000);
                PrintStream out;
                BufferedInputStream in;
                try {
                    out = new PrintStream(socket.getOutputStream(), true);
                    in = new BufferedInputStream(socket.getInputStream(), 128);
                } catch (NullPointerException e) {
                    if ("throw with null exception".equals(e.getMessage()))
                        throw new IOException(e);
                    throw e;
                }
                out.println("$getch$");
                String channelStr = readLine(in);
                int ch;
                if (!TextUtils.isEmpty(channelStr) && TextUtils.isDigitsOnly(channelStr)) {
                    try {
                        ch = Integer.valueOf(channelStr);
                        // The reply is an ordinal of ChannelMode; a digit string outside its
                        // range, such as "7" with three modes, falls through to the IOException.
                        if (ch >= 0 && ch < ChannelMode.values().length) {
                            setChannel(ChannelMode.values()[ch]);
                            return ChannelMode.values()[ch];
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    throw new IOException("getChannelConf - Invalid value received: " + channelStr);
                }
                throw new IOException("getChannelConf - Invalid value received: " + channelStr);
            } finally {
                closeControlSocketNow();
            }
        }
    }

    @Override
    public int getSpeakerCount() {
        // Both branches give 1: one connection object always stands for one speaker.
        return isConnected() ? 1 : 1;
    }

    @Override
    public void volumeDown() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            // Control socket is left open here; the next connect2 reuses it while it stays open to
            // the same address.
            out.println("$decv$");
            if (volume > 0)
                --volume;
        }
    }

    @Override
    public void publishStatus() {
        EventBus.getDefault().post(new TitledFlag(getSpeakerId(), isConnected()));
    }

    /**
     * Takes lock so the socket is not closed in the middle of another thread's command; closing
     * also ends streams made from it.
     */
    public final void closeControlSocketNow() {
        synchronized (lock) {
            if (controlSocket != null && controlSocket.isConnected()) {
                try {
                    controlSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void volumeUp() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$incv$");
            // Mirrors volumeDown: the local copy stops at maxVolume even if the speaker goes
            // higher.
            if (volume < maxVolume)
                ++volume;
        }
    }

    public final void initConnection() {
        // Reader must exist before any streaming socket arrives, since attachSocket hands the
        // socket to it.
        reader = new SocketReader();
        handshake();
        startHeartbeat();
    }

    @Override
    public boolean isNetworkDevice() {
        return true;
    }

    /** The list shows the speaker's own volume, read again each time it is shown. */
    @Override
    public void startPolling() {
        try {
            fetchVolume();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void stopPolling() {
    }

    // integrity check: valid if the player hash matches, otherwise only within a grace period after install
    public boolean isPlayerValid() {
        boolean value = true;
        try {
            if (null != player) {
                int crc = PlayerServiceProxy.computeSignatureHash(player);
                int c2;
                SecurityCheck.getInstance();
                // First accepted value: magicKey minus the check result; the second one is the
                // check result plus a constant. If the hash matches neither, validity lasts only
                // 21,723,453 ms after install.
                c2 = magicKey - SecurityCheck.computeCheck(1);
                if (crc != c2) {
                    SecurityCheck.getInstance();
                    int c1 = SecurityCheck.computeCheck(1) + 1286825018;
                    if (crc != c1) {
                        if (System.currentTimeMillis() - DeviceUtils.getInstallTime(player) > 21723453) {
                            value = false;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return value;
    }

    @Override
    public void connect() throws IOException {
        PrintStream out;
        // a stream asked for anew starts with its own time
        reconnecting = false;
        synchronized (lock) {
            // Handshake first refreshes id, version, name and offset, then the speaker is told who
            // is asking and to connect.
            handshake();
            Socket socket = connect2();
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            sendPlayerId(out);
            out.println("$con$");
            closeControlSocketNow();
        }
    }

    /**
     * Read by run() for each packet written; cleared right after that write.
     */
    public final boolean isReady() {
        return ready;
    }

    @Override
    public String getSpeakerId() {
        return speakerId;
    }

    /**
     * Unlike publishStatus, posts the value given rather than reading isConnected.
     */
    public final void postStatus(boolean connected) {
        EventBus.getDefault().post(new TitledFlag(getSpeakerId(), connected));
    }

    @Override
    public void destroy() {
        // Control socket first, then the stream and queue; the heartbeat is stopped last, so it
        // cannot be mid-check on a half-closed connection for long.
        closeSocket();
        disconnect();
        if (null != heartbeatThread)
            heartbeatThread.interrupt();
    }

    @Override
    public void sendDisconnect() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            // Player id goes before the command, as in the other commands that act for this
            // player.
            sendPlayerId(out);
            out.println("$disc$");
            closeControlSocketNow();
        }
    }

    /**
     * Reads bytes up to '\n' or end of stream and decodes them as UTF-8, trimmed. An empty line
     * and an immediate end of stream both give null, so callers treat them alike.
     */
    public final synchronized String readLine(BufferedInputStream in) throws IOException {
        char character;
        ((Buffer) lineBuffer).clear();
        while (true) {
            int ch = in.read();
            if (ch == -1) {
                break;
            }
            character = (char) ch;
            if ('\n' == character)
                break;
            lineBuffer.put((byte) ch);
        }
        if (lineBuffer.position() == 0)
            return null;
        return new String(lineBuffer.array(), 0, lineBuffer.position(), "UTF-8").trim();
    }

    public void advanceBaseTime(long currentTime) {
        // Extends the free time by the given seconds and re-arms the cut-off; needs run() to have
        // set baseTime first, or unboxing throws.
        baseTime += currentTime;
        resetSchedule();
    }

    /**
     * Same steps as connect but sends "$recon$"; it does not touch the reconnecting flag.
     */
    public void reconnect() throws IOException {
        synchronized (lock) {
            handshake();
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            sendPlayerId(out);
            out.println("$recon$");
            closeControlSocketNow();
        }
    }

    public final String getSpeakerName(Socket socket) throws IOException {
        BufferedInputStream in;
        synchronized (lock) {
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            // The reply line is the name; the command is sent as UTF-8 so the exchange matches the
            // name's encoding.
            out.println("$getName$");
            return readLine(in);
        }
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public long getLatency() {
        return latency;
    }

    public final Boolean getStereoSetting(Socket socket) throws IOException {
        BufferedInputStream in;
        synchronized (lock) {
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$getStSp$");
            // parseBoolean gives false for null and for anything other than "true" in any case, so
            // a missing reply turns stereo off.
            return Boolean.parseBoolean(readLine(in));
        }
    }

    @Override
    public void handshake() {
        try {
            synchronized (lock) {
                Socket socket = connect2();
                socket.setSoTimeout(8000);
                PrintStream out;
                try {
                    out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                } catch (NullPointerException e) {
                    if ("throw with null exception".equals(e.getMessage()))
                        throw new IOException(e);
                    throw e;
                }
                sendPlayerState(out);
                final String speakerInfo = getSpeakerInfo(socket);
                int semIndex;
                if (null == speakerInfo) {
                    closeControlSocketNow();
                    // No id reply means the speaker is not answering; the socket is closed before
                    // the failure leaves the method.
                    throw new IOException("speaker unreachable: " + getIp());
                }
                // Info comes as id_version split at the first '_', e.g. "abc_131" gives id "abc"
                // and version 131; a non-numeric suffix throws NumberFormatException out of
                // handshake.
                semIndex = speakerInfo.indexOf('_');
                if (semIndex > -1) {
                    speakerId = speakerInfo.substring(0, semIndex);
                    version = Integer.parseInt(speakerInfo.substring(semIndex + 1, speakerInfo.length()));
                } else {
                    speakerId = speakerInfo;
                    int versionn = getSpeakerVersion(socket);
                    // Older speakers send a bare id; a missing or non-numeric version reply gives
                    // -1, which leaves version unchanged.
                    if (versionn > 0) {
                        version = versionn;
                    }
                }
                // Speakers above 115 answer the newer queries; the rest get IncompatibleVersion,
                // the older name exchange and stereo on.
                if (version > 115) {
                    PlayerKind type = getConnectionType(socket);
                    // A null type (non-digit reply) keeps the previous connectionState.
                    if (null != type)
                        connectionState = type;
                    speakerName = getSpeakerName(socket);
                    stereoEnabled = getStereoSetting(socket);
                } else {
                    connectionState = PlayerKind.IncompatibleVersion;
                    speakerName = getDeviceName(socket);
                    stereoEnabled = true;
                }
                // Restores the user offset saved for this id (default 0), so an id change can
                // bring a different value.
                offset = PreferenceManager.getDefaultSharedPreferences(player).getLong("userDefOffsetV2_" + getSpeakerId(), 0);
                sendOffset(out);
                // Speakers at versions 1 to 129 get an update prompt both as a local toast and as
                // a message shown on the speaker, with the first '$' of the text replaced by the
                // store link.
                if (version > 0 && version < 130) {
                    player.showFormattedToast(R.string.updateSpeakerApp,
                            speakerName);
                    try {
                        sendMessage(player.getString(R.string.updateSpeakerApp).replaceFirst("\\$",
                                player.getString(R.string.linkToAppStore)));
                    } catch (IOException ignored) {
                    }
                }
                // sendMessage above closes the control socket, so connect2 inside fetchVolume
                // opens a fresh one.
                fetchVolume();
                closeControlSocketNow();
            }
        } catch (Throwable t) {
            // Checked exceptions escape through sneakyThrow although handshake declares none;
            // callers such as the constructors and reconfigure see them unchanged.
            throw sneakyThrow(t);
        }
    }

    @Override
    public ChannelMode getChannel() {
        return channel;
    }

    public final PlayerKind getConnectionType(Socket socket) throws IOException {
        synchronized (lock) {
            PrintStream out;
            BufferedInputStream in;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$getType$");
            String typeStr = readLine(in);
            // The reply indexes PlayerKind; an index out of range becomes an IOException, while a
            // missing or non-digit reply gives null.
            if (typeStr != null && TextUtils.isDigitsOnly(typeStr)) {
                try {
                    return PlayerKind.values()[Integer.valueOf(typeStr)];
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            return null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    public final String getSpeakerInfo(Socket socket) throws IOException {
        BufferedInputStream in;
        synchronized (lock) {
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$idS$");
            return readLine(in);
        }
    }

    @Override
    public void enqueuePacket(AudioPacket packet) {
        // Null is ignored. Retained before queuing because run() and the flush loops release each
        // packet once when done with it.
        if (packet != null) {
            packet.retain();
            synchronized (queue) {
                queue.add(packet);
                // Wakes run(), which waits on queue while it is empty.
                queue.notify();
            }
        }
    }

    public final int getSpeakerVersion(Socket socket) throws IOException {
        synchronized (lock) {
            PrintStream out;
            BufferedInputStream in;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$getVersion$");
            String versionStr = readLine(in);
            if (versionStr != null && TextUtils.isDigitsOnly(versionStr)) {
                try {
                    return Integer.valueOf(versionStr);
                } catch (NumberFormatException e) {
                    throw new IOException(e);
                }
            }
            // -1 marks no usable reply; handshake keeps its version only when the result is
            // positive.
            return -1;
        }
    }

    @Override
    public boolean checkConnection() {
        // Connected means the stream is up, so no probe is needed; otherwise reachability is
        // tested by opening the control socket.
        if (isConnected()) {
            return true;
        } else {
            try {
                connect2();
                reachable = true;
                return true;
            } catch (Exception exception) {
                try {
                    // One retry after 500 ms; an interrupt during the wait reports unreachable
                    // without disconnecting, and a second IOException also disconnects.
                    Thread.sleep(500);
                    connect2();
                    reachable = true;
                    return true;

                } catch (InterruptedException e) {
                    reachable = false;
                    return false;
                } catch (IOException e) {
                    disconnect();
                    reachable = false;
                    return false;
                }
            } finally {
                // Runs on every path, so a probe never leaves the control socket open, the early
                // true return aside.
                closeControlSocketNow();
            }
        }
    }

    public String getDeviceName(Socket socket) throws IOException {
        synchronized (lock) {
            PrintStream out;
            BufferedInputStream in;
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                in = new BufferedInputStream(socket.getInputStream(), 128);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$dn$");
            // Old-protocol exchange: the speaker's name comes back first, then this player's own
            // name is sent to it.
            final String name = readLine(in);
            out.println(player.getDeviceName());
            return name;
        }
    }

    @Override
    public void sendSong(Song song) {
        try {
            synchronized (lock) {
                Socket socket = connect2();
                PrintStream out;
                try {
                    out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                } catch (NullPointerException e) {
                    if ("throw with null exception".equals(e.getMessage()))
                        throw new IOException(e);
                    throw e;
                }
                // Song metadata is sent as one JSON line after the player id.
                sendPlayerId(out);
                out.println("$setSong$");
                out.println(song.toJsonBasic());
                closeControlSocketNow();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void sendChannel(ChannelMode channel) throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$setch$");
            // Channels travel as ChannelMode ordinals, the same encoding fetchChannel and
            // SocketReader parse.
            out.println(channel.ordinal());
            closeControlSocketNow();
        }
    }

    @Override
    public String getName() {
        return speakerName;
    }

    public final void sendHold() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$hmld$");
            closeControlSocketNow();
        }
    }

    @Override
    public void wakeUp() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            // A player already streaming to this speaker is known to it; otherwise it identifies
            // itself first.
            if (!isConnected())
                sendPlayerId(out);
            out.println("$wu$");
            closeControlSocketNow();
        }
    }

    public final void sendPlayerState(PrintStream out) {
        // Order is fixed: uuid, device name, app version code, and whether the audio output is
        // something other than the speaker.
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(player.getUuid());
        jsonArray.put(player.getDeviceName());
        jsonArray.put(PlayerService.appVersionCode);
        jsonArray.put(AudioOutput.speaker != player.getAudioOutput());

        synchronized (lock) {
            out.println("$setPlayer$");
            out.println(jsonArray);
        }
    }

    public final DataOutputStream getOutputStream() throws IOException {
        // A missing or unconnected stream makes the speaker get a reconnect request, yet this call
        // still throws, which ends the write loop in run().
        if (socket == null || !socket.isConnected()) {
            reconnect();
            throw new IOException("Socket closed: " + getIp());
        }
        return out;
    }

    public final void sendPlayerId(PrintStream out) {
        synchronized (lock) {
            out.println("$idP$");
            out.println(player.getUuid());
        }
    }

    @Override
    public void pause() throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            sendPlayerId(out);
            out.println("$diqu$");
            closeControlSocketNow();
        }
    }

    @Override
    public void setVolume(int volume) throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true);
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            out.println("$setv$");
            out.println(volume);
            this.volume = volume;
        }
    }

    public final void queryOffsetAsync() {
        // Runs on a new thread so setOffset does not wait on the network; it still waits for lock,
        // and failures are only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        Socket socket = connect2();
                        PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                        sendPlayerId(out);
                        sendOffset(out);
                        closeControlSocketNow();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public final void sendOffset(PrintStream out) {
        synchronized (lock) {
            out.println("$setOffM$");
            out.println(getOffset());
        }
    }

    @Override
    public void run() {
        // Highest Android and Java thread priorities, so audio writes are not delayed by other
        // threads.
        android.os.Process.setThreadPriority(-19);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        connected = true;

        // ###check if resuming speaker###
        if (!reconnecting) {
            startTime = System.currentTimeMillis();
            baseTime = player.getGlobalCounter();
            PlayerServiceProxy.showFormattedToast(R.string.speakerConnectedTemplate,
                    getName());
            resetSchedule();
        }
        // A speaker joining while the player is not playing is paused at once.
        if (!TransportCommand.Play.equals(player.getPlayState())) {
            try {
                pause();
            } catch (IOException ignored) {
            }
        }
        reconnecting = false;
        player.updateSpeakerCounts();
        postStatus(connected);
        try {
            // Two quick measurements give a first latency; skipped if one ran within the last five
            // seconds.
            measureLatency(2);
        } catch (IOException ignored) {
        }
        try {
            while (!receiverThread.isInterrupted()) {
                AudioPacket packet;
                synchronized (queue) {
                    // Waits until enqueuePacket notifies; currentTask -1 marks this idle wait so
                    // the heartbeat does not see it as stuck.
                    while (queue.isEmpty()) {
                        currentTask = -1;
                        queue.wait();
                    }
                    packet = queue.remove(0);
                }
                if (packet != null) {
                    currentTask = packet.getTimestamp();
                    // Write delay is latency minus offset, e.g. latency 120 and offset -30 give
                    // 150.
                    packet.writeTo(getOutputStream(), getLatency() - getOffset(), isReady());
                    packet.release();
                    // Only the first packet written after a setReady(true) carries ready.
                    setReady(false);
                } else {
                    currentTask = -1;
                    Thread.sleep(10);
                }
            }
        } catch (Exception ignore) {
            // Any failure, including the interrupt from disconnect or attachSocket, ends the
            // session through disconnect.
            disconnect();
        } finally {
            connected = false;
            postStatus(connected);
            // A stream that ended without a handover asks the speaker to reconnect; the interrupt
            // flag is cleared first so the one-second sleep is not cut short.
            if (!reconnecting) {
                try {
                    reconnect();
                    Thread.interrupted();
                    Thread.sleep(1000);
                } catch (Exception ignore) {
                }
            }
            // Read again after the wait: attachSocket sets reconnecting when a new stream arrives,
            // which suppresses the toast and keeps the cut-off timer.
            if (!reconnecting) {
                if (AudioOutput.speaker != player.getAudioOutput()) {
                    PlayerServiceProxy.showFormattedToast(
                            R.string.speakerDisconnectedTemplate, getName());
                    if (null != keepAliveTask)
                        keepAliveTask.cancel();
                }
            }
            player.updateSpeakerCounts();
            player.handleDisconnect();
        }
    }

    /**
     * Reuses the control socket while it is open and still points at the current ip and port;
     * otherwise the old one is closed and a new one connects with a two-second timeout.
     */
    public final Socket connect2() throws IOException {
        synchronized (lock) {
            if (controlSocket == null || controlSocket.isClosed() || controlSocket.getPort() != port
                    || !controlSocket.getInetAddress().getHostAddress().equals(ip)) {
                closeControlSocketNow();
                controlSocket = new Socket();
                controlSocket.connect(new InetSocketAddress(ip, port), 2000);
            }
            return controlSocket;
        }
    }

    public final void setChannel(ChannelMode channel) {
        // An unchanged channel returns early, so no event is posted and the queue is kept.
        if (this.channel == channel)
            return;
        // Moving into or out of Stereo changes what queued packets hold, so they are dropped.
        if (ChannelMode.Stereo == channel || ChannelMode.Stereo == this.channel) {
            setReady(true);
        }
        this.channel = channel;
        player.updateSpeakerCounts();
        EventBus.getDefault().post(new NamedTarget(getSpeakerId(), channel));
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    public void setBestLatency(long bestLatency) {
        this.bestLatency = bestLatency;
    }

    @Override
    public void setStereoPlayback(boolean enabled) throws IOException {
        synchronized (lock) {
            Socket socket = connect2();
            PrintStream out;
            try {
                out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            } catch (NullPointerException e) {
                if ("throw with null exception".equals(e.getMessage()))
                    throw new IOException(e);
                throw e;
            }
            sendPlayerId(out);
            out.println("$setStPl$");
            // The value sent comes from the audio output: "true" when it is not the speaker.
            out.println(AudioOutput.speaker != player.getAudioOutput() ? "true" : "false");
            closeControlSocketNow();
        }
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setReady(boolean ready) {
        // Flush happens before the flag is set, so the next packet queued is the first one to
        // carry ready.
        if (ready) {
            synchronized (queue) {
                while (!queue.isEmpty())
                    queue.remove(0).release();
            }
        }
        this.ready = ready;
    }

    @Override
    public void attachSocket(Socket connection) {
        if (receiverThread != null && receiverThread.isAlive()) {
            reconnecting = true;
            receiverThread.interrupt();
            try {
                receiverThread.join();
            } catch (InterruptedException ignore) {
            }
            synchronized (queue) {
                while (!queue.isEmpty())
                    queue.remove(0).release();
            }
        }
        // An old streaming socket still connected is closed, also as a handover.
        if (socket != null && socket.isConnected()) {
            reconnecting = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = connection;
        // setSocket closes the reader's previous socket, which ends its previous loop, before the
        // new one starts reading on the executor.
        reader.setSocket(connection);
        executor.execute(reader);
        try {
            // Latency and channel are fetched before the writer starts, and out is set before the
            // thread starts so getOutputStream sees it.
            measureLatency(3);
            fetchChannel();
            out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), 16384));
            receiverThread = new Thread(this, "CS" + getIp());
            receiverThread.start();
        } catch (IOException ignore) {
            disconnect();
        }
    }

    /**
     * With the new ip or port, connect2 no longer matches the cached socket and opens a new one
     * for the handshake.
     */
    public void reconfigure(String ip, int port) {
        this.ip = ip;
        this.port = port;
        handshake();
    }

    /**
     * Speaker-initiated offset change. An unchanged value returns before anything is stored or
     * measured. The clamp is the same [-400, 400] as setOffset, but the posted event carries
     * offset as received.
     */
    public final void applyOffset(long offset) {
        if (this.offset == offset) {
            return;
        }
        if (offset < -400) {
            this.offset = -400;
        } else if (offset > 400) {
            this.offset = 400;
        } else {
            this.offset = offset;
        }
        // Saved under the same per-id key as setOffset, so handshake restores it next time.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(player);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("userDefOffsetV2_" + getSpeakerId(), this.offset);
        editor.apply();
        EventBus.getDefault().post(new NamedTimestamp(getSpeakerId(), offset));
        try {
            // Latency is remeasured, unless one ran in the last five seconds, and queued packets
            // are dropped so playback picks up the new offset.
            measureLatency(3);
        } catch (IOException ignored) {
        }
        setReady(true);
    }

    /**
     * Unlike closeControlSocketNow, closes without taking lock, so destroy does not wait on a
     * command in progress.
     */
    public final void closeSocket() {
        if (controlSocket != null && controlSocket.isConnected()) {
            try {
                controlSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Starts at most one heartbeat per connection; a call while one is alive returns.
     */
    public final synchronized void startHeartbeat() {
        if (null != heartbeatThread && heartbeatThread.isAlive())
            return;
        heartbeatThread = new Thread(getIp() + ":hbeat") {
            public void run() {
                boolean playing, playing2;
                long counter;
                int loops = 0;
                while (!isInterrupted()) {
                    try {
                        // Beats every 3 s after the last check found the speaker reachable, every
                        // 30 s otherwise.
                        if (lastPlaying)
                            sleep(3000);
                        else
                            sleep(30000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    playing = isConnected();
                    if (playing) {
                        ++loops;
                        counter = currentTask;
                        // no progress since the last beat: the stream is stuck
                        if (counter >= 0 && counter == syncTime)
                            SpeakerConnection.this.disconnect();
                        else {
                            syncTime = counter;
                            // Every 100th connected beat (about five minutes at 3 s) remeasures
                            // latency.
                            if (loops % 100 == 0)
                                try {
                                    measureLatency(2);
                                } catch (IOException ignored) {
                                }
                        }
                    }
                    playing2 = isConnected();
                    playing = checkConnection();
                    // Status is posted only when reachability or the connected state changed since
                    // the last beat.
                    if (playing != lastPlaying || playing2 != wasConnected) {
                        publishStatus();
                    }
                    lastPlaying = playing;
                    wasConnected = playing2;
                }
            }
        };
        heartbeatThread.start();
    }

    @Override
    public boolean isReachable() {
        return isConnected() || reachable;
    }

    /**
     * Cancels any pending cut-off and, unless the selection holds Boolean.TRUE and the player
     * passes isPlayerValid, arms a new one.
     */
    public final void resetSchedule() {
        if (null != keepAliveTask)
            keepAliveTask.cancel();
        // Without the upgrade, the stream ends when the free time (baseTime, in seconds from
        // the start of the stream) is used up.
        if (!PlayerServiceProxy.getSelectedItems().contains(Boolean.TRUE) || !isPlayerValid()) {
            keepAliveTask = new KeepAliveTask();
            // Delay is the end of the free time minus now, floored at 0: with baseTime 600 and 100
            // s gone since startTime, it fires in 500,000 ms.
            keepAliveTimer.schedule(keepAliveTask, Math.max(0, startTime + baseTime * 1000 - System.currentTimeMillis()));
        }
    }

    // rethrows checked exceptions from methods whose interface signature declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast checks nothing and the original throwable is thrown as
        // is; the return type only lets call sites write throw.
        throw (T) thrown;
    }

    /**
     * Reads lines the speaker sends on the streaming socket and applies offset and channel changes
     * from it.
     */
    public class SocketReader implements Runnable {
        /**
         * Separate 256-byte buffer from the outer readLine, so this thread and control commands do
         * not share one.
         */
        public ByteBuffer buffer = ByteBuffer.allocate(256);
        public Socket socket;

        /**
         * Same reading rule as the outer readLine, but without trim, which is why commands are
         * matched with startsWith.
         */
        public final synchronized String readLine(BufferedInputStream in) throws IOException {
            char character;
            ((Buffer) buffer).clear();
            while (true) {
                int ch = in.read();
                if (ch == -1) {
                    break;
                }
                character = (char) ch;
                if ('\n' == character)
                    break;
                buffer.put((byte) ch);
            }
            if (buffer.position() == 0)
                return null;
            return new String(buffer.array(), 0, buffer.position(), "UTF-8");
        }

        @Override
        public void run() {
            // Keeps the socket it started with, so a setSocket made meanwhile cannot make finally
            // close the new one.
            final Socket ownSocket = socket;
            try {
                String flag;
                final BufferedInputStream in = new BufferedInputStream(
                        socket.getInputStream(), 128);
                while ((flag = readLine(in)) != null) {
                    // "$Poffm$" is followed by a line holding the new offset; a non-numeric value
                    // is ignored.
                    if (flag.startsWith("$Poffm$")) {
                        flag = readLine(in);
                        if (flag != null) {
                            try {
                                applyOffset(Long.parseLong(flag));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    } else if (flag.startsWith("$Psetch$")) {
                        flag = readLine(in);
                        if (flag != null) {
                            try {
                                // An index outside ChannelMode is not a NumberFormatException, so
                                // it ends the loop through the outer catch and closes the socket.
                                setChannel(ChannelMode.values()[Integer.valueOf(flag)]);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
            } finally {
                // Whether the loop ended by end of stream or error, the socket is closed unless
                // already closed.
                if (ownSocket.isClosed())
                    return;
                try {
                    ownSocket.close();
                } catch (IOException ignored) {
                }
            }


        }

        public void setSocket(Socket socket) {
            // Closing the previous socket ends the read loop still running on it.
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
            }
            this.socket = socket;
        }
    }

    public class KeepAliveTask extends TimerTask {
        @Override
        public void run() {
            // Fires at the end of the free time. With no selected items or an invalid player, the
            // speaker is held, told to disconnect and shown the error text, and the stream is
            // closed.
            if (PlayerServiceProxy.getSelectedItems().isEmpty() || !isPlayerValid()) {
                // the stream that ends here is not resumed (run() skips its reconnect)
                reconnecting = true;
                EventBus.getDefault().post(new Placeholder());
                try {
                    sendHold();
                    sendDisconnect();
                    // Short pause between the disconnect command and the message that follows it.
                    Thread.sleep(300);
                    SpeakerConnection.this.sendMessage(player.getPlaybackErrorText());
                } catch (IOException | InterruptedException e) {
                } finally {
                    // Runs even if the commands fail, so the stream always closes and the error is
                    // always shown.
                    disconnect();
                    PlayerServiceProxy.showPlaybackError();
                }
            }
        }
    }
}
