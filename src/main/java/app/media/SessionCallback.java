/*
 * Turns media session callbacks into PlayerService calls and sticky EventBus posts. Transport
 * commands go straight to the service. Repeat and shuffle changes are posted as sticky RepeatMode
 * and ToggleState events for subscribers to pick up. These changes come either from the standard
 * setters or from extras on a custom action ending in .avrcp.
 */
package app.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.norrirex.android.soundseeder.player.PlayerService;

import app.playback.TransportCommand;

import player.state.RepeatMode;
import player.state.ToggleState;

public class SessionCallback extends MediaSessionCompat.Callback {

    private static final String TAG = "SoundSeederMediaSessionCallback";

    public final PlayerService service;

    public SessionCallback(PlayerService service) {
        this.service = service;
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        super.onCommand(command, extras, cb);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // The sync action resyncs the speakers. Any other action is checked for repeat and shuffle
        // extras when it ends in .avrcp, in any letter case.
        if ("com.example.android.soundseeder.SYNC".equals(action)) {
            Log.i(TAG, "onCustomAction: sync playback");
            service.syncSpeakers();
        } else {
            if (action != null && action.toLowerCase().endsWith(".avrcp") ) {
                if (extras != null && extras.containsKey("repeat")) {

                    try {
                        // Repeat values 0, 1 and 2 map to off, one and all; any other value posts
                        // nothing.
                        int repeat = extras.getInt("repeat");
                        if (repeat == 0) EventBus.getDefault().postSticky(RepeatMode.off);
                        else if (repeat == 1) EventBus.getDefault().postSticky(RepeatMode.one);
                        else if (repeat == 2) EventBus.getDefault().postSticky(RepeatMode.all);
                    } catch (Exception ex) {}
                }

                if (extras != null && extras.containsKey("shuffle")) {
                    int shuffle = extras.getInt("shuffle");
                    // Shuffle 0 is off and 1 is on; any other value posts nothing.
                    if (shuffle == 0) EventBus.getDefault().postSticky(ToggleState.off);
                    else if (shuffle == 1) EventBus.getDefault().postSticky(ToggleState.on);
                }
            }

            Log.e(TAG, "Unsupported action: " + action);
        }
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        service.pausePlayback();
    }

    @Override
    public void onPlay() {
        super.onPlay();
        // Toggles only when the state is not already Play, so a repeated play request does not
        // pause playback.
        if (service.getPlayState() != TransportCommand.Play) {
            service.togglePlayback();
        }
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        // The position is multiplied by 1000 before it reaches the service, so 2500 becomes
        // 2500000.
        service.seekTo(pos * 1000);
    }

    @Override
    public void onSetRepeatMode(int repeatMode) {
        super.onSetRepeatMode(repeatMode);

        // Modes other than none, one and all post nothing.
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_NONE: EventBus.getDefault().postSticky(RepeatMode.off); break;
            case PlaybackStateCompat.REPEAT_MODE_ONE: EventBus.getDefault().postSticky(RepeatMode.one); break;
            case PlaybackStateCompat.REPEAT_MODE_ALL: EventBus.getDefault().postSticky(RepeatMode.all); break;
        }
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        super.onSetShuffleMode(shuffleMode);

        switch (shuffleMode) {
            // Every mode but SHUFFLE_MODE_ALL posts off, including group shuffle.
            case PlaybackStateCompat.SHUFFLE_MODE_ALL: EventBus.getDefault().postSticky(ToggleState.on); break;
            default: EventBus.getDefault().postSticky(ToggleState.off);
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        service.advanceTrack(true);
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        service.skipPrevious();
    }

    @Override
    public void onSkipToQueueItem(long id) {
        super.onSkipToQueueItem(id);
        // The queue item id is used as an index, truncated to an int.
        service.skipToIndex(Long.valueOf(id).intValue());
    }

    @Override
    public void onStop() {
        super.onStop();
        service.stopAndDisable();
    }
}
