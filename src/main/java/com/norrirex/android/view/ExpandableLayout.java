package com.norrirex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that shows its content while expanded and takes no room while collapsed.
 */
public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
