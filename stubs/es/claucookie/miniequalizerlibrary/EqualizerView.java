// Stand-in for the mini equalizer library's EqualizerView (not served): three bars that jump while
// animated (animateBars) and rest at fixed heights when stopped (stopBars).
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {

    private static final float[] RESTING = {0.4f, 0.7f, 0.3f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] levels = RESTING.clone();
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < levels.length; i++) {
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            postDelayed(this, 150);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed and attrs is not read here, whereas the library's view takes its bar
        // colour and animation length from XML attributes.
        paint.setColor(0xFF2196F3);
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
        System.arraycopy(RESTING, 0, levels, 0, levels.length);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBars();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bar = getWidth() / (2f * levels.length - 1);
        for (int i = 0; i < levels.length; i++) {
            float left = 2 * i * bar;
            canvas.drawRect(left, getHeight() * (1 - levels[i]), left + bar, getHeight(), paint);
        }
    }
}
