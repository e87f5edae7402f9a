/*
 * Shows the album library as a grid and reacts to taps, long presses and search changes. A tap
 * puts the album's title and parentId into extras and opens SongListActivity. A long press shows a
 * popup whose choices either load the album's songs from MediaQuery and replace or extend the
 * player queue through PlayerServiceProxy, or fall through to the tap path. Search changes rerun
 * MediaQuery.searchAlbumItems and push the result into the shared adapter, which onCreate creates
 * before any of these handlers use it.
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
import app.adapter.PlaylistItemAdapter;
import app.library.MediaQuery;
import app.model.MediaEntry;

import com.norrirex.android.common.VarColumnGridLayoutManager;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

import player.state.AudioOutput;

public class AlbumFragment extends ALibraryFragment {
    public String sortKey = "default";
    /**
     * Created in onCreate through createAdapter and read by the popup listener, the search handler
     * and the tap handler.
     */
    public BaseItemAdapter adapter;

    /**
     * Static accessor that the anonymous popup listener uses to reach the enclosing fragment's
     * adapter.
     */
    public static BaseItemAdapter getAdapter(AlbumFragment fragment) {
        return fragment.adapter;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Grid layout sized from the grid_size_wide dimension resource.
        return new VarColumnGridLayoutManager(getActivity(), getResources().getDimension(R.dimen.grid_size_wide));
    }

    @Override
    public BaseItemAdapter createAdapter() {
        // The null check makes repeated calls return the same PlaylistItemAdapter, so the instance
        // that already holds data is not replaced.
        if(adapter==null)
            adapter=new PlaylistItemAdapter(this);
        return adapter;
    }

    /**
     * Item ids drive the switch below: 0 plays the album's songs in place of the queue, 1 appends them, 2 opens
     * the song list. Item 1 is only offered while the media type is music.
     */
    @Override
    public void onItemLongClick(final int position,View itemView) {
        PopupMenu popup = new PopupMenu(getActivity(), itemView);
        popup.getMenu().add(2,0,0,getString(R.string.set_album));
        if(PlayerServiceProxy.getAudioOutput()== AudioOutput.music)
        popup.getMenu().add(2,1,0,getString(R.string.append_album));
        popup.getMenu().add(2,2,0,getString(R.string.show_list));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch(item.getItemId())
                {
                    case 0:
                        // The item's parentId serves as the album id passed to MediaQuery, and the
                        // songs are read on the UI thread that runs this listener.
                        String albumId0=((MediaEntry)AlbumFragment.getAdapter(AlbumFragment.this).getItem(position)).parentId;
                        List trackEntries0=MediaQuery.getAlbumSongs(getActivity(),albumId0);

                        PlayerServiceProxy.playQueue(trackEntries0);
                        return true;
                    case 1:
                        String albumId=((MediaEntry)AlbumFragment.getAdapter(AlbumFragment.this).getItem(position)).parentId;
                        List trackEntries=MediaQuery.getAlbumSongs(getActivity(),albumId);

                        PlayerServiceProxy.appendToQueue(trackEntries);
                        return true;
                    case 2:
                        // A null view is passed because the menu has no source view to use for the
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
        // Skips the reload when the key is unchanged, or when both keys are empty, so null and ""
        // count as the same empty search. For example, a stored null and a new "" return here.
        if(TextUtils.equals(initQueryKey, searchkey) || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(searchkey)))
            return;
        // Stored before querying, so a repeat call with the same key returns early.
        initQueryKey = searchkey;

        // The search runs on the calling thread, and the method is synchronized so two calls
        // cannot interleave their store-then-load steps.
        List<MediaEntry> list = MediaQuery.searchAlbumItems(getActivity(),searchkey);
        adapter.setData(list.toArray(new MediaEntry[list.size()]));
        // An empty result passes 0 to updateEmptyView.
        updateEmptyView(list.size());
    }

    @Override
     public void onItemSelected(int position, View view) {

        Bundle extras = new Bundle();
        MediaEntry musicGroup = (MediaEntry)adapter.getItem(position);

        extras.putString("playlistType", "album");
        extras.putString("title", musicGroup.title);
        // parentId is sent both as the album id and as the image id for the song list.
        extras.putString("albumID", musicGroup.parentId);
        extras.putString("albumImgId", musicGroup.parentId);

        Intent intentItem = new Intent(getActivity(), SongListActivity.class);
        intentItem.putExtras(extras);

        startActivityWithTransition(view,intentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any handler above, because they all dereference adapter without a null
        // check.
        adapter=createAdapter();
    }
}
