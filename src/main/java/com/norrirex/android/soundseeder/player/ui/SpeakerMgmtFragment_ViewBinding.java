/*
 * Connects SpeakerMgmtFragment's two view fields to views in its inflated layout and clears them
 * again. ButterKnife.bind creates it, and unbind may be called only once.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

public class SpeakerMgmtFragment_ViewBinding implements Unbinder {
  public SpeakerMgmtFragment target;

  @UiThread
  public SpeakerMgmtFragment_ViewBinding(SpeakerMgmtFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or has the wrong type, so the layout must
    // contain both views.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.speaker_mgmt_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SpeakerMgmtFragment target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind throws instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mProgressBar = null;
  }
}
