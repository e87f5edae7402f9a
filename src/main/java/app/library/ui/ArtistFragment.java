/*
 * Shows the artist library as a grid and reacts to taps, long presses and search changes. Every
 * path that needs an artist id parses the entry's parentId string with Long.parseLong. A tap sends
 * that id, the title and an image key to SongListActivity. A long press loads the artist's songs
 * through MediaQuery.getArtistSongs and replaces or extends the player queue, or falls through to
 * the tap path. Search changes refill the adapter, which onCreate creates first, from
 * MediaQuery.searchArtists.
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
import app.adapter.SearchResultAdapter;
import app.library.MediaQuery;
import app.model.LibraryEntry;

import com.norrirex.android.common.VarColumnGridLayoutManager;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

import player.state.AudioOutput;

public class ArtistFragment extends ALibraryFragment {
    /**
     * Created once in onCreate and shared by the popup listener, the search handler and the tap
     * handler.
     */
    public BaseItemAdapter adapter;

    /**
     * Static accessor that the anonymous popup listener uses to reach the enclosing fragment's
     * adapter.
     */
    public static BaseItemAdapter getAdapter(ArtistFragment fragment) {
        return fragment.adapter;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new VarColumnGridLayoutManager(getActivity(), getResources().getDimension(R.dimen.grid_size_wide));
    }

    @Override
    public BaseItemAdapter createAdapter() {
        // Lazy creation keeps one SearchResultAdapter per fragment, so repeated calls do not drop
        // data already set.
        if(adapter==null)
            adapter=new SearchResultAdapter(this);
        return adapter;
    }

    /**
     * Item ids drive the switch below: 0 plays the artist's songs in place of the queue, 1 appends them, 2 opens
     * the song list. Item 1 is only offered while the media type is music.
     */
    @Override
    public void onItemLongClick(final int position,View itemView) {
        PopupMenu popup = new PopupMenu(getActivity(), itemView);
        popup.getMenu().add(1, 0, 0, getString(R.string.set_artist));
        if(PlayerServiceProxy.getAudioOutput()== AudioOutput.music)
            popup.getMenu().add(1, 1, 0, getString(R.string.append_artist));
        popup.getMenu().add(1, 2, 0, getString(R.string.show_list));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId())
                {
                    case 0:
                        // parentId must hold a decimal number. Long.parseLong throws
                        // NumberFormatException for any other text, including null.
                        Long artistId = Long.parseLong(((LibraryEntry) ArtistFragment.getAdapter(ArtistFragment.this).getItem(position)).parentId);
                        List trackEntries = MediaQuery.getArtistSongs(getActivity(), artistId);
                        PlayerServiceProxy.playQueue(trackEntries);
                        return true;
                    case 1:
                        Long artistId1 = Long.parseLong(((LibraryEntry) ArtistFragment.getAdapter(ArtistFragment.this).getItem(position)).parentId);
                        // Same lookup as choice 0, but the songs are appended to the queue instead
                        // of replacing it.
                        List trackEntries1 = MediaQuery.getArtistSongs(getActivity(), artistId1);
                        PlayerServiceProxy.appendToQueue(trackEntries1);
                        return true;
                    case 2:
                        // A null view is passed because the menu offers no source view for the
                        // transition.
                        onItemSelected(position, null);
                        return true;
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    @Override
    public synchronized void onQueryChanged(String searchkey) {
        // Null and "" count as the same empty search, and an unchanged key returns without
        // touching the adapter.
        if(TextUtils.equals(initQueryKey, searchkey) || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(searchkey)))
            return;
        // Stored before the query, so an identical follow-up call is ignored.
        initQueryKey = searchkey;

        List<LibraryEntry> list = MediaQuery.searchArtists(getActivity(), searchkey);
        adapter.setData(list.toArray(new LibraryEntry[list.size()]));
        // A count of 0 is passed on when no artist matches.
        updateEmptyView(list.size());
    }

    @Override
     public void onItemSelected(int position, View view) {

        Bundle extras = new Bundle();
        LibraryEntry musicGroup = (LibraryEntry)adapter.getItem(position);

        extras.putString("playlistType", "artist");
        extras.putString("title", musicGroup.title);
        // Parsed to a long here, so the same numeric rule applies as in the popup.
        extras.putLong("artistID", Long.parseLong(musicGroup.parentId));
        // The image key is dateAdded converted to text, so 1500 becomes "1500".
        extras.putString("albumImgId", ""+musicGroup.dateAdded);

        Intent intentItem = new Intent(getActivity(), SongListActivity.class);
        intentItem.putExtras(extras);

        startActivityWithTransition(view,intentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the handlers their adapter. None of them checks for null.
        adapter=createAdapter();
    }
}
