/*
 * Binds the activity's app bar after the parent binding has bound the shared views; lookup fails
 * if R.id.appbar is missing or of another type.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.norrirex.android.soundseeder.R;

public class PlayerMainActivity_ViewBinding extends ASoundSeederActivity_ViewBinding {
    /**
     * Holds the bound activity, set after the parent constructor runs.
     */
    public PlayerMainActivity target3;

    @UiThread
    public PlayerMainActivity_ViewBinding(PlayerMainActivity target, View source) {
        super(target, source);

        target3 = target;

        target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    }
}
