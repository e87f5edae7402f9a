/*
 * Converts FileItem objects into list item models using view type 2 without a section index. Each
 * model takes the path as source id, the display name as title and the relative path as image id.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.List;

import app.library.ui.LibraryItemViewHolder;
import app.model.FileItem;
import listener.AdapterHost;

public class StreamListAdapter extends BaseItemAdapter<FileItem, LibraryItemViewHolder.ItemModel> {

    @Override
    public List<LibraryItemViewHolder.ItemModel> buildItems(FileItem[] items) {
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

    public StreamListAdapter(AdapterHost host) {
        super(host);
    }

    public List<LibraryItemViewHolder.ItemModel> convertToItems(FileItem... fileItemArr) {
        ArrayList<LibraryItemViewHolder.ItemModel> arrayList = new ArrayList<>(fileItemArr.length);
        for (int i = 0; i < fileItemArr.length; i++) {
            LibraryItemViewHolder.ItemModel itemModel = new LibraryItemViewHolder.ItemModel();
            itemModel.setSourceId(fileItemArr[i].path);
            itemModel.setTitle(fileItemArr[i].getDisplayName());
            itemModel.setImageId(fileItemArr[i].getRelativePath());
            // dateModified is stored negated; for example, 1000 becomes -1000. An ascending order
            // of numeric ids therefore lists the newest first. A null date leaves the model's
            // default.
            if (fileItemArr[i].dateModified != null) {
                itemModel.setNumericId((fileItemArr[i].dateModified.longValue()) * -1L);
            }
            arrayList.add(itemModel);
        }
        return arrayList;
    }

}
