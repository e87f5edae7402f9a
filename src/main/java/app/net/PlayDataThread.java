/*
 * Runs a high-priority playback loop that takes timestamped audio packets from the host service
 * and writes them to an AudioTrack. It builds a new track when a packet is a key frame, when no
 * usable track exists, or when the packet's channel mask differs from the track's. Each packet is
 * then waited for, written, or dropped according to its timestamp. A second thread checks the
 * current track every five seconds and releases it through clearTrack when drift or a check count
 * reaches a limit set by the sync mode preference. replaceTrack is the only place that assigns
 * audioTrack, and most track access runs in blocks synchronized on "ATLock".
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Process;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import app.playback.AudioFocusMode;
import app.playback.AudioPacket;
import app.playback.SmoothingLevel;
import app.playback.TransportCommand;
import app.streaming.DeviceUtils;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;

import player.state.AudioOutput;
import player.state.CountHolder;
import player.state.OptionalFlag;
import player.state.TitledCount;

/**
 * Player thread that takes audio packets from the playback service and writes them
 * to an AudioTrack, keeping playback in sync with the packet timestamps
 */
public class PlayDataThread extends Thread {

    /**
     * Static, so shared by every instance; each constructor overwrites it, and all instances then
     * use the latest service.
     */
    public static PlaybackService host;
    /**
     * Static, so it survives across instances; every successful write resets it to 0, and after
     * the loop ends run asks the host to stop playback when it exceeds 5.
     */
    public static int errorCount;
    /**
     * Offset in milliseconds added to the track's head position to get the stream position; set
     * when a track is created and shifted by run when the two differ by more than 100 ms.
     */
    public long syncTime = 0;
    public AudioTrack audioTrack = null;
    public boolean stopped = false;
    public long playbackPosition = 0;
    public Thread watchThread;
    /**
     * Subtracted from each packet timestamp before the wait is computed; derived from buffer size,
     * channels, sample rate and bits whenever a track is created.
     */
    public long latencyOffset;
    /**
     * Bytes of late packets seen since the last on-time packet; set to 256*180 = 46080 for a new
     * track, so the first late packet can already be dropped.
     */
    public int bytesQueued;
    /**
     * Wait slack in milliseconds, adapted by each 5 ms sleep to the measured step minus 5, never
     * below 5, so the wait loop stops earlier when sleeps overshoot.
     */
    public long sleepMargin = 5L;
    public AudioFocusMode volumeMode = AudioFocusMode.Full;
    public AudioTrack.OnPlaybackPositionUpdateListener positionListener;

    /**
     * The watcher starts here, before this thread is started.
     */
    public PlayDataThread(PlaybackService svc) {
        super("PlayDataPackagesThread");
        PlayDataThread.host = svc;
        startWatchThread();
    }

