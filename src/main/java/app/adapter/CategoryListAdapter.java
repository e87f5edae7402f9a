/*
 * Converts an array of Category objects into list item models. Each model gets the category id as
 * a string source id, the title, and a rounded-square icon showing the title's first character.
 * buildItems hands the whole array to convertToItems. Every row reports view type 3, and the
 * adapter asks for a section index.
 */
package app.adapter;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;

import java.util.ArrayList;
import java.util.List;

import app.library.ui.LibraryItemViewHolder;
import listener.AdapterHost;

public class CategoryListAdapter extends BaseItemAdapter<Category, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(Category[] items) {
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

    public CategoryListAdapter(AdapterHost host) {
        super(host);
    }

    public List<LibraryItemViewHolder.ItemModel> convertToItems(Category... categoryArr) {
        // Presized to the input length. The loop produces exactly one model per category, in input
        // order, so an empty array yields an empty list.
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(categoryArr.length);
        for (int i = 0; i < categoryArr.length; i++) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            itemModel.setSourceId(String.valueOf(categoryArr[i].getId()));
            itemModel.setTitle(categoryArr[i].getTitle());
            // The icon text is substring(0, 1) of the title, so an empty title throws
            // StringIndexOutOfBoundsException. The color is picked from ColorGenerator.MATERIAL
            // keyed by the id, so one id always gets the same color. 8 is the corner radius.
            itemModel.setIcon(TextDrawable.builder().buildRoundRect(categoryArr[i].getTitle().substring(0, 1), ColorGenerator.MATERIAL.getColor(categoryArr[i].getId()), 8));
            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
