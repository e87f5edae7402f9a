/*
 * Builds an entry view that puts an optional image before a text label inside a ContainerLayout.
 * The image comes from imageRes when that is not -1, otherwise from a drawable set through
 * setDrawable, otherwise it is left out.
 */
package ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import views.ContainerLayout;
import views.ImageItemView;
import views.TextItemView;

public class LabeledImageItem extends BaseItem {
    public ContainerLayout layout;
    public Drawable drawable;

    public LabeledImageItem(String text) {
        super();
        // Passing -1 leaves imageRes at its -1 default, so a new item starts with no image
        // resource.
        configure(text, -1);
    }

    @Override
    public View createView(Context context) {
        // Each call builds a new layout and overwrites this field; the inherited view field is
        // never assigned here.
        layout = new ContainerLayout(context);
        // imageRes wins, so a drawable is ignored once a positive resource id has been configured.
        if (imageRes != -1) {
            AppCompatImageView image = new ImageItemView(context);
            image.setImageResource(imageRes);
            layout.addView(image);
        } else if (drawable != null) {
            AppCompatImageView image = new ImageItemView(context);
            image.setImageDrawable(drawable);
            layout.addView(image);
        }
        TextView titleTextView = new TextItemView(context);
        titleTextView.setText(text);
        layout.addView(titleTextView);
        return layout;
    }

    // Only a positive resource id replaces the current image resource.
    public void configure(String text, int imageRes) {
        this.text = text;
        if (imageRes > 0) {
            this.imageRes = imageRes;
        }
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
