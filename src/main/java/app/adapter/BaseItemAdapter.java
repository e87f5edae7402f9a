/*
 * Turns an array of source objects into row models through the subclass's buildItems and shows
 * them in a RecyclerView, with an optional header row in front. setData replaces everything,
 * appendData adds to the end and removeItem takes one out. Each of these keeps sourceData,
 * itemList and the one-letter sectionIndex in the same order, and that index answers
 * getSectionChar. When the header row is active, adapter positions are one higher than data
 * indexes. bindItem stores the data index as the row's view tag, and the click listeners set up in
 * onCreateViewHolder pass that tag to the host.
 */
package app.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.player.R;
import com.squareup.picasso.Picasso;
import listener.AdapterHost;
import app.resources.ItemSectioner;
import app.streaming.DeviceUtils;
import app.media.AlbumArtLoader;
import app.media.PluralFormatter;
import app.library.ui.LibraryItemViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base adapter that converts source items into {@link LibraryItemViewHolder.ItemModel}s and binds them
 * to {@link LibraryItemViewHolder}s.
 */
public abstract class BaseItemAdapter<T, M> extends RecyclerView.Adapter implements ItemSectioner {
    /**
     * Kept in the same order as itemList: itemList entry i was built from sourceData[i], so
     * getItem and the click tags stay in step with each other.
     */
    public T[] sourceData;

    public final AdapterHost host;

    public List<M> itemList;

    /**
     * A header row is added only when this is true and getItemViewType(0) also returns -1.
     */
    public boolean hasHeader = false;
    public String headerTitle;

    /**
     * Holds one character per itemList entry, in the same order, as produced by buildSectionIndex
     * and buildSections.
     */
    public ArrayList<Character> sectionIndex = new ArrayList<>();
    /**
     * Never above zero. It becomes the most negative position ever asked for, and getSectionChar
     * subtracts it so that negative positions still map into the list.
     */
    public int sectionOffset = 0;


    public BaseItemAdapter(AdapterHost host) {
        this.host = host;
    }

    // c'tor


    public abstract boolean showsSectionIndex();

    /**
     * Must return one ItemModel per input element, in input order, because buildSectionIndex and
     * bindItem cast every entry to LibraryItemViewHolder.ItemModel.
     */
    public abstract List<M> buildItems(T[] data);

    // data

    /**
     * Sets the data to be bound to items by this adapter.
     *
     * @param items  the data list
     */
    public final void setData(T... items) {
        // Both fields are replaced before the redraw so that bindItem reads the new models, and
        // the section index is rebuilt from the new itemList afterwards.
        this.sourceData = items;
        this.itemList = buildItems(items);

        // everything has changed: redraw
        notifyDataSetChanged();

        buildSectionIndex();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Every holder this adapter creates is a LibraryItemViewHolder, so the cast holds for its
        // own rows.
        releaseHolder((LibraryItemViewHolder) holder);
    }

    public void releaseHolder(LibraryItemViewHolder holder) {
        // Stops any running item animation so that a recycled view does not carry a half-finished
        // animation into its next binding.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    public final void buildSectionIndex() {
        sectionIndex.clear();
        // Rebuilds the index from scratch from the first character of each upper-cased title. For
        // example, "beatles" gives 'B', "42nd street" gives '#', and an empty title also gives
        // '#'.
        for (int i = 0; i < itemList.size(); i++) {
            LibraryItemViewHolder.ItemModel itemModel = (LibraryItemViewHolder.ItemModel) itemList.get(i);
            Character indexChar = '#';
            String itemTitle = itemModel.getTitle().toUpperCase();
            if (!TextUtils.isEmpty(itemTitle))
                indexChar = itemTitle.charAt(0);
            // all digit items are grouped in 'number' section: "#"
            if (Character.isDigit(indexChar))
                indexChar = '#';

            sectionIndex.add(indexChar);
        }
    }

