/*
 * Converts Track objects into list item models using view type 4 with a section index. buildItems
 * delegates to convertToItems, which copies each track's key, title, path and artist into a new
 * model.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.List;

import app.library.ui.LibraryItemViewHolder;
import app.model.Track;
import listener.AdapterHost;

public class TrackListAdapter extends BaseItemAdapter<Track, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(Track[] items) {
        return convertToItems(items);
    }

    @Override
    public int getItemViewType(int i) {
        // View type 4 is reported for every row. The other list adapters here use 2 for stations
        // and streams, 3 for categories and countries, and 5 for text.
        return 4;
    }

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    public TrackListAdapter(AdapterHost host) {
        super(host);
    }

    /**
     * Builds one model per track, in input order. A non-null dateAdded (the album id) is stored negated,
     * so 42 becomes -42. A null dateAdded leaves the model's default.
     */
    public List<LibraryItemViewHolder.ItemModel> convertToItems(Track... trackArr) {
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(trackArr.length);
        for (int i = 0; i < trackArr.length; i++) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            // The key becomes the source id, the path the image id, and the artist the subtitle.
            itemModel.setSourceId(trackArr[i].key);
            itemModel.setTitle(trackArr[i].title);
            itemModel.setImageId(trackArr[i].path);
            itemModel.setSubtitle(trackArr[i].artist);
            if (trackArr[i].dateAdded != null) {
                itemModel.setNumericId((trackArr[i].dateAdded.longValue()) * -1L);
            }

            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
