package views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The separator line of a drop-down menu (SpacerItem): one pixel high and grey.
 */
public class CustomItemView extends View {
    public CustomItemView(Context context) {
        super(context);
        setMinimumHeight(1);
        setBackgroundColor(Color.LTGRAY);
    }
}
