/*
 * Connects the OK and help buttons of an AuxHelpActivity's layout to its two click handlers. Each
 * button is kept in a field so unbind can detach its listener and drop the reference, and unbind
 * is allowed only once.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

public class AuxHelpActivity_ViewBinding implements Unbinder {
  public AuxHelpActivity target;

  public View okButtonView;

  public View helpButtonView;

  @UiThread
  public AuxHelpActivity_ViewBinding(AuxHelpActivity target, View source) {
    this.target = target;

    View view;
    // Both ids are required; a layout without either one fails here with an exception naming the
    // handler method.
    view = Utils.findRequiredView(source, R.id.ok_button, "method 'onOkButtonClick'");
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onOkButtonClick takes no argument, so the clicked view is not passed on.
        target.onOkButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.help_button, "method 'onHelpButtonClick'");
    helpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHelpButtonClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Listener removal comes before nulling the field, since the field is the only handle to the
    // button.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
  }
}
