/*
 * Holds the views of one library row and a plain data model for such a row. The constructor looks
 * up the thumbnail, the overlay and three text views once by id, so binding code can reuse them
 * through the getters without searching the view tree again. A view missing from the inflated
 * layout leaves its field null, because findViewById returns null for an absent id. ItemModel
 * carries a row's title, subtitle, ids, position, sort index, icon and image id through getters
 * and setters that do no checking.
 */
package app.library.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.player.R;

public class LibraryItemViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView subtitleText;
    public TextView detailText;
    public ImageView thumbnailOverlay;
    public ImageView thumbnail;

    public LibraryItemViewHolder(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        thumbnailOverlay = (ImageView) itemView.findViewById(R.id.thumbnail_overlay);
        titleText = (TextView) itemView.findViewById(R.id.title);
        subtitleText = (TextView) itemView.findViewById(R.id.subtitle);
        detailText = (TextView) itemView.findViewById(R.id.detail);
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getDetailText() {
        return detailText;
    }

    public ImageView getThumbnailOverlay() {
        return thumbnailOverlay;
    }

    public TextView getSubtitleText() {
        return subtitleText;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    /**
     * Defaults: title and imageId start as "". Subtitle, numericId, sourceId and icon start as
     * null, and position and sortIndex start as 0.
     */
    public static final class ItemModel {
            public String title = "";
            public String subtitle;

            /**
             * Boxed, so it stays null until setNumericId is called. getNumericId returns that same
             * value, which may be null.
             */
            public Long numericId;
            public String sourceId;
            public int position;
            public int sortIndex;
            public Drawable icon;
            public String imageId = "";

            public Long getNumericId() {
                return numericId;
            }

            public String getSubtitle() { return subtitle; }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title=title;
            }

            public void setSortIndex(int sortIndex) {
                this.sortIndex=sortIndex;
            }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setIcon(Drawable icon) {
        this.icon=icon;
    }

    public void setSourceId(String sourceId) {
        this.sourceId=sourceId;
    }

    public void setImageId(String imageId) {
        this.imageId=imageId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPosition(int position) {
        this.position=position;
    }

    public String getImageId() {
        return imageId;
    }

    public void setNumericId(Long numericId) {
        this.numericId=numericId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle=subtitle;
    }

    public int getPosition() {
        return position;
    }
        }
}
