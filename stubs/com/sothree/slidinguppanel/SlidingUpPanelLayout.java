// Stand-in for AndroidSlidingUpPanel's SlidingUpPanelLayout (the served 3.4.0 needs the old support
// library): a layout of two children, the main content and a panel whose top part (the panel
// height) stays visible at the bottom while collapsed and that slides up over the content when
// expanded, by a drag or in code.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * This stub has only three states. AndroidSlidingUpPanel also has ANCHORED and HIDDEN.
     */
    public enum PanelState { EXPANDED, COLLAPSED, DRAGGING }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final ViewDragHelper dragHelper;
    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private PanelState state = PanelState.COLLAPSED;
    private int panelHeight;
    /** 0 = collapsed, 1 = expanded. */
    private float slideOffset;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs go only to the ViewGroup, so XML attributes such as the panel height are not
        // read, unlike the library. The height stays 0 until setPanelHeight is called.
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        if (newState == PanelState.DRAGGING || newState == state) {
            return;
        }
        dragHelper.abort();
        // The panel jumps straight to its end position at the next layout, with no animation,
        // where the library slides it there.
        slideOffset = newState == PanelState.EXPANDED ? 1f : 0f;
        requestLayout();
        dispatchSlide();
        setStateInternal(newState);
    }

    private View panel() {
        return getChildAt(1);
    }

    private int panelTop(float offset) {
        return (int) (getHeight() - panelHeight - offset * (getHeight() - panelHeight));
    }

    private void setStateInternal(PanelState newState) {
        if (newState == state) {
            return;
        }
        PanelState previous = state;
        state = newState;
        for (PanelSlideListener l : new ArrayList<>(listeners)) {
            l.onPanelStateChanged(panel(), previous, newState);
        }
    }

    private void dispatchSlide() {
        for (PanelSlideListener l : new ArrayList<>(listeners)) {
            l.onPanelSlide(panel(), slideOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        getChildAt(0).measure(w, MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        panel().measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        int top = panelTop(slideOffset);
        panel().layout(0, top, panel().getMeasuredWidth(), top + panel().getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        return dragHelper.getCapturedView() != null
                || dragHelper.isViewUnder(panel(), (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == panel();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(panelTop(1f), Math.min(panelTop(0f), top));
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight() - panelHeight;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int range = getHeight() - panelHeight;
            slideOffset = range <= 0 ? 0f : (float) (panelTop(0f) - top) / range;
            dispatchSlide();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(PanelState.DRAGGING);
            } else if (dragState == ViewDragHelper.STATE_IDLE) {
                setStateInternal(slideOffset >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(0, panelTop(expand ? 1f : 0f));
            invalidate();
        }
    }
}
