/*
 * Connects SongViewFragment's view fields to views in its inflated layout, and clears them again.
 * The constructor looks up each id under source and casts it to the field's type. ButterKnife's
 * required lookup throws when a view is missing. unbind nulls every field and can succeed only
 * once.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.norrirex.android.soundseeder.player.R;
import com.triggertrap.seekarc.SeekArc;

public class SongViewFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; set to null by unbind, which is how a second unbind is detected.
   */
  public SongViewFragment target;

  @UiThread
  public SongViewFragment_ViewBinding(SongViewFragment target, View source) {
    this.target = target;

    target.mArtWorkIV = Utils.findRequiredViewAsType(source, R.id.imageviewArtWork, "field 'mArtWorkIV'", ImageView.class);
    target.mSongDurationTV = Utils.findRequiredViewAsType(source, R.id.textviewSongDuration, "field 'mSongDurationTV'", TextView.class);
    target.mSongTimeTickTV = Utils.findRequiredViewAsType(source, R.id.textviewSongTimeTick, "field 'mSongTimeTickTV'", TextView.class);
    target.mSongLineOne = Utils.findRequiredViewAsType(source, R.id.textviewLineOne, "field 'mSongLineOne'", TextView.class);
    target.mSongLineTwo = Utils.findRequiredViewAsType(source, R.id.textviewLineTwo, "field 'mSongLineTwo'", TextView.class);
    target.mSongProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBarSong, "field 'mSongProgressBar'", SeekArc.class);
    // The muted marker is looked up as a plain View, so no type cast is checked for it.
    target.mImageViewMuted = Utils.findRequiredView(source, R.id.imageviewMuted, "field 'mImageViewMuted'");
    target.mTextViewMode = Utils.findRequiredViewAsType(source, R.id.textviewDeviceName, "field 'mTextViewMode'", TextView.class);
    target.mButtonFavorite = Utils.findRequiredViewAsType(source, R.id.imageButtonFavorite, "field 'mButtonFavorite'", MaterialFavoriteButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SongViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArtWorkIV = null;
    target.mSongDurationTV = null;
    target.mSongTimeTickTV = null;
    target.mSongLineOne = null;
    target.mSongLineTwo = null;
    target.mSongProgressBar = null;
    target.mImageViewMuted = null;
    target.mTextViewMode = null;
    target.mButtonFavorite = null;
  }
}
