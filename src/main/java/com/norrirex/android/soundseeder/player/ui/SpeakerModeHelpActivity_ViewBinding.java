/*
 * Wires the OK and help buttons of SpeakerModeHelpActivity to its click methods and removes those
 * listeners on unbind. view2131362666 keeps the OK button and view2131362297 the help button so
 * unbind can detach them.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

public class SpeakerModeHelpActivity_ViewBinding implements Unbinder {
  public SpeakerModeHelpActivity target;

  public View view2131362666;

  public View view2131362297;

  @UiThread
  public SpeakerModeHelpActivity_ViewBinding(final SpeakerModeHelpActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ok_button, "method 'onOkButtonClick'");
    view2131362666 = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the first,
    // so a double tap does not call the target twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onOkButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.help_button, "method 'onHelpButtonClick'");
    view2131362297 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onHelpButtonClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    // Unbinding twice throws IllegalStateException. After unbind, both buttons are left without
    // click handling and the view fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131362666.setOnClickListener(null);
    view2131362666 = null;
    view2131362297.setOnClickListener(null);
    view2131362297 = null;
  }
}
