package s4;

import com.norrirex.android.soundseeder.player.model.Song;

import app.playback.ChannelMode;

/**
 * An output the player plays on: this device (RemoteVolume) or a speaker.
 */
public interface Device {
    int getVolume();

    void setVolume(int volume);

    int getMaxVolume();

    void setSpeakerMode(ChannelMode mode);

    ChannelMode getSpeakerMode();

    void decrease();

    void increase();

    boolean isFixedVolume();

    String getUuid();

    String getIp();

    int getVersion();

    boolean isConnected();

    String getDeviceName();

    void onSongChanged(Song song);
}
