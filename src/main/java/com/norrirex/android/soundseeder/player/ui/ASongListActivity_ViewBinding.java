/*
 * Connects ASongListActivity's view fields to the views under a given root by id, failing on any
 * required view that is absent or has the wrong type. The play, shuffle and enqueue buttons are
 * also kept in their own fields and get click listeners that call playAllClicked,
 * shuffleAllClicked and enqueueAllClicked on the activity. The parent binding runs first through
 * super; this one then fills the fields that the activity's onCreate uses after ButterKnife.bind.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norrirex.android.soundseeder.player.R;

public class ASongListActivity_ViewBinding extends ASoundSeederActivity_ViewBinding {
  public ASongListActivity activity;

  /**
   * Same views as mFloatingActionPlay, mFloatingActionPlayShuffle and mFloatingActionEnqueue,
   * stored as plain Views.
   */
  public View playAllView;

  public View shuffleAllView;

  public View enqueueAllView;

  @UiThread
  public ASongListActivity_ViewBinding(final ASongListActivity target, View source) {
    super(target, source);

    this.activity = target;

    View view;
    // Looks the id up under source and casts the view; the description string names the field in
    // the exception when the view is missing or of another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView2, "field 'mRecyclerView'", RecyclerView.class);
    target.mFloatingActionMenuPlay = Utils.findRequiredViewAsType(source, R.id.action_menu_play, "field 'mFloatingActionMenuPlay'", FloatingActionButton.class);
    // Clickable views are first found as plain Views and then cast, so the same instance gets both
    // the field and the listener.
    view = Utils.findRequiredView(source, R.id.action_play, "field 'mFloatingActionPlay' and method 'playAllClicked'");
    target.mFloatingActionPlay = Utils.castView(view, R.id.action_play, "field 'mFloatingActionPlay'", FloatingActionButton.class);
    playAllView = view;
    // The debouncing listener drops further clicks that arrive before it re-enables itself, so a
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playAllClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_play_shuffle, "field 'mFloatingActionPlayShuffle' and method 'shuffleAllClicked'");
    target.mFloatingActionPlayShuffle = Utils.castView(view, R.id.action_play_shuffle, "field 'mFloatingActionPlayShuffle'", FloatingActionButton.class);
    shuffleAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.shuffleAllClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_enqueue, "field 'mFloatingActionEnqueue' and method 'enqueueAllClicked'");
    target.mFloatingActionEnqueue = Utils.castView(view, R.id.action_enqueue, "field 'mFloatingActionEnqueue'", FloatingActionButton.class);
    enqueueAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.enqueueAllClicked();
      }
    });
    target.mTranspHeader = Utils.findRequiredViewAsType(source, R.id.transparent_header, "field 'mTranspHeader'", ImageView.class);
    target.mHeaderImage = Utils.findRequiredViewAsType(source, R.id.header, "field 'mHeaderImage'", ImageView.class);
    target.mDummyContainer = Utils.findRequiredViewAsType(source, R.id.dummy_container, "field 'mDummyContainer'", ViewGroup.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mIsLoadingProgressBar = Utils.findRequiredViewAsType(source, R.id.isLoadingProgressBar, "field 'mIsLoadingProgressBar'", ProgressBar.class);
    target.mEmptyListTextView = Utils.findRequiredViewAsType(source, R.id.emptyListTextView, "field 'mEmptyListTextView'", TextView.class);
    target.mHeaderLineOneTextView = Utils.findRequiredViewAsType(source, R.id.headerLineOne, "field 'mHeaderLineOneTextView'", TextView.class);
    target.mHeaderLineTwoTextView = Utils.findRequiredViewAsType(source, R.id.headerLineTwo, "field 'mHeaderLineTwoTextView'", TextView.class);
    // Kept as a plain View, since the activity only changes its translation.
    target.mTitleView = Utils.findRequiredView(source, R.id.titleView, "field 'mTitleView'");
  }
}
