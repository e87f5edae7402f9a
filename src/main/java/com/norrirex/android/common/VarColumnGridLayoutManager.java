/*
 * Grid layout manager that recomputes its column count from the current width before each layout
 * pass, fitting as many columns of columnWidth as it can.
 */
package com.norrirex.android.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VarColumnGridLayoutManager extends GridLayoutManager {

    public float columnWidth;

    public VarColumnGridLayoutManager(Context context, float columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    public final void updateSpanCount() {
        // The cast rounds down, so width 1000 with columnWidth 300 gives 3 columns; a width under
        // one column, including 0 before measurement, is raised to 1 span.
        int spanCount = (int) (getWidth() / columnWidth);
        if (spanCount < 1) {
            spanCount = 1;
        }
        setSpanCount(spanCount);
    }
}
