/*
 * Binds the navigation list RecyclerView of a MainNavigationFragment from the fragment's view;
 * unbind clears that field and then the target. No click listeners are involved.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrirex.android.soundseeder.player.R;

public class MainNavigationFragment_ViewBinding implements Unbinder {
  public MainNavigationFragment fragmentTarget;

  @UiThread
  public MainNavigationFragment_ViewBinding(MainNavigationFragment fragmentTarget, View view) {
    this.fragmentTarget = fragmentTarget;

    fragmentTarget.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.navigation_list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // The field is cleared through fragmentTarget before fragmentTarget is nulled, and a second
    // call throws.
    if (fragmentTarget == null) throw new IllegalStateException("Bindings already cleared.");
    fragmentTarget.mRecyclerView = null;
    fragmentTarget = null;
  }
}
