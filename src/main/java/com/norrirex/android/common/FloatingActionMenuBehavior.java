/*
 * Coordinator behavior that makes its view depend on any snackbar layout but does nothing when a
 * snackbar changes.
 */
package com.norrirex.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {


    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child,
            View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
            View dependency) {
        // Returning false tells the parent that the child's size and position were left unchanged.
        return false;
    }
}
