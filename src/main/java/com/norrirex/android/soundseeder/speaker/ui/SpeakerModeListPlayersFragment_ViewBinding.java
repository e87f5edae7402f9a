/*
 * Butter Knife binding for SpeakerModeListPlayersFragment: the constructor finds the recycler view
 * and progress bar by id in the inflated view and stores them in the fragment's fields, failing if
 * either is missing or of the wrong type. unbind clears those fields and forgets the target, so a
 * second unbind throws.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.R;

public class SpeakerModeListPlayersFragment_ViewBinding implements Unbinder {
  public SpeakerModeListPlayersFragment target;

  @UiThread
  public SpeakerModeListPlayersFragment_ViewBinding(SpeakerModeListPlayersFragment target,
      View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.empty_progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeakerModeListPlayersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mProgressBar = null;
  }
}
