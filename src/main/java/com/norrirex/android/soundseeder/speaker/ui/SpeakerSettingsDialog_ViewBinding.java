/*
 * Looks up the dialog's four bound views and its five click targets in the inflated layout and
 * stores them in the dialog's fields. It attaches listeners that call the matching dialog methods.
 * unbind reverses this, clearing every field and listener, and can run only once.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

public class SpeakerSettingsDialog_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and doubles as the "already cleared" flag.
   */
  public SpeakerSettingsDialog target;

  /**
   * Each clickable view is kept so unbind can detach its listener.
   */
  public View viewOffsetLayout;

  public View viewCloseButton;

  public View viewChannelConfButton;

  public View viewChannelConfLayout;

  public View viewOffsetButton;

  /**
   * Every lookup is required, so the call fails with the quoted description if the layout lacks
   * that id or the view has the wrong type. DebouncingOnClickListener filters rapid repeated
   * clicks.
   */
  @UiThread
  public SpeakerSettingsDialog_ViewBinding(final SpeakerSettingsDialog target, View source) {
    this.target = target;

    View view;
    target.mTextViewConnectionState = Utils.findRequiredViewAsType(source, R.id.textview_connection_state, "field 'mTextViewConnectionState'", TextView.class);
    target.mTextViewOffsetValue = Utils.findRequiredViewAsType(source, R.id.textview_offset_value, "field 'mTextViewOffsetValue'", TextView.class);
    // layout_offset is both the mOffsetLayout field and the target for onOffsetLayoutClick, so one
    // lookup serves both.
    view = Utils.findRequiredView(source, R.id.layout_offset, "field 'mOffsetLayout' and method 'onOffsetLayoutClick'");
    target.mOffsetLayout = view;
    viewOffsetLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOffsetLayoutClick(clicked);
      }
    });
    target.mChannelConfTextView = Utils.findRequiredViewAsType(source, R.id.text_channel_conf, "field 'mChannelConfTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_close, "method 'onCloseButtonClick'");
    viewCloseButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCloseButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_channel_conf, "method 'onChannelConfButtonClick'");
    viewChannelConfButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onChannelConfButtonClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_channel_conf, "method 'onChannelConfLayoutClick'");
    viewChannelConfLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onChannelConfLayoutClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_offset, "method 'onOffsetButtonClick'");
    viewOffsetButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOffsetButtonClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeakerSettingsDialog target = this.target;
    // A second call throws instead of clearing already-null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewConnectionState = null;
    target.mTextViewOffsetValue = null;
    target.mOffsetLayout = null;
    target.mChannelConfTextView = null;

    // Removing the listeners stops the views from keeping the dialog reachable through the
    // anonymous click handlers.
    viewOffsetLayout.setOnClickListener(null);
    viewOffsetLayout = null;
    viewCloseButton.setOnClickListener(null);
    viewCloseButton = null;
    viewChannelConfButton.setOnClickListener(null);
    viewChannelConfButton = null;
    viewChannelConfLayout.setOnClickListener(null);
    viewChannelConfLayout = null;
    viewOffsetButton.setOnClickListener(null);
    viewOffsetButton = null;
  }
}
