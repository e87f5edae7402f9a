package views;

import android.content.Context;
import android.widget.TextView;

/**
 * The title of a drop-down menu item (LabeledImageItem).
 */
public class TextItemView extends TextView {
    public TextItemView(Context context) {
        super(context);
    }
}
