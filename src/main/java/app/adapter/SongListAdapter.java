/*
 * Builds rows for a song list. listType selects both the layout type and the wording of the detail
 * line. setListType sets the view type, and for full track lists it turns on a header row that
 * BaseItemAdapter adds in front. convertSongs reads listType while building models, so the type
 * has to be set before setData for the text to match. Streamed songs get a stream URL as their
 * image source, plus a track slot that station lists show as a colored marker.
 */
package app.adapter;

import android.text.TextUtils;

import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import listener.AdapterHost;
import app.library.ui.LibraryItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to create views for the content.
 */
public class SongListAdapter extends BaseItemAdapter<Song, LibraryItemViewHolder.ItemModel> {

    public int viewType = 0;
    public int headerViewType = -1;

    public String listType;

    public SongListAdapter(AdapterHost host) {
        super(host);
    }

    // items

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(Song[] items) {
        return convertSongs(items);
    }

    public void setListType(String type) {
        listType = type;

        // "album" uses type 1, which hides thumbnails. "songlistAllTracks" and "station" use type
        // 2, which hides the number column, and any other value uses list type 0. Only
        // "songlistAllTracks" turns the header on, and this method never turns it off.
        if ("album".equals(type)) {
            setViewType(1);
        } else if ("songlistAllTracks".equals(type)) {
            setViewType(2);
            setHasHeader(true);
            setHeaderViewType(-1);
        } else if ("station".equals(type)) {
            setViewType(2);
        }
        else {
            setViewType(0);
        }
    }

    // view handling

    public final void setHeaderViewType(int viewType) {
        this.headerViewType  = viewType;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 returns headerViewType while the header flag is set. BaseItemAdapter adds the
        // header row only when this returns -1.
        if (position == 0 && hasHeader()) {
            return headerViewType;
        }

        return viewType;
    }

    public final void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public List convertSongs(Song... songs) {
        List items = new ArrayList(songs.length);
        for (Song song : songs) {
            LibraryItemViewHolder.ItemModel item = new LibraryItemViewHolder.ItemModel();

            int slot = -1;
            // Streamed songs get a source id of "0" and numeric id 0, so the base class loads
            // their image from the stream URL stored as subtitle rather than from album art. Their
            // track index is kept for the station markers below.
            if (song instanceof StreamedSong) {
                item.setSourceId("0");

                item.setNumericId(0L);
                item.setSubtitle(((StreamedSong) song).getStreamUrl());

                slot = ((StreamedSong) song).getTrackIndex();
            }
            else {
                item.setSourceId(String.valueOf(song.mediaId));
                item.setNumericId(song.mediaId);
            }

            // A missing artist is shown as "<unknown>" in every detail format below.
            String albumArtist = song.artist != null ? song.artist : "<unknown>";
            String title;
            String data;
            if ("album".equals(listType)) {
                title = song.title;
                data = albumArtist;
            }
            else if ("artist".equals(listType)) {
                title = song.title;
                data = TextUtils.isEmpty(song.album) ? "<unknown>" : song.album;
            }
            else if ("station".equals(listType)) {
                title = song.title;
                String prefix = "";
                // In station lists, slots 0 and 1 each get an HTML color marker in front of the
                // text. Any other slot, including -1 for songs that are not streamed, gets none.
                if (slot == 0) {
                    prefix = "<font color=\"#f57c00\">&#9679;</font>  ";
                }
                else if (slot == 1) {
                    prefix = "<font color=\"#388e3c\">&#9679;</font>  ";
                }
                if (!TextUtils.isEmpty(song.album)) {
                    prefix = prefix + song.album + " - ";
                }
                data = prefix + albumArtist;
            }
            else {
                title = song.title;
                // The default format is "artist - album", or the artist alone when the album is
                // empty. Artist "A" with album "B" gives "A - B".
                data = TextUtils.isEmpty(song.album) ? albumArtist : albumArtist + " - " + song.album;
            }

            item.setTitle(title);
            // BaseItemAdapter renders imageId as HTML, so the font markup from station rows is
            // shown as color.
            item.setImageId(data);

            items.add(item);
        }
        return items;
    }

}
