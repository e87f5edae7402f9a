// Stand-in for MaterialScrollBar's DragScrollBar (not served): a strip along the right edge of a
// RecyclerView whose handle follows the list's scroll position and can be dragged to scroll the
// list; while it is dragged, the indicator shows the section of the row at the handle.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DragScrollBar extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;
    private Indicator indicator;
    private boolean dragging;

    public DragScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        handle.setBackgroundColor(0xFF757575);
        addView(handle, new LayoutParams(dp(6), dp(48), Gravity.END | Gravity.TOP));
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public DragScrollBar setRecyclerView(RecyclerView view) {
        recyclerView = view;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!dragging) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    moveHandle(range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0f);
                }
            }
        });
        return this;
    }

    /** addSpace: the real bar leaves room for the indicator beside the handle; here it floats over the list. */
    public DragScrollBar setIndicator(Indicator view, boolean addSpace) {
        indicator = view;
        view.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        lp.rightMargin = dp(16);
        addView(view, lp);
        return this;
    }

    private void moveHandle(float fraction) {
        handle.setTranslationY(fraction * Math.max(0, getHeight() - handle.getHeight()));
    }

    /** Only touches on the strip at the right edge are taken; the rest go on to the list below. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - dp(24)) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (indicator != null) {
                indicator.setVisibility(GONE);
            }
            return true;
        }
        dragging = true;
        float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
        moveHandle(fraction);
        int count = recyclerView.getAdapter().getItemCount();
        int position = Math.round(fraction * Math.max(0, count - 1));
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else if (lm != null) {
            lm.scrollToPosition(position);
        }
        if (indicator != null && count > 0) {
            indicator.setText(indicator.getTextElement(position, recyclerView.getAdapter()));
            indicator.setTranslationY(handle.getTranslationY());
            indicator.setVisibility(VISIBLE);
        }
        return true;
    }
}
