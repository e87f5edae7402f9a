package app.device;

import com.norrirex.android.soundseeder.player.model.Song;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A player that this device can play for in speaker mode: its id, name and address, its protocol
 * version, whether it is acting as a player (online), the song it sends and the user's offset.
 * Two records are equal when their ids are. Players below version 130 are not supported.
 */
public class Device2 {
    public final String id;
    public String name;
    public String ipAddress;
    public int version;
    public boolean online;
    public Song currentSong;
    public Integer offset = 0;

    public Device2(String id, String name, String ipAddress, int version, boolean online) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        this.version = version;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getVersion() {
        return version;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isSupported() {
        return version >= 130;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public JSONArray toJson() {
        return new JSONArray().put(id).put(name).put(ipAddress).put(version).put(online).put(offset);
    }

    public static Device2 fromJson(JSONArray json) throws JSONException {
        Device2 device = new Device2(json.getString(0), json.getString(1), json.getString(2), json.getInt(3), json.getBoolean(4));
        device.offset = json.optInt(5);
        return device;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Device2 && id.equals(((Device2) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
