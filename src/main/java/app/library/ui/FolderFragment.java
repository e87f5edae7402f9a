/*
 * Shows music folders as a vertical list and reacts to taps, long presses and search changes.
 * Folders are identified by their FileItem path, not by a numeric id. A tap sends the display name
 * and path to SongListActivity. A long press loads the folder's songs through
 * MediaQuery.getFolderSongs and replaces or extends the player queue, or falls through to the tap
 * path. Search changes refill the adapter, which onCreate creates first, from
 * MediaQuery.searchFolders.
 */
package app.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.StreamListAdapter;
import app.library.MediaQuery;
import app.model.FileItem;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

import player.state.AudioOutput;

public class FolderFragment extends ALibraryFragment {
    public String sortKey = "default";
    /**
     * Created once in onCreate and shared by the popup listener, the search handler and the tap
     * handler.
     */
    public BaseItemAdapter adapter;

    /**
     * Static accessor that the anonymous popup listener uses to reach the enclosing fragment's
     * adapter.
     */
    public static BaseItemAdapter getAdapter(FolderFragment fragment) {
        return fragment.adapter;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // A single-column vertical list, not the grids used for albums and artists.
        return new LinearLayoutManager(getActivity());

    }

    @Override
    public BaseItemAdapter createAdapter() {
        // The null check keeps one StreamListAdapter per fragment across repeated calls.
        if(adapter==null)
            adapter=new StreamListAdapter(this);
        return adapter;
    }

    /**
     * Item ids drive the switch below: 0 plays the folder's songs in place of the queue, 1 appends them, 2 opens
     * the song list. Item 1 is only offered while the media type is music.
     */
    @Override
    public void onItemLongClick(final int position,View itemView) {
        PopupMenu popup = new PopupMenu(getActivity(), itemView);
        popup.getMenu().add(0,0,0,getString(R.string.set_folder));
        if(PlayerServiceProxy.getAudioOutput()== AudioOutput.music)
            popup.getMenu().add(0,1,0,getString(R.string.append_folder));
        popup.getMenu().add(0,2,0,getString(R.string.show_list));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch(item.getItemId())
                {
                    case 0:
                        // The folder's path is the key handed to MediaQuery, and the songs are
                        // read on the UI thread that runs this listener.
                        String folderPath0=((FileItem)FolderFragment.getAdapter(FolderFragment.this).getItem(position)).path;
                        List trackEntries0=MediaQuery.getFolderSongs(getActivity(), folderPath0);

                        PlayerServiceProxy.playQueue(trackEntries0);
                        return true;
                    case 1:
                        // Same lookup as choice 0, but the songs are appended to the existing
                        // queue.
                        String folderPath=((FileItem)FolderFragment.getAdapter(FolderFragment.this).getItem(position)).path;
                        List trackEntries=MediaQuery.getFolderSongs(getActivity(), folderPath);

                        PlayerServiceProxy.appendToQueue(trackEntries);
                        return true;
                    case 2:
                        // A null view is passed because the menu gives no source view for the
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
        // An unchanged key returns early, and null and "" are treated as the same empty search.
        if(TextUtils.equals(initQueryKey, searchkey) || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(searchkey)))
            return;
        initQueryKey = searchkey;

        // The result is cast to List<FileItem>, so its elements must be FileItem objects for the
        // copy into the FileItem array to succeed.
        List<FileItem> list = (List<FileItem>)MediaQuery.searchFolders(getActivity(),searchkey);
        adapter.setData(list.toArray(new FileItem[list.size()]));
        // An empty result passes 0 to updateEmptyView.
        updateEmptyView(list.size());
    }

    @Override
     public void onItemSelected(int position, View view) {

        Bundle extras = new Bundle();
        FileItem musicGroup = (FileItem)adapter.getItem(position);

        extras.putString("playlistType", "folder");
        // The title comes from getDisplayName, not from a stored field.
        extras.putString("title", musicGroup.getDisplayName());
        extras.putString("folderPath", musicGroup.path);
        // The image key is the folder's dateModified turned into text.
        extras.putString("albumImgId", ""+musicGroup.dateModified);

        Intent intentItem = new Intent(getActivity(), SongListActivity.class);
        intentItem.putExtras(extras);

        startActivityWithTransition(view,intentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the handlers, which use adapter without a null check.
        adapter=createAdapter();
    }
}
