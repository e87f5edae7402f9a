/*
 * Wires a song row's views into a SongQueueAdapter.MainViewHolder: the constructor looks each view
 * up by id in the inflated row and stores it in the holder's matching field, and unbind() later
 * clears those same fields. ButterKnife.bind in the holder's constructor reaches this class, so
 * binding happens once per holder, and unbind may run only once after it.
 */
package com.norrirex.android.soundseeder.player.adapter;

import butterknife.internal.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

import es.claucookie.miniequalizerlibrary.EqualizerView;

public class SongQueueAdapter$MainViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept until unbind() so the same holder's fields can be cleared; null afterwards marks the
   * binding as released.
   */
  public SongQueueAdapter.MainViewHolder target;

  @UiThread
  public SongQueueAdapter$MainViewHolder_ViewBinding(SongQueueAdapter.MainViewHolder target,
      View source) {
    this.target = target;

    // mImage and equalizerView, the two @Nullable fields, go through Utils.findOptionalViewAsType.
    // The other fields go through Utils.findRequiredViewAsType.
    target.mImage = Utils.findOptionalViewAsType(source, R.id.song_player_image, "field 'mImage'", ImageView.class);
    target.mDurationText = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDurationText'", TextView.class);
    target.mLineOne = Utils.findRequiredViewAsType(source, R.id.line_one, "field 'mLineOne'", TextView.class);
    target.mLineTwo = Utils.findRequiredViewAsType(source, R.id.line_two, "field 'mLineTwo'", TextView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    target.equalizerView = Utils.findOptionalViewAsType(source, R.id.equalizer_view, "field 'equalizerView'", EqualizerView.class);
  }

  @Override
  public void unbind() {
    SongQueueAdapter.MainViewHolder target = this.target;
    // A second unbind() fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mDurationText = null;
    target.mLineOne = null;
    target.mLineTwo = null;
    target.container = null;
    target.equalizerView = null;
  }
}
