/*
 * Builds rows for playlist media entries. Each MediaEntry becomes one item model, with its title,
 * its path as the HTML detail line and its genre in the subtitle slot, which BaseItemAdapter tries
 * as an image URL. Every row uses view type 4, which the base class draws with the grid layout.
 */
package app.adapter;

import android.text.TextUtils;

import listener.AdapterHost;
import app.model.MediaEntry;
import app.library.ui.LibraryItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to create views for the content.
 */
public class PlaylistItemAdapter extends BaseItemAdapter<MediaEntry, LibraryItemViewHolder.ItemModel> {

    public PlaylistItemAdapter(AdapterHost host) {
        super(host);
    }

    // items

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(MediaEntry[] items) {
        return convertToItems(items);
    }

    // view handling

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same type, so no header row is ever added for this adapter.
        return 4;
    }

    public List convertToItems(MediaEntry... items) {
        List list = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++) {
            MediaEntry dmsItem = items[i];

            LibraryItemViewHolder.ItemModel item = new LibraryItemViewHolder.ItemModel();
            // Keeps the raw parentId as the source id, whether or not it is numeric.
            item.setSourceId(dmsItem.parentId);

            item.setTitle(dmsItem.title);
            item.setImageId(dmsItem.path);
            item.setSubtitle(dmsItem.genre);

            // numeric ids are stored negated
            if (!TextUtils.isEmpty(dmsItem.parentId) && TextUtils.isDigitsOnly(dmsItem.parentId))
            {
                // Only an all-digit parentId sets the numeric id: "42" becomes -42. An empty or
                // non-numeric parentId leaves the numeric id unset.
                item.setNumericId(-1L * Long.parseLong(dmsItem.parentId));
            }

            list.add(item);
        }
        return list;
    }

}
