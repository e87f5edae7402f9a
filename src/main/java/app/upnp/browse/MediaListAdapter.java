/*
 * Binds a list of DetailItem objects to RecyclerView rows inflated from one layout and forwards
 * row taps to an AdapterHost. bindItem fills each ItemViewHolder from the item's getters, loads
 * the thumbnail with Picasso, and stores the row position as a view tag. The click handlers
 * created in ItemViewHolder read that tag back to tell the host which entry was hit.
 * getSectionChar supplies a section character for each position.
 */
package app.upnp.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DetailItem;
import app.resources.ItemSectioner;
import listener.AdapterHost;

import com.norrirex.android.soundseeder.player.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class MediaListAdapter extends RecyclerView.Adapter implements ItemSectioner
{
    /**
     * Held by reference, and getItems returns this same list, so whoever changes it must notify
     * the adapter.
     */
    private final ArrayList items;
    private final int layoutRes;
    private final AdapterHost listener;

    public MediaListAdapter(AdapterHost listener, ArrayList items)
    {
        this.items = items;
        this.listener = listener;
        layoutRes = R.layout.list_item_2;
    }

    protected void bindItem(ItemViewHolder holder, int position)
    {
        DetailItem item = (DetailItem) items.get(position);

        // Only non-container UpnpMediaItem entries show the menu button.
        if(item instanceof UpnpMediaItem && !((UpnpMediaItem)item).isContainer())
            holder.menuButton.setVisibility(View.VISIBLE);
        else
            holder.menuButton.setVisibility(View.GONE);

        // getTitle holds the thumbnail URL here, and getLevel holds a drawable resource used as
        // the placeholder or fallback icon.
        String iconUrl = item.getTitle();
        if(iconUrl != null && iconUrl.trim().length() > 0)
        {
            try
            {
                if(item instanceof UpnpMediaItem && !((UpnpMediaItem) item).isContainer())
                    iconUrl += " ";

                // If Picasso's executor rejects the request, the exception is swallowed and the
                // view keeps its current image.
                Picasso.get().load(iconUrl).placeholder(item.getLevel()).into(holder.thumbnailView);
            } catch (RejectedExecutionException e)
            {
                // ignore
            }
        }
        else
        {
            // Cancelling first stops a load started for the recycled row's previous item from
            // overwriting the fallback icon.
            Picasso.get().cancelRequest(holder.thumbnailView);
            holder.thumbnailView.setImageResource(item.getLevel());
        }
        holder.titleView.setText(item.getSummary());

        String subTitle = item.getKey();
        // Rows are recycled, so each branch sets visibility explicitly, and a null subtitle hides
        // its view.
        if(subTitle == null) holder.subtitleView.setVisibility(View.GONE);
        else
        {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(subTitle);
        }

        // The genre line shows getIcon, which is hidden when null.
        String threadNum = item.getIcon();
        if(threadNum == null) holder.genreView.setVisibility(View.GONE);
        else
        {
            holder.genreView.setVisibility(View.VISIBLE);
            holder.genreView.setText(threadNum);
        }

        // Positions are kept in tags because the listeners are created once per holder and must
        // read whichever position is currently bound.
        holder.menuButton.setTag(position);
        holder.itemView.setTag(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ItemViewHolder(convertView);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public ArrayList getItems()
    {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ItemViewHolder) holder, position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnailView;
        public ImageView menuButton;
        public TextView titleView;
        public TextView genreView;
        public TextView subtitleView;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            menuButton = (ImageView) itemView.findViewById(R.id.item_menu);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            genreView = (TextView) itemView.findViewById(R.id.genre);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onItemClick((int) v.getTag(), v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning true consumes the long press, so no ordinary click follows it.
                    listener.onItemAction((int) v.getTag(), v);
                    return true;
                }
            });
            // The menu listener is attached only if the freshly inflated button is visible;
            // toggling visibility later in bindItem neither adds nor removes it.
            if(menuButton != null && menuButton.getVisibility() == View.VISIBLE)
            {
                menuButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onItemAction((int) v.getTag(), v);
                    }
                });
            }
        }
    }

    @Override
    public Character getSectionChar(int position)
    {
        try
        {
            // A summary of "abba" gives 'A' and "3 Doors" gives '#'. An empty or null summary
            // throws and falls through to '*'.
            Character c = ((DetailItem) items.get(position)).getSummary().toUpperCase().charAt(0);
            return Character.isDigit(c) ? '#' : c;
        } catch (Exception e)
        {
            return '*';
        }
    }
}