    public final AudioTrack getAudioTrack() {
        // String literals are interned, so every synchronized ("ATLock") block in this class,
        // across all instances, locks the same monitor; the nested blocks work because Java
        // monitors are reentrant.
        synchronized ("ATLock") {
            return audioTrack;
        }
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    /**
     * Every five seconds checks the drift of the current track and releases the track
     * when it exceeds the limit of the selected sync mode
     */
    public final void startWatchThread() {
        if (watchThread == null || !watchThread.isAlive()) {
            // The watcher's fields persist between checks. drift accumulates, per check, the
            // wall-clock time between two track timestamps minus the playback time implied by the
            // frames played, both in milliseconds.
            watchThread = new Thread("audiotrackWatchThread") {
                public double drift = 0.0;
                public AudioTrack lastTrack = null;
                public long lastFramePosition = 0;
                public long lastNanoTime = 0;

                @Override
                public void run() {
                    int iterCount = 0;
                    while (!isInterrupted()) {
                        try {
                            //noinspection BusyWait
                            Thread.sleep(5000);
                            SmoothingLevel mode = currentSyncMode();
                            AudioTrack track = getAudioTrack();
                            // Skipped checks do not raise iterCount, so only checks made with a
                            // track and sync enabled count.
                            if (track == null || mode == SmoothingLevel.Off) continue;
                            iterCount += 1;
                            // Where DeviceUtils.isSupported is true, the decision uses measured
                            // drift; otherwise the track is released on a fixed schedule.
                            if (DeviceUtils.isSupported()) {
                                AudioTimestamp outTimestamp = new AudioTimestamp();
                                if (!track.getTimestamp(outTimestamp)) continue;
                                long framePosition = outTimestamp.framePosition;
                                // For example, 220500 frames at 44100 Hz give 5000 ms of track
                                // time. If the two timestamps are 5010 ms apart, drift grows by 10
                                // ms.
                                double trackDelay =
                                        ((framePosition - lastFramePosition) * 1000.0) / track
                                                .getSampleRate();
                                lastFramePosition = framePosition;
                                double systemDelay =
                                        ((outTimestamp.nanoTime - lastNanoTime) / 1000.0) / 1000.0;
                                lastNanoTime = outTimestamp.nanoTime;
                                drift += systemDelay - trackDelay;
                                // A new track makes the first sample meaningless, because the
                                // previous frame position and time came from the old track, so
                                // drift restarts at zero and the count at one.
                                if (!track.equals(lastTrack)) {
                                    drift = 0;
                                    lastTrack = track;
                                    iterCount = 1;
                                }
                                // The track is released when any one of three conditions holds.
                                // The first is absolute drift above the mode's factor. The second
                                // is the Extreme mode reaching its sixth check on this track. The
                                // third is AudioOutput.radio output with the check count a
                                // multiple of 2*(factor+1); for a factor of 2 that means every
                                // sixth check, about 30 seconds.
                                if (!(Math.abs(drift) > mode.getFactor())
                                        && !(mode == SmoothingLevel.Extreme && iterCount == 6)
                                        && !(AudioOutput.radio.equals(PlayerServiceProxy.getAudioOutput()) && iterCount %
                                        (2.0 * (mode.getFactor() + 1.0)) == 0)) continue;
                            } else {
                                if (!track.equals(lastTrack)) {
                                    lastTrack = track;
                                    iterCount = 1;
                                }
                                // Without timestamps the track is released every 2*factor checks;
                                // a factor of 3 gives every sixth check.
                                if (iterCount % (2.0 * mode.getFactor()) != 0) continue;
                            }
                            // After this, the playback loop sees no track, and the next packet
                            // with a positive codec builds a fresh one with a fresh syncTime.
                            clearTrack();
                            iterCount = 0;
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
        }
        watchThread.start();
    }

    /**
     * Creates and starts a new AudioTrack
     *
     * @param codec     sample rate
     * @param channels  channel mask
     * @param bits      audio encoding
     * @param packetLen AudioTrack buffer size in bytes
     */
    public final void startPlayback(int codec, int channels, int bits, int packetLen) {
        AudioTrack audioTrack;
        synchronized ("ATLock") {
            // With DeviceUtils.isFlagEnabled the track is built from media attributes and a format
            // with a generated session id; otherwise the stream-type constructor takes the same
            // rate, mask, encoding and buffer size.
            if (DeviceUtils.isFlagEnabled()) {
                AudioAttributes attr =
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
                AudioFormat format = new AudioFormat.Builder().setEncoding(bits).setSampleRate
                        (codec).setChannelMask(channels).build();
                audioTrack = new AudioTrack(attr, format, packetLen, AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            } else {
                //noinspection deprecation
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, codec, channels, bits,
                        packetLen, AudioTrack.MODE_STREAM);
            }
            // replaceTrack has to run first, because play is called on the field it assigns, not
            // on the local variable.
            replaceTrack(audioTrack);
            this.audioTrack.play();

            // When DeviceUtils.isLoggingEnabled is true, audio-effect receivers are told a session
            // opened, and its id is posted as a sticky CountHolder; replaceTrack later sends the
            // matching close and posts -1.
            if (DeviceUtils.isLoggingEnabled() && this.audioTrack != null) {
                Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, this.audioTrack.getAudioSessionId());
                i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, 0);
                i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, host.getContext().getPackageName());
                host.getContext().sendBroadcast(i);
                EventBus.getDefault().postSticky(new CountHolder(this.audioTrack.getAudioSessionId()));
            }
        }
    }

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Sets the output volume of the current track
     *
     * @param mode volume level {Full, Duck, Mute}
     */
    public void setVolumeMode(AudioFocusMode mode) {
        // The mode is stored even with no track, because replaceTrack reapplies it to every new
        // track.
        volumeMode = mode;
        // An IllegalStateException from the track is ignored; the stored mode still applies to the
        // next track.
        try {
            if (audioTrack != null) {
                switch (mode) {
                    case Full:
                        audioTrack.setStereoVolume(1, 1);
                        break;
                    case Mute:
                        audioTrack.setStereoVolume(0, 0);
                        break;
                    case Duck:
                        audioTrack.setStereoVolume(0.1f, 0.1f);
                        break;
                }
            }
        } catch (IllegalStateException ignored) {
        }
    }

    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        // Stored so run can attach it to each track it creates.
        positionListener = listener;
        if (audioTrack != null) audioTrack.setPlaybackPositionUpdateListener(listener);
    }

    /**
     * Stops the watcher thread and the current playback
     */
    @Override
    public void interrupt() {
        // stopped ends the playback loop once the current packet is handled, and the interrupt
        // wakes a Thread.sleep in the wait loop.
        super.interrupt();
        stopped = true;
        try {
            if (watchThread != null) {
                watchThread.interrupt();
                watchThread = null;
            }
            synchronized ("ATLock") {
                if (getAudioTrack() != null) {
                    // A track already in the stopped state is not released here, but its listener
                    // is still cleared.
                    if (getAudioTrack().getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                        getAudioTrack().stop();
                        getAudioTrack().release();
                    }
                    getAudioTrack().setPlaybackPositionUpdateListener(null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // This call has its own try, so a failure while stopping the track still reports Stop
            // to the host.
            host.updatePlayState(TransportCommand.Stop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads playback synchronisation mode setting
     *
     * @return the configured sync mode
     */
    public final SmoothingLevel currentSyncMode() {
        // Medium is returned when the host has no context.
        SmoothingLevel result = SmoothingLevel.Medium;
        Context ctx = host.getContext();
        if (host.getContext() != null) {
            // The default stored value is the ordinal of Low on supported devices and of Medium
            // otherwise, kept as a string. The stored string is parsed and used as an index into
            // SmoothingLevel.values().
            String def = "" + (DeviceUtils.isSupported() ? SmoothingLevel.Low.ordinal() : result
                    .ordinal());
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(ctx);
            result =
                    SmoothingLevel.values()[Integer.parseInt(settings.getString("autosyncmode",
                            def))];
        }
        return result;
    }

    /**
     * Delayed release of AudioTrack
     *
     * @param track inactive audio track
     */
    public final void releaseAsync(final AudioTrack track) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old track is stopped and released one second after replacement, on its
                    // own thread and outside the ATLock monitor; any exception is swallowed.
                    Thread.sleep(1000);
                    track.stop();
                    track.release();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Pauses the current track and drops what it holds; the next packet written plays it again
     */
    public void pause() {
        synchronized ("ATLock") {
            // Flushing discards written but unplayed data, so playback resumes from the next
            // packet written.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    /**
     * Releases the current track
     */
    public void clearTrack() {
        synchronized ("ATLock") {
            // Called by the watcher thread; the playback loop then finds a null track and rebuilds
            // it.
            replaceTrack(null);
        }
    }

    @Override
    public void run() {
        // Both the Android audio priority and the Java priority are raised, so waits and writes
        // are scheduled ahead of normal threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        final Context ctx = host.getContext();
        // Without a context the thread exits before reporting Play.
        if (ctx == null) return;

        AudioManager aum = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        host.updatePlayState(TransportCommand.Play);
        // The sticky OptionalFlag(true) marks playback active; the loop's cleanup posts false.
        EventBus.getDefault().postSticky(new OptionalFlag(Boolean.TRUE));

        AudioPacket message = null;
        // Holds the current track's underrun count, recorded at creation on Nougat or newer. It is
        // raised each time a new underrun lets a late packet be dropped.
        int lastUnderrun = -1;

        while (!stopped) {
            AudioTrack atrack;
            int packetLen;
            try {
                message = host.takeRequest();
                // A null packet or null data ends playback through the normal cleanup after the
                // loop.
                if (message == null || message.getData() == null) {
                    break;
                }
            } catch (InterruptedException ex) {
                // Interruption while waiting for a packet counts as an error before leaving the
                // loop.
                errorCount += 1;
                break;
            }

            // check if playback needs to be (re)configured
            atrack = getAudioTrack();
            // A new track is needed for a key frame, a missing or uninitialized track, or a
            // changed channel mask. Packets with a codec of 0 or less never create one and go to
            // the existing track, if any.
            if (message.isKeyFrame() || atrack == null || atrack.getState() !=
                    AudioTrack.STATE_INITIALIZED || atrack.getChannelConfiguration() !=
                    message.getFormat()) {
                if (message.getCodec() > 0) {
                    synchronized ("ATLock") {
                        if (getAudioTrack() != null) {
                            getAudioTrack().setPlaybackPositionUpdateListener(null);
                            replaceTrack(null);
                            // Key frames also request garbage collection after the old track is
                            // handed off.
                            if (message.isKeyFrame()) System.gc();
                        }
                    }
                    // channel count and bits per sample for the latency estimate
                    int channels, bits;
                    switch (message.getFormat()) {
                        case AudioFormat.CHANNEL_OUT_MONO:
                            channels = 1;
                            break;
                        case AudioFormat.CHANNEL_OUT_STEREO:
                        default:
                            // Any mask other than mono or stereo is treated as two channels, and
                            // the packet's duration is set to 12.
                            if (message.getFormat() != AudioFormat
                                    .CHANNEL_OUT_STEREO) message.setDuration(12);
                            channels = 2;
                            break;
                    }

                    // Flags hold the AudioFormat encoding passed to the track: 2 and 3 are
                    // ENCODING_PCM_16BIT and ENCODING_PCM_8BIT, and anything else is taken as 16
                    // bits for the estimate.
                    switch (message.getFlags()) {
                        case 2:
                            bits = 16;
                            break;
                        case 3:
                            bits = 8;
                            break;
                        default:
                            bits = 16;
                            break;
                    }
                    // configure AudioTrack
                    int intBufferSize = android.media.AudioTrack
                            .getMinBufferSize(message.getCodec(), message.getFormat(),
                                    message.getFlags());
                    // getMinBufferSize returns a negative error code for unsupported parameters,
                    // which ends the loop as an error.
                    if (intBufferSize < 1) {
                        errorCount += 1;
                        break;
                    }

                    // The buffer is the minimum plus 7056 bytes; a minimum of 14144 gives 21200.
                    intBufferSize += 1764 * 4;
                    packetLen = intBufferSize;
                    latencyOffset = DeviceUtils.computeBitrate(packetLen, channels,
                            message.getCodec(), bits);
                    bytesQueued = 256 * 180;
                    // syncTime is the packet position minus how far its timestamp lies ahead of
                    // now, in ms. A packet at position 60000 due in 200 ms gives 59800, so the
                    // position reads 60000 once 200 ms have played.
                    syncTime = message.getPosition() -
                            (message.getTimestamp() - (System.nanoTime() / 1000) /
                                    1000);
                    synchronized ("ATLock") {
                        try {
                            startPlayback(message.getCodec(), message.getFormat(),
                                    message.getFlags(), packetLen);
                            // Later underrun counts are compared against this baseline when late
                            // packets are considered for dropping.
                            if (DeviceUtils.isNougatOrNewer()) {
                                lastUnderrun = audioTrack.getUnderrunCount();
                            }
                        } catch (IllegalStateException ex) {
                            // An IllegalStateException from creating or starting the track is
                            // posted with its message and ends the loop as an error.
                            EventBus.getDefault().post(new TitledCount(ex.getMessage(), 0));
                            errorCount += 1;
                            break;
                        }
                        //noinspection deprecation
                        getAudioTrack().setPositionNotificationPeriod(message.getCodec() / 4);
                        // The notification period set above is a quarter of the sample rate in
                        // frames, 11025 at 44100 Hz; the stored listener, if any, is attached to
                        // the new track.
                        if (positionListener != null) {
                            getAudioTrack().setPlaybackPositionUpdateListener(positionListener);
                        }
                        //noinspection deprecation
                        aum.requestAudioFocus(host, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
            }
            // Packets without a positive timestamp are written at once, with no wait or drop
            // logic, and a paused track is resumed.
            if (message.getTimestamp() <= 0) {
                synchronized ("ATLock") {
                    if (getAudioTrack() != null && getAudioTrack().getState() == AudioTrack.STATE_INITIALIZED) {
                        //noinspection deprecation
                        getAudioTrack().write(message.getData(), 0, message.getDataSize());
                    }
                    if (getAudioTrack() != null && getAudioTrack().getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        getAudioTrack().play();
                    }
                }
                message.recycle();
                errorCount = 0;
            } else {
                // delay is the number of ms until the packet, moved earlier by latencyOffset, is
                // due; a timestamp 300 ms ahead with an offset of 120 gives 180.
                long delay = message.getTimestamp() - latencyOffset -
                        ((System.nanoTime() / 1000) / 1000);
                // Only packets more than 10 ms late can be dropped; those between 10 ms late and
                // due go to the wait branch with nothing to wait.
                if (delay < -10) {
                    bytesQueued += message.getDataSize();
                    // A late packet is dropped by default only once late data since the last
                    // on-time packet passes 46080 bytes; the sync mode may then override this.
                    boolean skip = (bytesQueued > 256 * 180);
                    if (skip) {
                        // track has only just started playing
                        boolean early;
                        // early means the track's timestamp shows fewer than 15000 frames played;
                        // it stays false when no timestamp is available.
                        AudioTrack current = getAudioTrack();
                        if (DeviceUtils.isSupported() && current != null) {
                            AudioTimestamp outTimestamp = new AudioTimestamp();
                            early = current.getTimestamp(outTimestamp) &&
                                    (outTimestamp.framePosition < (3 * 5000));
                        } else {
                            early = false;
                        }
                        // With sync Off on a supported device past its start, a late packet is
                        // kept unless the track reports a new underrun, which is checked only on
                        // Nougat or newer.
                        if (SmoothingLevel.Off == currentSyncMode() && !early
                                && DeviceUtils.isSupported()) {
                            skip = false;
                            if (DeviceUtils.isNougatOrNewer()) {
                                synchronized ("ATLock") {
                                    if ((audioTrack != null) && (audioTrack.getState() ==
                                            AudioTrack.STATE_INITIALIZED) &&
                                            (audioTrack.getUnderrunCount() > lastUnderrun)) {
                                        lastUnderrun = audioTrack.getUnderrunCount();
                                        skip = true;
                                    }
                                }
                            }
                        } else if (SmoothingLevel.Low == currentSyncMode()) {
                            // With Low, late packets are dropped near a track's start or once late
                            // data exceeds 230400 bytes; other modes keep the default.
                            skip = early || bytesQueued > 256 * 180 * 5;
                        }
                    }
                    if (skip) {
                        message.recycle();
                        continue;
                    }
                } else {
                    // An on-time packet resets the late-data counter.
                    bytesQueued = 0;
                    try {
                        long delta = 0;
                        // Sleeps in 5 ms steps until the remaining wait is within sleepMargin; a
                        // delay of 180 with a margin of 5 keeps sleeping while the summed steps
                        // stay below 175.
                        while (delta < (delay - sleepMargin)) {
                            long time = System.nanoTime();
                            //noinspection BusyWait
                            Thread.sleep(5);
                            long step = ((System.nanoTime() - time) / 1000) / 1000;
                            sleepMargin = Math.max(5, step - 5);
                            delta += step;
                        }
                    } catch (InterruptedException ignored) {
                        // An interrupt during the wait ends the loop without writing the packet.
                        break;
                    }
                }
                synchronized ("ATLock") {
                    if ((audioTrack != null) && (audioTrack.getState() ==
                            AudioTrack.STATE_INITIALIZED)) {
                        // In stream mode this write blocks until the data fits the buffer, which
                        // paces the loop once the buffer is full.
                        audioTrack.write(message.getData(), 0, message.getDataSize());
                        message.recycle();
                        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.play();
                        }

                        errorCount = 0;

                        // Position in ms is head frames * 1000 / sample rate + syncTime; 88200
                        // frames at 44100 Hz with syncTime 59800 give 61800.
                        playbackPosition = ((((long) getAudioTrack()
                                .getPlaybackHeadPosition()) * 1000) / getAudioTrack()
                                .getSampleRate()) + getSyncTime();
                        long delta = message.getPosition() - playbackPosition;
                        // A gap of more than 100 ms either way shifts syncTime by the whole gap,
                        // so a packet at 62000 against 61800 moves syncTime to 60000. A packet
                        // position of 0 never adjusts it.
                        if ((message.getPosition() != 0) && ((delta > 100) || (delta <
                                -100))) {
                            setSyncTime(getSyncTime() + delta);
                        }
                    }
                }
            }
        }
        // The field is read once into a local because interrupt on another thread may set it to
        // null.
        Thread watcher = watchThread;
        if (watcher != null) {
            watcher.interrupt();
        }
        // More than five consecutive failures make the host stop playback.
        if (errorCount > 5) {
            host.stopPlayback();
        }
        aum.abandonAudioFocus(host);
        // The last track is stopped and released directly rather than through replaceTrack, so the
        // field still refers to the released track.
        synchronized ("ATLock") {
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    //noinspection deprecation
                    audioTrack.stop();
                }
                audioTrack.release();
            }
        }
        EventBus.getDefault().postSticky(new OptionalFlag(Boolean.FALSE));
        host.updatePlayState(TransportCommand.Stop);
    }

    public final void replaceTrack(AudioTrack track) {
        synchronized ("ATLock") {
            // Only an initialized old track is released and reported closed; the new track, which
            // may be null, is stored in either case.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                releaseAsync(audioTrack);
                if (DeviceUtils.isLoggingEnabled() && audioTrack != null) {
                    Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioTrack.getAudioSessionId());
                    i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, 0);
                    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, host.getContext().getPackageName());
                    host.getContext().sendBroadcast(i);
                    EventBus.getDefault().postSticky(new CountHolder(-1));
                }
            }
            audioTrack = track;
        }
        // Runs after the lock is released and reapplies the stored mode, so Duck or Mute survive a
        // track change.
        setVolumeMode(volumeMode);
    }

    public final long setSyncTime(long value) {
        syncTime = value;
        return value;
    }
}
