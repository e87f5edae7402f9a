package views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The row of a drop-down menu item (LabeledImageItem): its image and title side by side.
 */
public class ContainerLayout extends LinearLayout {
    public ContainerLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
