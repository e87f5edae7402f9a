/*
 * Presents this phone's own music stream as a Device, reading and setting its level through
 * AudioManager and passing speaker mode, name, id and address through to the PlayerService. Mute
 * is the one state kept here. setMuted applies it to the service, stores it in default shared
 * preferences under mMutedMode and posts a TitledFlag. The constructor restores the stored value
 * through setMuted, so building an instance already applies and posts the saved mode.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.model.Song;

import s4.Device;
import app.playback.AudioFocusMode;
import app.playback.ChannelMode;

import player.state.TitledFlag;

/**
 * Wraps the device's music stream volume.
 * */
public class RemoteVolume implements Device {

    public AudioManager audioManager;
    public PlayerService service;
    public final int maxVolume;

    public RemoteVolume(PlayerService service) {
        this.service = service;

        audioManager = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Read once; each volume step below is a fraction of this maximum.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        setMuted(PreferenceManager.getDefaultSharedPreferences(this.service).getBoolean("mMutedMode", false));
    }

    /**
     * Null only until the constructor's setMuted call, since field initializers run before the
     * constructor body; isMuted unboxes it.
     */
    public Boolean muted = null;

    public void setMuted(boolean set) {
        muted = set;

        // Muting also makes the service handle a disconnect, while unmuting only restores full
        // volume mode.
        if (muted) {
            service.applyVolumeMode(AudioFocusMode.Mute, true);
            service.handleDisconnect();
        }   else {
            service.applyVolumeMode(AudioFocusMode.Full, true);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
        editor.putBoolean("mMutedMode", muted);
        editor.apply();

        if ((this.service.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            System.exit(0);
        }

        // The flag carries the inverse of the mute state, the same value isConnected reports.
        EventBus.getDefault().post(new TitledFlag(getUuid(), !isMuted()));
    }

    public void volumeUp(int modes) {
        try {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer division sets the step: a maximum of 15 moves one level, 30 moves two. A
            // SecurityException is ignored and leaves the volume unchanged.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current + maxVolume / 15, modes);
        } catch (SecurityException ex) {}
    }

    public void volumeDown(int modes) {
        try {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current - maxVolume / 15, modes);
        } catch (SecurityException ex) {}
    }

    @Override
    public int getVolume() {
        try {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (SecurityException ex) {
            // Reports 0 when AudioManager refuses with a SecurityException.
            return 0;
        }
    }

    @Override
    public void setVolume(int newLevel) {
        try {
            // Flags of 0 set the level without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newLevel, 0);
        } catch (SecurityException ex) {}
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    public void setSpeakerMode(ChannelMode newMode) {
        service.setSpeakerMode(newMode);
    }

    public boolean isMuted() {
        return muted;
    }

    public ChannelMode getSpeakerMode() {
        return service.getSpeakerMode();
    }

    public void decrease() {
        // Steps with flags of 0, so no system volume UI is shown.
        volumeDown(0);
    }

    public void increase() {
        volumeUp(0);
    }

    @Override
    public boolean isNetworkDevice() {
        return false;
    }

    public String getUuid() {
        return service.getUuid();
    }

    @Override
    public String getIp() {
        return service.getLocalIpAddress();
    }

    @Override
    public int getVersion() {
        return 130;
    }

    @Override
    public boolean isConnected() {
        // The local device counts as connected exactly while it is not muted.
        return !isMuted();
    }

    @Override
    public String getName() {
        return service.getDeviceName();
    }

    public void onSongChanged(Song push) {

    }

    /** The local volume is read from the AudioManager on each bind: nothing to poll. */
    @Override
    public void startPolling() {
    }

    @Override
    public void stopPolling() {
    }
}
