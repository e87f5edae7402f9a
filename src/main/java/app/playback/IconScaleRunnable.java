/*
 * A Runnable that sets an image button's X and Y scale to fixed values when it runs;
 * ViewAnimations posts it to put the scale back after an icon swap.
 */
package app.playback;

import android.widget.ImageButton;

public class IconScaleRunnable implements Runnable
{
    private final ImageButton button;
    private final float scaleX;
    private final float scaleY;

    public IconScaleRunnable(ImageButton button, float scaleX, float scaleY)
    {
        this.button = button;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public void run()
    {
        this.button.setScaleX(this.scaleX);
        this.button.setScaleY(this.scaleY);
    }
}
