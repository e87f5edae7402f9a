/*
 * Converts plain strings into list item models using view type 5 with a section index. Each string
 * serves as the source id, the title gets " …" appended, and the icon is a circle showing the full
 * string.
 */
package app.adapter;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.ArrayList;
import java.util.List;

import app.library.ui.LibraryItemViewHolder;
import listener.AdapterHost;

public class TextListAdapter extends BaseItemAdapter<String, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(String[] items) {
        return convertToItems(items);
    }

    @Override
    public int getItemViewType(int i) {
        return 5;
    }

    @Override
    public boolean showsSectionIndex() {
        return true;
    }

    public TextListAdapter(AdapterHost host) {
        super(host);
    }

    public List<LibraryItemViewHolder.ItemModel> convertToItems(String... titles) {
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            // The raw string is kept as the source id, so only the displayed title carries the
            // ellipsis.
            itemModel.setSourceId(titles[i]);
            itemModel.setTitle(titles[i] + " …");
            itemModel.setImageId(null);
            // The whole string is drawn, not just its first letter. The color is keyed on the
            // string doubled, so "Rock" uses "RockRock" and one string always gets the same color.
            itemModel.setIcon(TextDrawable.builder().buildRound(titles[i], ColorGenerator.MATERIAL.getColor(titles[i] + titles[i])));
            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
