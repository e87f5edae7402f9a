/*
 * Converts StorageEntry objects into list item models using view type 2 and no section index.
 * buildItems delegates to convertToItems, which returns one model per entry in input order.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.List;

import com.norrirex.android.soundseeder.player.R;

import app.library.ui.LibraryItemViewHolder;
import app.model.StorageEntry;
import listener.AdapterHost;

public class StationListAdapter extends BaseItemAdapter<StorageEntry, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(StorageEntry[] items) {
        return convertToItems(items);
    }

    @Override
    public int getItemViewType(int i) {
        return 2;
    }

    @Override
    public boolean showsSectionIndex() {
        return false;
    }

    public StationListAdapter(AdapterHost host) {
        super(host);
    }

    public List<LibraryItemViewHolder.ItemModel> convertToItems(StorageEntry... storageEntryArr) {
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(storageEntryArr.length);
        for (StorageEntry storageEntry : storageEntryArr) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            // Every model gets the same value in its sort index field: the img_badge_stations
            // drawable resource id.
            itemModel.setSortIndex(R.drawable.img_badge_stations);
            // The volume is turned into text by string concatenation and used as the source id.
            itemModel.setSourceId("" + storageEntry.volume);
            itemModel.setTitle(storageEntry.name);
            // The parent is preferred as the image id. The relative path is used only when parent
            // is null.
            String parent = storageEntry.parent != null ? storageEntry.parent : storageEntry.getRelativePath();
            itemModel.setImageId(parent);
            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
