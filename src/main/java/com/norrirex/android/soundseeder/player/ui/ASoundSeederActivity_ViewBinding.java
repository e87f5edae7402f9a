/*
 * Wires the views of the main player screen into an ASoundSeederActivity and routes their clicks
 * to its handler methods. The constructor runs once, on the main thread, looking up each view by
 * id inside the given root and writing it into the activity's fields. For clickable views it also
 * keeps the view in a field of its own and attaches a debounced listener that forwards to the
 * activity. unbind detaches those listeners and may be called only once.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.soundseeder.player.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class ASoundSeederActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the looked-up views; null after unbind, which is how a second unbind is
   * detected.
   */
  public ASoundSeederActivity target;

  /**
   * This and the nine fields below hold the clickable views so unbind can later remove their
   * listeners.
   */
  public View volumeFabView;

  public View overlayView;

  public View nextButtonView;

  public View prevButtonView;

  public View playPauseButtonView;

  public View shuffleButtonView;

  public View repeatButtonView;

  public View syncButtonView;

  public View offsetButtonView;

  /**
   * Second view whose clicks go to onButtonNext; unlike the tablet next button, it is not stored
   * in the activity.
   */
  public View nextButtonSecondaryView;

  @UiThread
  public ASoundSeederActivity_ViewBinding(ASoundSeederActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the quoted field when the id is absent
    // from source or the view is not of the given class, so a layout missing any of these ids
    // cannot be bound.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mSlidingUpPanelLayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'mSlidingUpPanelLayout'", SlidingUpPanelLayout.class);
    target.mPlaybackViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPlaybackViewPager'", PlaybackViewPager.class);
    // Plain View lookup with no cast, so this id may point at any view type.
    target.mIsLoadingProgressView = Utils.findRequiredView(source, R.id.is_loading_progress, "field 'mIsLoadingProgressView'");
    target.mIsLoadingProgressViewMain = Utils.findRequiredView(source, R.id.is_loading_progress_main, "field 'mIsLoadingProgressViewMain'");
    target.mFooterExpandView = Utils.findRequiredViewAsType(source, R.id.footer_expand, "field 'mFooterExpandView'", ImageView.class);
    target.mFooterArtworkView = Utils.findRequiredViewAsType(source, R.id.footer_artwork, "field 'mFooterArtworkView'", ImageView.class);
    target.mFooterLineOneTextView = Utils.findRequiredViewAsType(source, R.id.footer_line_one, "field 'mFooterLineOneTextView'", TextView.class);
    target.mFooterLineTwoTextView = Utils.findRequiredViewAsType(source, R.id.footer_line_two, "field 'mFooterLineTwoTextView'", TextView.class);
    // Clickable views are looked up untyped first so the same reference can be cast for the
    // activity field and also kept for unbind; the description names both the field and the
    // handler for the error message.
    view = Utils.findRequiredView(source, R.id.volume_fab, "field 'mVolumeFab' and method 'onVolumeFabClick'");
    target.mVolumeFab = Utils.castView(view, R.id.volume_fab, "field 'mVolumeFab'", FloatingActionButton.class);
    volumeFabView = view;
    // DebouncingOnClickListener drops a tap that arrives before the previous debounced click has
    // been released, so quick repeat taps do not call the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVolumeFabClick(v);
      }
    });
    target.mFabTargetRevealView = Utils.findRequiredView(source, R.id.fab_target_reveal, "field 'mFabTargetRevealView'");
    view = Utils.findRequiredView(source, R.id.overlay, "field 'mOverlay' and method 'onVolumeOverlayClick'");
    target.mOverlay = view;
    overlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVolumeOverlayClick(v);
      }
    });
    target.mSpeakerVolumeRecyclerView = Utils.findRequiredViewAsType(source, R.id.speaker_volume, "field 'mSpeakerVolumeRecyclerView'", RecyclerView.class);
    // This tablet next button and the plain next button bound at the end both call onButtonNext;
    // both ids are required in the layout.
    view = Utils.findRequiredView(source, R.id.button_next_tablet, "field 'mButtonNextMain' and method 'onButtonNext'");
    target.mButtonNextMain = Utils.castView(view, R.id.button_next_tablet, "field 'mButtonNextMain'", ImageView.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonNext(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_prev, "field 'mButtonPrevMain' and method 'onButtonPrev'");
    target.mButtonPrevMain = Utils.castView(view, R.id.button_prev, "field 'mButtonPrevMain'", ImageView.class);
    prevButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonPrev(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_play_pause, "field 'mButtonPlayPauseMain' and method 'onButtonPlayPauseMain'");
    target.mButtonPlayPauseMain = Utils.castView(view, R.id.button_play_pause, "field 'mButtonPlayPauseMain'", ImageButton.class);
    playPauseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonPlayPauseMain(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.shuffle_button, "field 'mShuffleButton' and method 'onButtonShuffle'");
    target.mShuffleButton = Utils.castView(view, R.id.shuffle_button, "field 'mShuffleButton'", ImageButton.class);
    shuffleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonShuffle(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_button, "field 'mRepeatButton' and method 'onButtonRepeat'");
    target.mRepeatButton = Utils.castView(view, R.id.repeat_button, "field 'mRepeatButton'", ImageButton.class);
    repeatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonRepeat(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.sync_button, "field 'mSyncButton' and method 'onButtonSyncClicked'");
    target.mSyncButton = Utils.castView(view, R.id.sync_button, "field 'mSyncButton'", ImageButton.class);
    syncButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonSyncClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_offset, "field 'mOffsetButton' and method 'onButtonOffsetClicked'");
    target.mOffsetButton = Utils.castView(view, R.id.button_offset, "field 'mOffsetButton'", ImageButton.class);
    offsetButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonOffsetClicked(v);
      }
    });
    // Only a listener is bound here, so the description names just the method and no activity
    // field receives this view.
    view = Utils.findRequiredView(source, R.id.button_next, "method 'onButtonNext'");
    nextButtonSecondaryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonNext(v);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
    // Each listener calls the activity through the constructor's target parameter, not the field,
    // so clearing the field alone would not stop clicks; removing the listeners does.
    for (View v : new View[]{volumeFabView, overlayView, nextButtonView, prevButtonView, playPauseButtonView,
        shuffleButtonView, repeatButtonView, syncButtonView, offsetButtonView, nextButtonSecondaryView}) {
      v.setOnClickListener(null);
    }
  }
}
