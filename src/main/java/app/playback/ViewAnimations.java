/*
 * Static helpers for small view animations: swapping an image button's icon with a shrink-and-grow
 * scale, fading a background color, showing or hiding a view by scaling between 0 and 1, and
 * pulsing alpha. The icon helper stores the current icon resource id in the button's tag and
 * compares the new id with it to decide whether to animate.
 */
package app.playback;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

/**
 * Helpers for view animations
 */
public abstract class ViewAnimations
{
    /**
     * There are three cases. With no tag, the icon is set at once and stored. With the same id,
     * the icon is simply set again. With a new id, the button scales from its current size to
     * scaleMax, swaps the image, then scales back. The tag is updated before animating, so a
     * repeat call with the same id during the animation takes the no-animation path. The tag must
     * hold an Integer.
     */
    public static void animateIconChange(ImageButton iconButton, int newIcon, int duration, float scaleMax)
    {
        if (iconButton == null)
        {
            return;
        }

        if (iconButton.getTag() == null)
        {
            iconButton.setImageResource(newIcon);
            iconButton.setTag(newIcon);
        } else if (newIcon == (int) iconButton.getTag())
        {
            iconButton.setImageResource(newIcon);
        } else
        {
            float scaleX = iconButton.getScaleX();
            float scaleY = iconButton.getScaleY();
            // The pivot is half the button's current width and height in pixels, so the scaling
            // centers on the button.
            ScaleAnimation scaleOut = new ScaleAnimation(scaleX, scaleMax, scaleY, scaleMax, iconButton.getWidth() / 2, iconButton.getHeight() / 2);
            scaleOut.setDuration(duration);
            scaleOut.setInterpolator(new AccelerateInterpolator());
            ScaleAnimation scaleIn = new ScaleAnimation(scaleMax, scaleX, scaleMax, scaleY, iconButton.getWidth() / 2, iconButton.getHeight() / 2);
            scaleIn.setDuration(duration);
            scaleIn.setInterpolator(new DecelerateInterpolator());
            iconButton.setTag(newIcon);
            iconButton.startAnimation(scaleOut);
            // The swap runs after scaleOut has finished. IconScaleRunnable then puts back the
            // original scale once scaleIn has ended, which is two durations in total.
            iconButton.postDelayed(() -> {
                iconButton.setImageResource(newIcon);
                iconButton.setPadding(0, 0, -5, 0);
                iconButton.startAnimation(scaleIn);
                iconButton.postDelayed(new IconScaleRunnable(iconButton, scaleX, scaleY), scaleIn.getDuration());
            }, scaleOut.getDuration());
        }
    }

    public static void animateIconDefault(ImageButton iconButton, int newIcon)
    {
        // Uses 120 ms per half with scaleMax 0, so the old icon shrinks to nothing and the new one
        // grows back over 240 ms.
        animateIconChange(iconButton, newIcon, 120, 0);
    }

    /**
     * A ColorDrawable background fades to the new color over 100 ms. An equal color still runs a 0
     * ms animation, so the listener always receives its callbacks. Any other background is first
     * replaced with the new color, which makes it a ColorDrawable, and the recursive call then
     * takes the equal-color branch.
     */
    public static void animateBackground(View theView, int newColor, Animator.AnimatorListener listener)
    {
        Drawable colorDrawable = theView.getBackground();

        if (colorDrawable instanceof ColorDrawable)
        {
            int currentColor = ((ColorDrawable) colorDrawable).getColor();

            if (currentColor != newColor)
            {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, newColor);
                colorAnimation.setDuration(100);
                colorAnimation.addUpdateListener(animator -> applyAnimatedColor(theView, animator));

                if (listener != null)
                {
                    colorAnimation.addListener(listener);
                }

                colorAnimation.start();
            } else
            {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, newColor);
                colorAnimation.setDuration(0);
                colorAnimation.addUpdateListener(animator -> applyAnimatedColor(theView, animator));

                if (listener != null)
                {
                    colorAnimation.addListener(listener);
                }

                colorAnimation.start();
            }
        } else
        {
            theView.setBackgroundColor(newColor);
            animateBackground(theView, newColor, listener);
        }
    }

    public static void makeInvisible(View v)
    {
        v.setVisibility(View.INVISIBLE);
    }

    public static void showWithScale(View v)
    {
        // Because && binds tighter than ||, this runs when the view is not visible or when both
        // scales are 0. It resets the scale to 0 and grows it to 1 over 100 ms.
        if (v.getVisibility() != View.VISIBLE || v.getScaleY() == 0 && v.getScaleX() == 0)
        {
            v.setVisibility(View.VISIBLE);
            v.setScaleX(0);
            v.setScaleY(0);
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(
                    ObjectAnimator.ofFloat(v, "scaleX", 0, 1),
                    ObjectAnimator.ofFloat(v, "scaleY", 0, 1));
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setDuration(100);
            animationSet.start();
        }
    }

    public static void applyAnimatedColor(View theView, ValueAnimator animator)
    {
        // ArgbEvaluator produces packed ARGB Integer values.
        int color = (Integer) animator.getAnimatedValue();
        //apply here the animationvalues
        theView.setBackgroundColor(color);
    }

    public static void hideWithScale(View v)
    {
        // Runs only for a visible view with positive scales. The view becomes INVISIBLE after 100
        // ms, matching the shrink, and keeps its zero scale, so a later showWithScale will act on
        // it.
        if (v.getVisibility() == View.VISIBLE && v.getScaleX() > 0 && v.getScaleY() > 0)
        {
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(
                    ObjectAnimator.ofFloat(v, "scaleX", 1, 0),
                    ObjectAnimator.ofFloat(v, "scaleY", 1, 0));
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setDuration(100);
            v.postDelayed(() -> ViewAnimations.makeInvisible(v), 100);
            animationSet.start();
        }
    }

    public static void pulseAlpha(View v, int duration, int repeatCount)
    {
        // Because of REVERSE, the view fades in and then back out, starting after a 100 ms offset.
        // repeatCount counts extra passes, so 3 gives four passes, each lasting duration.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);//0.0 is full transparent, 1.0 full visible
        anim.setDuration(duration);
        anim.setStartOffset(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(repeatCount);
        v.startAnimation(anim);
    }

}
