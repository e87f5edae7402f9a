// Stand-in for MaterialScrollBar's Indicator (not served): the bubble that DragScrollBar shows
// beside its handle while it is dragged, with a text for the row at the handle.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Indicator extends TextView {

    public Indicator(Context context) {
        super(context);
        setBackgroundColor(0xFF3F51B5);
        setTextColor(Color.WHITE);
        setTextSize(32);
        setGravity(Gravity.CENTER);
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
    }

    /** The text shown for the row at position of the adapter. */
    public abstract String getTextElement(int position, RecyclerView.Adapter adapter);
}
