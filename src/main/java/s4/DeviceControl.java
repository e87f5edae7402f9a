/*
 * Extends Device with the operations a player needs to drive a networked speaker. These cover the
 * connection's lifecycle, volume steps, stereo and channel choice, latency measurement and timing
 * offset, and handing over songs and audio packets for sending. The methods that talk over the
 * connection declare IOException, so callers must handle a failed send. The local state getters,
 * disconnect and destroy declare no checked exception.
 */
package s4;

import com.norrirex.android.soundseeder.player.model.Song;

import java.io.IOException;
import java.net.Socket;

import app.playback.AudioPacket;
import app.playback.ChannelMode;

/**
 * A speaker that this player streams to (SpeakerConnection): its control commands and the audio
 * socket it sends packets on.
 */
public interface DeviceControl extends Device {
    void setOffset(int offset);

    void measureLatency(int measurements) throws IOException;

    void applyChannel(ChannelMode channel) throws IOException;

    void sendMessage(String msg) throws IOException;

    boolean isStereoEnabled();

    void disconnect();

    ChannelMode fetchChannel() throws IOException;

    int getSpeakerCount();

    void volumeDown() throws IOException;

    void volumeUp() throws IOException;

    void publishStatus();

    void connect() throws IOException;

    String getSpeakerId();

    void destroy();

    void sendDisconnect() throws IOException;

    void handshake();

    ChannelMode getChannel();

    long getOffset();

    void enqueuePacket(AudioPacket packet);

    boolean checkConnection();

    void sendSong(Song song);

    void wakeUp() throws IOException;

    void pause() throws IOException;

    void setStereoPlayback(boolean enabled) throws IOException;

    void attachSocket(Socket socket);

    boolean isReachable();
}
