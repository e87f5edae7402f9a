package com.norrirex.android.view;

import android.content.Context;
import android.util.AttributeSet;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * A DiscreteSeekBar that tells a listener when its value bubble shows and hides, so the screen
 * can show the value beside it.
 */
public class MarkedDiscreteSeekBar extends DiscreteSeekBar {

    public interface OnBubbleChangedListener {
        void onBubbleShown();

        void onBubbleHidden();
    }

    public OnBubbleChangedListener bubbleListener;

    public MarkedDiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowBubbleChangedListener(OnBubbleChangedListener listener) {
        bubbleListener = listener;
    }

    @Override
    protected void onShowBubble() {
        super.onShowBubble();
        if (bubbleListener != null) {
            bubbleListener.onBubbleShown();
        }
    }

    @Override
    protected void onHideBubble() {
        super.onHideBubble();
        if (bubbleListener != null) {
            bubbleListener.onBubbleHidden();
        }
    }
}
