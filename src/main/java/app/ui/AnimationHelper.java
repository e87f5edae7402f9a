/*
 * Shared animation helpers that cache the platform's fast-out-slow-in interpolator in a static
 * field and start the app's default animation on a view.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import anim.AnimationResources;

public abstract class AnimationHelper {

    public static Interpolator fastOutSlowInInterpolator;

    /**
     * The first call loads the interpolator with the given context, and later calls return that
     * cached instance.
     */
    public static Interpolator getFastOutSlowInInterpolator(Context context) {
        if (fastOutSlowInInterpolator == null) {
            fastOutSlowInInterpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
        }
        return fastOutSlowInInterpolator;
    }

    public static void playDefaultAnimation(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, AnimationResources.defaultAnimation));
    }
}
