/*
 * Builds grid rows (view type 4) for search results. Each LibraryEntry becomes one item model,
 * with its title and a detail line that joins its path and subtitle. dateAdded is stored negated
 * in the numeric id slot, which BaseItemAdapter uses to build album art when no subtitle URL is
 * set.
 */
package app.adapter;

import listener.AdapterHost;
import app.model.LibraryEntry;
import app.library.ui.LibraryItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to create views for the content.
 */
public class SearchResultAdapter extends BaseItemAdapter<LibraryEntry, LibraryItemViewHolder.ItemModel> {

    public SearchResultAdapter(AdapterHost host) {
        super(host);
    }

    // items

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(LibraryEntry[] items) {
        return convertSearchResults(items);
    }

    // view handling

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same type, so no header row is ever added for this adapter.
        return 4;
    }

    public List convertSearchResults(LibraryEntry... items) {
        List list = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++) {
            LibraryEntry dmsItem = items[i];

            LibraryItemViewHolder.ItemModel item = new LibraryItemViewHolder.ItemModel();
            item.setSourceId(dmsItem.parentId);

            item.setTitle(dmsItem.title);
            // Joins path and subtitle with a slash, so path "Music" and subtitle "Rock" give
            // "Music / Rock". A null part shows as "null".
            item.setImageId(dmsItem.path + " / " + dmsItem.subtitle);

            // numeric ids are stored negated
            Long dateAdded = dmsItem.dateAdded;
            if (dateAdded != null)
            {
                // For example, a dateAdded of 1500 is stored as -1500. A null dateAdded leaves the
                // numeric id unset.
                item.setNumericId(-1L * dateAdded);
            }

            list.add(item);
        }
        return list;
    }

}
