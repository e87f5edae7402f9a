package app.media;

import com.norrirex.android.soundseeder.player.model.Song;

/**
 * Refreshes what is shown for the current song once its details have been read.
 */
public class SongLoadCallback implements Song.ResolveListener {
    public final PlaybackQueue queue;

    public SongLoadCallback(PlaybackQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onResolved(Song song) {
        PlaybackQueue.notifySongChanged(queue, song);
    }

    @Override
    public void onError() {
    }
}
