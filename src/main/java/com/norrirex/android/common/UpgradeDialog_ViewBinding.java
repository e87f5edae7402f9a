/*
 * Binds UpgradeDialog's cancel and upgrade views, looked up by id, to the dialog's click methods.
 * It uses debouncing listeners that ignore rapid repeat clicks, and unbind removes them.
 */
package com.norrirex.android.common;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

public class UpgradeDialog_ViewBinding implements Unbinder {
  public UpgradeDialog target;

  public View cancelButton;

  public View upgradeButton;

  @UiThread
  public UpgradeDialog_ViewBinding(final UpgradeDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source has no view with this id, and its message names the method
    // being bound.
    view = Utils.findRequiredView(source, 2131362055, "method 'onCancelButtonClick'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelButtonClick();
      }
    });
    view = Utils.findRequiredView(source, 2131363283, "method 'onUpgradeButtonClick'");
    upgradeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpgradeButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing the listeners drops the references to the dialog that the anonymous listeners
    // capture.
    this.target = null;

    cancelButton.setOnClickListener(null);
    cancelButton = null;
    upgradeButton.setOnClickListener(null);
    upgradeButton = null;
  }
}
