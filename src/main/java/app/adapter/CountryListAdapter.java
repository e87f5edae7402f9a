/*
 * Converts Country objects into list item models carrying the id, the name and a flag resource id.
 * buildItems delegates to convertToItems. Every row reports view type 3, the same as categories,
 * with a section index shown.
 */
package app.adapter;

import com.norrirex.android.soundseeder.player.dirble.models.Country;

import java.util.ArrayList;
import java.util.List;

import app.library.ui.LibraryItemViewHolder;
import listener.AdapterHost;

public class CountryListAdapter extends BaseItemAdapter<Country, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(Country[] items) {
        return convertToItems(items);
    }

    @Override
    public int getItemViewType(int i) {
        return 3;
    }

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    public CountryListAdapter(AdapterHost host) {
        super(host);
    }

    public List<LibraryItemViewHolder.ItemModel> convertToItems(Country... countryArr) {
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(countryArr.length);
        for (int i = 0; i < countryArr.length; i++) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            itemModel.setSourceId(countryArr[i].getId());
            itemModel.setTitle(countryArr[i].getName());
            // No image id is set for a country. The flag drawable's resource id is carried in the
            // model's position field instead.
            itemModel.setImageId(null);
            itemModel.setPosition(countryArr[i].getFlagResId());
            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
