/*
 * Lists genres in a variable-column grid and lets the user open, play or queue the songs of one.
 * onCreate builds the adapter through createAdapter, which reuses it on later calls.
 * onQueryChanged refills that adapter from MediaQuery.searchGenres, and the tap and long-press
 * handlers read the Track at the tapped position back from it. Each genre is carried as a Track
 * whose key holds the numeric genre id, which is parsed with Long.parseLong before its songs are
 * queried or SongListActivity is launched.
 */
package app.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.TrackListAdapter;
import app.library.MediaQuery;
import app.model.Track;
import player.state.AudioOutput;

import com.norrirex.android.common.VarColumnGridLayoutManager;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

/**
 * Simple library fragment that shows a list of available genres.
 */
public class GenreLibraryFragment extends ALibraryFragment {

    /**
     * Stays null until createAdapter first runs, and is then read by the long-press, query and
     * selection handlers below.
     */
    public BaseItemAdapter adapter;

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new VarColumnGridLayoutManager (getActivity(),
                getResources().getDimension(R.dimen.library_grid_item_width));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseItemAdapter createAdapter() {
        // Lazy creation makes repeated calls return the same adapter, so the instance stored in
        // onCreate is the one every caller shares.
        if (adapter == null) {
            adapter = new TrackListAdapter(this);
        }
        return adapter;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemLongClick(final int position, final View v) {

        final PopupMenu itemMenu = new PopupMenu(getActivity(), v);
        // Item ids 0 to 2 choose the branch in the click listener below.
        itemMenu.getMenu().add(4, 0, 0, getString(R.string.menu_play_tracks_from_genre));

        // Queueing is offered only while the audio output is AudioOutput.music, so id 1 is absent
        // otherwise.
        if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
            itemMenu.getMenu().add(4, 1, 0, getString(R.string.queue_tracks_from_genre));
        }

        itemMenu.getMenu().add(4, 2, 0, getString(R.string.menu_show_tracks_from_genre));

        itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 0: {
                        // The Track key holds the genre id as decimal text, and a non-numeric key
                        // would throw NumberFormatException here.
                        Long genreId = Long.parseLong(((Track) adapter.getItem(position)).key);
                        // Case 0 hands the genre's songs to playQueue and case 1 hands them to
                        // appendToQueue, both looked up by the same parsed id.
                        PlayerServiceProxy.playQueue(
                                MediaQuery.getGenreSongs(getActivity(), genreId));
                        return true;
                    }

                    case 1: {
                        Long genreId = Long.parseLong(((Track) adapter.getItem(position)).key);
                        PlayerServiceProxy.appendToQueue(MediaQuery.getGenreSongs(getActivity(), genreId));
                        return true;
                    }

                    case 2:
                        // Reuses the tap path, with the root view passed on as the transition
                        // anchor.
                        onItemSelected(position, v.getRootView());
                        return true;
                }

                // Unknown ids are still reported as handled.
                return true;
            }
        });
        itemMenu.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onQueryChanged(String query) {

        // Skips the reload when the query is unchanged, and treats null and empty as equal, so
        // going from null to "" returns early.
        if (TextUtils.equals(initQueryKey, query)
            || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(query))) {
            return;
        }

        // The key is stored before searching, so the same query arriving again is ignored.
        initQueryKey = query;
        final List<Track> genreList = MediaQuery.searchGenres(getActivity(), query);

        // The result list is copied into an array of its own size for setData, and its count goes
        // to updateEmptyView.
        adapter.setData(genreList.toArray(new Track[genreList.size()]));
        updateEmptyView(genreList.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the adapter as soon as the fragment is created, so later handlers find it set.
        adapter = createAdapter();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemSelected(final int position, final View v) {
        // The extras tell SongListActivity to show a genre: type "genre", the title, the parsed
        // genre id, and dateAdded turned into a string under albumImgId.
        final Bundle args = new Bundle();
        final Track track = (Track) adapter.getItem(position);
        args.putString("playlistType", "genre");
        args.putString("title", track.title);
        args.putLong("genreID", Long.parseLong(track.key));
        args.putString("albumImgId", track.dateAdded + "");

        final Intent intent = new Intent(getActivity(), SongListActivity.class);
        intent.putExtras(args);

        startActivityWithTransition(v, intent);
    }
}
