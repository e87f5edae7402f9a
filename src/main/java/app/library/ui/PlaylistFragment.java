/*
 * Lists playlists, runs their long-press actions and deletes playlist files. Each entry's volume
 * string holds its id and fullPath holds its file path. The popup reads both to choose between two
 * special-id queries, a playlist file read by an AsyncTask, or a playlist query by id, and then
 * replaces the queue (choice 0) or appends to it (choice 1). Deletion goes through promptDelete
 * and showDeleteConfirm, which keeps the entry in selectedPlaylist until the yes button removes
 * the file and forces a reload by changing the stored query key.
 */
package app.library.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.StationListAdapter;
import app.library.MediaQuery;
import app.model.StorageEntry;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.SongListActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.io.File;
import java.util.List;

import player.state.AudioOutput;

public class PlaylistFragment extends ALibraryFragment {

    /**
     * Set by showDeleteConfirm and read later by the dialog's yes listener through
     * getSelectedPlaylist.
     */
    public StorageEntry selectedPlaylist;

    public BaseItemAdapter adapter;

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public BaseItemAdapter createAdapter() {
        // The null check keeps one StationListAdapter per fragment across repeated calls.
        if(adapter==null)
            adapter=new StationListAdapter(this);
        return adapter;
    }

    @Override
    public void onItemLongClick(final int position,View itemView) {
        PopupMenu popup = new PopupMenu(getActivity(), itemView);
        popup.getMenu().add(5,0,0,getString(R.string.play_echo));
        if(PlayerServiceProxy.getAudioOutput()== AudioOutput.music)
        popup.getMenu().add(5,1,0,getString(R.string.play_list));
        popup.getMenu().add(5,2,0,getString(R.string.show_list));
        // Delete is offered only when the entry has a path and a file exists there.
        if(((StorageEntry) adapter.getItem(position)).fullPath!=null && new File(((StorageEntry) adapter.getItem(position)).fullPath).exists())
        popup.getMenu().add(5,3,0,getString(R.string.delete));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // path defaults to "" so toLowerCase works when the entry has no fullPath.
                String path="", pId="";
                switch(item.getItemId()) {
                    case 0:

                        if (((StorageEntry) adapter.getItem(position)).fullPath != null) {
                            path = ((StorageEntry) adapter.getItem(position)).fullPath;
                        }
                        // volume must be a decimal string. Long.parseLong throws
                        // NumberFormatException otherwise.
                        pId = ((StorageEntry) adapter.getItem(position)).volume;
                        String lowPath = path.toLowerCase();
                        Long pIdLong = Long.parseLong(pId);
                        // ids 11100 and 11120 have their own queries
                        if (pIdLong == Long.parseLong("11100")) {
                            List trackEntries = MediaQuery.getRecentSongs(getActivity(), 100);
                            PlayerServiceProxy.playQueue(trackEntries);
                        }else if (pIdLong == Long.parseLong("11120")) {
                            List trackEntries = MediaQuery.getFavoriteSongs(getActivity());
                            PlayerServiceProxy.playQueue(trackEntries);
                        } else if (pIdLong == 0 || lowPath.endsWith(".m3u") || lowPath.endsWith(".m3u8") || lowPath.endsWith(".pls")) {
                            // The file is read on a background thread, and the queue and name are
                            // set when the task finishes.
                            new LocalFileLoadTask().execute(new String[]{path});

                        } else {
                            List trackEntries = MediaQuery.getPlaylistSongs(getActivity(), pIdLong);
                            PlayerServiceProxy.playQueue(trackEntries);

                            // Only this by-id branch sets the playlist name here. The file branch
                            // sets it from the file name inside LocalFileLoadTask.
                            PlayerServiceProxy.setPlaylistName(((StorageEntry)adapter.getItem(position)).name);


                        }
                        return true;
                    case 1:

                        if (((StorageEntry) adapter.getItem(position)).fullPath != null) {
                            path = ((StorageEntry) adapter.getItem(position)).fullPath;
                        }
                        pId = ((StorageEntry) adapter.getItem(position)).volume;
                        String lowPath2 = path.toLowerCase();
                        Long pIdLong2 = Long.parseLong(pId);

                        // Same dispatch as choice 0, but every branch appends, and no branch sets
                        // the playlist name.
                        if (pIdLong2 == Long.parseLong("11100")) {
                            List trackEntries2 = MediaQuery.getRecentSongs(getActivity(), 100);
                            PlayerServiceProxy.appendToQueue(trackEntries2);
                        } else if (pIdLong2 == Long.parseLong("11120")) {
                            List trackEntries2 = MediaQuery.getFavoriteSongs(getActivity());
                            PlayerServiceProxy.appendToQueue(trackEntries2);
                        } else if (pIdLong2 == 0 || lowPath2.endsWith(".m3u") || lowPath2.endsWith(".m3u8") || lowPath2.endsWith(".pls")) {
                            // PlaylistLoadTask appends its result instead of replacing the queue.
                            new PlaylistLoadTask().execute(new String[]{path});

                        } else {
                            List trackEntries2 = MediaQuery.getPlaylistSongs(getActivity(), pIdLong2);
                            PlayerServiceProxy.appendToQueue(trackEntries2);

                        }


                        return true;
                    case 2:
                        onItemSelected(position,null);
                        return true;
                    case 3:
                        promptDelete(PlaylistFragment.this, position);
                        return true;
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    /**
     * Remembers the entry at position i before the dialog opens, so the yes listener acts on this
     * entry even if it runs later.
     */
    public final void showDeleteConfirm(int i) {
        selectedPlaylist = (StorageEntry) adapter.getItem(i);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        adb.setTitle(getString(R.string.delete_playlist));
        // The dialog message is the file path being deleted.
        adb.setMessage(selectedPlaylist.fullPath);
        adb.setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Reads the remembered entry, not the adapter position, so the path is the one
                // shown in the message.
                File playlistFile = new File(getSelectedPlaylist(PlaylistFragment.this).fullPath);
                if (playlistFile.exists()) {
                    // The list is refreshed and the toast shown only if the file existed and was
                    // actually removed.
                    if (playlistFile.delete()) {
                        // The current key is saved because onQueryChanged returns early for an
                        // unchanged key. Rerunning it with the saved key after the swap reloads
                        // the same search without the deleted file.
                        String query=getQuery(PlaylistFragment.this);
                        // change the stored query so the list gets reloaded
                        setQuery(PlaylistFragment.this,"initQuery");
                        onQueryChanged(query);
                        Toast.makeText(getActivity(), R.string.delete_playlist_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
        // Does nothing, so "no" only closes the dialog.
        adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        adb.show();
    }



    /**
     * Static entry point that the popup listener uses to open the confirmation for a position.
     */
    public static void promptDelete(final PlaylistFragment fragment, int pos) {
        fragment.showDeleteConfirm(pos);
    }

    @Override
    public synchronized void onQueryChanged(String searchkey) {
        // An unchanged key returns early, and null and "" are treated as the same empty search.
        if(TextUtils.equals(initQueryKey, searchkey) || (TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(searchkey)))
            return;
        // Stored before the query, so an identical follow-up call is ignored.
        initQueryKey = searchkey;

        List<StorageEntry> list = MediaQuery.searchPlaylists(getActivity(), searchkey);
        adapter.setData(list.toArray(new StorageEntry[list.size()]));
        // An empty result passes 0 to updateEmptyView.
        updateEmptyView(list.size());
    }

    @Override
     public void onItemSelected(int position, View view) {

        Bundle extras = new Bundle();
        StorageEntry musicGroup = (StorageEntry)adapter.getItem(position);

        extras.putString("playlistType", "playlist");
        extras.putString("title", musicGroup.name);
        extras.putString("playlistFileName", musicGroup.fullPath);
        extras.putBoolean("titleHidden", true);
        // The id is parsed from volume, so the same numeric rule applies as in the popup.
        extras.putLong("playlistId", Long.parseLong(musicGroup.volume));

        Intent intentItem = new Intent(getActivity(), SongListActivity.class);
        intentItem.putExtras(extras);

        startActivityWithTransition(view,intentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter=createAdapter();
    }

    /**
     * Raw AsyncTask that reads a playlist file in doInBackground and appends its tracks in
     * onPostExecute, which runs on the main thread.
     */
    public class PlaylistLoadTask extends AsyncTask {
        public void deliverResult(List tr) {
            PlayerServiceProxy.appendToQueue(tr);
        }
        public List loadTracks(String... params) {
            return MediaQuery.loadPlaylist(getActivity(), params[0]);
        }
        @Override
        public Object doInBackground(Object[] sUrl) {
            // The cast works because execute received a String[] as its whole varargs array, so
            // sUrl is that String[].
            return (Object)loadTracks((String[])sUrl);
        }
        @Override
        public void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    /**
     * Like PlaylistLoadTask, but it replaces the queue and names it after the file.
     */
    public class LocalFileLoadTask extends AsyncTask {
        /**
         * Written in loadTracks on the background thread and read in deliverResult after the task
         * finishes.
         */
        public String title;
        public void deliverResult(List tr) {
            PlayerServiceProxy.playQueue(tr);
            PlayerServiceProxy.setPlaylistName(title);
        }
        public List loadTracks(String... params) {
            File playlistFile = new File(params[0]);
            title=playlistFile.getName();
            // Strips the last extension: "Road Trip.m3u" gives "Road Trip", a name with no dot is
            // kept whole, and ".pls" gives "".
            int dot=title.lastIndexOf('.');
            if(dot>=0)
                title=title.substring(0,dot);
            return MediaQuery.loadPlaylist(getActivity(), params[0]);
        }
        @Override
        public Object doInBackground(Object[] sUrl) {
            return (Object)loadTracks((String[])sUrl);
        }
        @Override
        public void onPostExecute(Object result) {
            deliverResult((List) result);
        }
    }

    public static StorageEntry getSelectedPlaylist(PlaylistFragment searchFragment) {
        return searchFragment.selectedPlaylist;
    }

    public static BaseItemAdapter getAdapter(PlaylistFragment searchFragment) {
        return searchFragment.adapter;
    }

    /**
     * Writes the fragment's stored query key directly and returns the key it was given, so the
     * next onQueryChanged compares against it.
     */
    public static String setQuery(PlaylistFragment searchFragment, String query) {
        searchFragment.initQueryKey = query;
        return query;
    }

    public static String getQuery(PlaylistFragment searchFragment) {
        return searchFragment.initQueryKey;
    }
}