    /**
     * Unlike buildSectionIndex, this does not clear the list. It appends the letters of the new
     * items only, which matches appendData adding them to the end of itemList.
     */
    public final void buildSections(List<M> newItems) {
        for (int i = 0; i < newItems.size(); i++) {
            LibraryItemViewHolder.ItemModel itemModel = (LibraryItemViewHolder.ItemModel) newItems.get(i);
            Character indexChar = '#';
            String itemTitle = itemModel.getTitle().toUpperCase();
            if (!TextUtils.isEmpty(itemTitle)) {
                indexChar = itemTitle.charAt(0);
            }
            if (Character.isDigit(indexChar)) {
                indexChar = '#';
            }
            this.sectionIndex.add(indexChar);
        }
    }

    // view handling

    @Override
    public Character getSectionChar(int position) {
        // For example, a call with -2 sets sectionOffset to -2, so position -2 reads index 0 and a
        // later position 3 reads index 5. Any index past the end returns a blank.
        if (position < 0) {
            sectionOffset = Math.min(sectionOffset, position);
        }
        int i = position - sectionOffset;
        if (sectionIndex.size() <= i) {
            return ' ';
        }
        return sectionIndex.get(i);
    }

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public int getItemCount() {
        int count = getDataCount();
        // For example, 10 items with a header give 11 rows. With no items there is no header row
        // either, so the count is 0.
        if (hasHeader && count > 0 && getItemViewType(0) == -1)
            count = count + 1;
        return count;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean header) {
        hasHeader = header;
    }

    public void setHeaderTitle(String title){
        headerTitle = title;
    }


    // interactions
    public int getDataCount() {
        return itemList != null ? itemList.size() : 0;
    }

    public T getItem(int position) {
        // position is a data index, not an adapter row. Anything past the end, or no data at all,
        // returns null.
        if (sourceData != null && sourceData.length > position) {
            return sourceData[position];
        }
        return null;
    }

    public void removeItem(int index) {
        if (index < itemList.size()) {
            // Converts the data index to an adapter row. With the header active, index 0 is row 1.
            int row = hasHeader && getItemViewType(0) == -1 ? index + 1 : index;
            // Builds an array one shorter without the removed element. For example, [a,b,c,d] with
            // index 1: copyOf gives [a,b,c], then the tail c,d is copied in from slot 1, which
            // gives [a,c,d].
            T[] rest = Arrays.copyOf(sourceData, sourceData.length - 1);
            System.arraycopy(sourceData, index + 1, rest, index, sourceData.length - index - 1);
            sourceData = rest;
            itemList.remove(index);
            notifyItemRemoved(row);
            // later rows move up one and are rebound, so their click tags match the shifted data
            notifyItemRangeChanged(row, itemList.size() - index);

            // The letter of the removed item must go too, so the whole index is rebuilt rather
            // than patched.
            buildSectionIndex();
        }
    }

    public void appendData(T... items) {
        synchronized (this) {

            // sourceData is read directly here, so setData must have run at least once before this
            // is called.
            int size = sourceData.length;
            sourceData = Arrays.copyOf(sourceData, sourceData.length + items.length);
            System.arraycopy(items, 0, sourceData, size, items.length);

            if (itemList == null) {
                itemList = new ArrayList<>(0);
            }

            List<M> newItems = buildItems(items);
            // After this addAll the size already includes the new items. For example, with 5 old
            // and 3 new items the insertion starts at 8 - 3 = 5, or at 6 with a header row.
            itemList.addAll(newItems);

            // new views are placed after the previous item count
            notifyItemRangeInserted(itemList.size() - items.length + (hasHeader && getItemViewType(0) == -1 ? 1 : 0), items.length);

            buildSections(newItems);
        }
    }

