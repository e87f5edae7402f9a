/*
 * Song.ResolveListener that holds a progress bar and a text view. When a song resolves, it hands
 * both, with the song, to StationListFragment.StreamLoadCallback.postSongInfoAgain. On error it
 * passes itself to SongHelper.handleSong.
 */
package app.stations;

import android.widget.TextView;

import com.norrirex.android.soundseeder.player.model.Song;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import app.model.SongHelper;

public final class SongProgressBinder implements Song.ResolveListener {
    public final MaterialProgressBar materialProgressBar;
    public final TextView textView;

    public SongProgressBinder(MaterialProgressBar materialProgressBar, TextView textView) {

        this.materialProgressBar = materialProgressBar;
        this.textView = textView;
    }

    @Override
    public final void onResolved(Song song) {
        StationListFragment.StreamLoadCallback.postSongInfoAgain(materialProgressBar, textView, song);
    }

    @Override
    public void onError() {
        SongHelper.handleSong(this);

    }
}
