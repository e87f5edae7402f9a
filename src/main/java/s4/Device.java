package s4;

import java.io.IOException;

/**
 * An output the player plays on: this device (RemoteVolume) or a speaker (DeviceControl).
 */
public interface Device {
    String getName();

    int getVolume();

    void setVolume(int volume) throws IOException;

    int getMaxVolume();

    String getIp();

    int getVersion();

    boolean isConnected();

    boolean isNetworkDevice();

    /** Reads the output's state (its volume) again while a list shows it. */
    void startPolling();

    void stopPolling();
}