    // bind to view/viewholder

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // View types 0, 1 and 2 share the list layout, -1 is the header, and every other value
        // falls back to the grid layout. The subclasses in this document use 0, 1, 2, 4 and -1.
        switch (viewType) {
            case 0:
            case 1:
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_list, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_card, parent, false);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_letter, parent, false);
                break;
            case -1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_header, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_grid, parent, false);
                break;
        }
        // The tag is read when the click happens, not when the view is created, so a recycled view
        // reports whatever data index bindItem stored last.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onItemClick((Integer) view.getTag(), view);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                host.onItemLongClick((Integer) view.getTag(), view);
                return true;
            }
        });
        // A tap on the thumbnail overlay is passed to the host as a long click, using the tag that
        // bindItem puts on the overlay.
        View overlay = view.findViewById(R.id.thumbnail_overlay);
        if (overlay != null) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.onItemLongClick((Integer) view.getTag(), view);
                }
            });
        }
        return new LibraryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LibraryItemViewHolder)holder, position);
    }

    public void bindItem(LibraryItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // The header row shows headerTitle and a song count taken from the size of itemList. Its
        // tag is -1, so a click on it reaches the host as -1. Every row after it shifts down by
        // one data index.
        if (hasHeader && getItemViewType(0) == -1) {
            if (position == 0) {
                holder.getSubtitleText().setText(headerTitle);
                holder.itemView.setTag(-1);
                String itemString = PluralFormatter.format(holder.getDetailText().getContext(), R.plurals.number_of_songs, itemList.size());
                holder.getDetailText().setText(itemString);
                return;
            }
            position = position - 1;
        }

        // grab the item from the underlying data
        LibraryItemViewHolder.ItemModel item = (LibraryItemViewHolder.ItemModel) itemList.get(position);

        // store the position for the click handlers
        holder.itemView.setTag(position);
        if (holder.getTitleText() != null) {
            if (viewType != 2) {
                // The title view shows the one-based position, so data index 0 reads "1.". View
                // type 2 hides it.
                holder.getTitleText().setText(String.format("%d.", position + 1));
                holder.getTitleText().setVisibility(View.VISIBLE);
            }
            else {
                holder.getTitleText().setVisibility(View.GONE);
            }
        }
        if (holder.getThumbnailOverlay() != null) {
            holder.getThumbnailOverlay().setTag(position);
        }

        // setup thumbnail image or icon
        if (viewType != 1) {
            // The model's fields are tried in order: a positive getPosition value is used as an
            // image resource, then a positive getSortIndex value is used as a tinted resource,
            // then a ready drawable. Only when none of these is set does Picasso load an image.
            if (item.getPosition() > 0) {
                holder.getThumbnail().setImageResource(item.getPosition());
            }
            else if (item.getSortIndex() > 0) {
                holder.getThumbnail().setImageResource(item.getSortIndex());
                // themed tint
                DeviceUtils.tintDrawable(holder.getThumbnail().getDrawable(), ContextCompat.getColor(holder.getThumbnail().getContext(), R.color.icon_tint));
            }
            else if (item.getIcon() != null) {
                holder.getThumbnail().setImageDrawable(item.getIcon());
            }
            else {
                // Loads from the subtitle as a URL when it is not empty. Otherwise it loads an
                // album-art URI built from a non-zero numeric id, and otherwise it loads null. The
                // placeholder covers the time while the image loads.
                Picasso imageLoader = Picasso.get();
                (!TextUtils.isEmpty(item.getSubtitle()) ? imageLoader.load(item.getSubtitle())
                        : imageLoader.load(item.getNumericId() != null && item.getNumericId() != 0L
                                ? AlbumArtLoader.buildSciUri(item.getNumericId()) : null))
                        .placeholder(R.drawable.exo_ic_default_album_image).into(holder.getThumbnail());
            }
        }
        else {
            // hide the thumbnail without reserving its width
            holder.getThumbnail().getLayoutParams().width = 0;
            holder.getThumbnail().setVisibility(View.INVISIBLE);
        }

        // The letter layout (type 5) gets no title or detail binding, and the card layout (type 3)
        // gets the title only.
        if (viewType != 5) {
            holder.getSubtitleText().setText(item.getTitle());

            if (viewType != 3) {
                // A non-null imageId is shown as HTML in the detail line, and the title is then
                // limited to one line. Without it the detail line is hidden and the title may take
                // two lines.
                if (item.getImageId() != null) {
                    holder.getSubtitleText().setLines(1);
                    holder.getDetailText().setVisibility(View.VISIBLE);
                    holder.getDetailText().setText(Html.fromHtml(item.getImageId()));
                } else {
                    holder.getSubtitleText().setLines(2);
                    holder.getDetailText().setVisibility(View.GONE);
                }
            }
        }
    }

}
