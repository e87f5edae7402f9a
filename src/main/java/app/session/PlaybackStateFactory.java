package app.session;

import android.support.v4.media.session.PlaybackStateCompat;

import com.norrirex.android.soundseeder.player.PlayerService;

import app.playback.TransportCommand;
import player.state.AudioOutput;

/**
 * Builds the media session's playback state. The command's value is the session state (3 playing,
 * 2 paused, 1 stopped); only the local queue can skip, seek and set repeat and shuffle.
 */
public abstract class PlaybackStateFactory {
    public static PlaybackStateCompat create(PlayerService service, TransportCommand command, AudioOutput output) {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (output == AudioOutput.music) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                    | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;
        }
        return new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(command.getValue(), service.getPlaybackPosition(), 1.0f)
                .build();
    }
}
