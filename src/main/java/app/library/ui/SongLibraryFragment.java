/*
 * Shows every song in a linear list and plays or queues songs on tap and long press. The songs
 * field, filled by onQueryChanged from MediaQuery.searchSongs, is the data source. refreshAdapter
 * copies songs into the adapter, and the click handlers index either songs or the adapter with the
 * same position. A negative tap position shuffles all songs into a new queue, while the long-press
 * menu offers actions on a single song and playback from the pressed song to the end. onCreate
 * builds the adapter once, and onResume asks it to redraw.
 */
package app.library.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.SongListAdapter;
import app.library.MediaQuery;
import app.model.SongHelper;
import player.state.AudioOutput;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows all available songs.
 */
public class SongLibraryFragment extends ALibraryFragment
        implements Song.ResolveListener {

    /**
     * Null until the first onQueryChanged that passes its equality check, yet refreshAdapter,
     * onItemClick and the subList menu actions all dereference it.
     */
    public List<Song> songs;
    public BaseItemAdapter adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseItemAdapter createAdapter() {

        // Created only once, so the list type and the all-tracks header title are set a single
        // time and later calls return the configured instance.
        if (adapter == null) {
            final SongListAdapter songListAdapter = new SongListAdapter(this);
            songListAdapter.setListType("songlistAllTracks");

            adapter = songListAdapter;
            adapter.setHeaderTitle(getString(R.string.all_tracks));
        }
        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemLongClick(final int position, final View v) {
        // The menu opens only for non-negative positions.
        if (position < 0) {
            return;
        }

        final PopupMenu itemMenu = new PopupMenu(getActivity(), v);

        // Ids 0 to 4 pick the branches below; ids 1 and 2 need music output, and ids 3 and 4 need
        // a following item.
        itemMenu.getMenu().add(3, 0, 0, getString(R.string.menu_play_all));

        if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
            itemMenu.getMenu().add(3, 1, 0, getString(R.string.menu_add_all_to_playlist));
            itemMenu.getMenu().add(3, 2, 0, getString(R.string.menu_play_last_all));
        }

        // Play-from-here appears only when the pressed item is not the last one; with 5 items,
        // positions 0 to 3 qualify and position 4 does not.
        if (adapter.getItemCount() > 1 && position >= 0 && position < (adapter.getItemCount() - 1)) {
            itemMenu.getMenu().add(3, 3, 0, getString(R.string.menu_play_from_here));
            if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
                itemMenu.getMenu().add(3, 4, 0, getString(R.string.menu_play_all_from_here));
            }
        }

        itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // Cases 0 to 2 act on the single Song at the pressed adapter position.
                        PlayerServiceProxy.playSong((Song) adapter.getItem(position));
                        return true;

                    case 1:
                        PlayerServiceProxy.enqueueNext((Song) adapter.getItem(position));
                        return true;

                    case 2:
                        PlayerServiceProxy.enqueueSong((Song) adapter.getItem(position));
                        return true;

                    case 3:
                        // The sublist runs from the pressed song to the end of songs, so position
                        // 2 of 6 yields indexes 2 to 5.
                        PlayerServiceProxy.playQueue(songs.subList(position, songs.size()));
                        return true;

                    case 4:
                        PlayerServiceProxy.appendToQueue(songs.subList(position, songs.size()));
                        return true;
                }

                // Any other id is still reported as handled.
                return true;
            }
        });

        itemMenu.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemSelected(int position, View v) {
    }

    /**
     * Replaces displayed adapter content.
     */
    public final void refreshAdapter() {
        // Copies the current songs into the adapter and passes their count to updateEmptyView, so
        // songs must already be non-null.
        adapter.setData(songs.toArray(new Song[songs.size()]));
        updateEmptyView(songs.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onQueryChanged(String query) {
        // Uses the same null-equals-empty guard as the genre list, so an unchanged query reloads
        // nothing.
        if (TextUtils.equals(initQueryKey, query)
            || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(query))) {
            return;
        }

        initQueryKey = query;
        // songs is replaced by the new result before refreshing, so the list and the adapter hold
        // the same songs afterwards.
        songs = MediaQuery.searchSongs(getActivity(), query);
        refreshAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(int position, View v) {

        // A non-negative position plays that one song from songs.
        if (position >= 0) {
            PlayerServiceProxy.playSong(songs.get(position));
        }
        else {
            // Copies the list before shuffling so the order of songs stays unchanged; an empty
            // songs list passes an empty queue.
            final ArrayList<Song> randomized = new ArrayList<>(songs);
            Collections.shuffle(randomized);

            PlayerServiceProxy.playQueue(randomized);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResolved(Song song) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError() {
        // Resolution failures are handed to SongHelper.handleSong, with this fragment passed as
        // the listener.
        SongHelper.handleSong(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = createAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the fragment returns, without searching again.
        adapter.notifyDataSetChanged();
    }
}
