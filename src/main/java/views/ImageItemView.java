package views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The icon of a drop-down menu item (LabeledImageItem).
 */
public class ImageItemView extends AppCompatImageView {
    public ImageItemView(Context context) {
        super(context);
    }
}
