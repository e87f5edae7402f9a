/*
 * Provides a base screen that lists songs under a collapsing header image, with a floating play
 * button that opens an arc of play, shuffle and enqueue buttons. onCreate binds the views and
 * builds the arc and the RecyclerView. It then fills the header and the list from the saved bundle
 * or from the launching intent's extras, which subclasses turn into songs through
 * getSongsFromExtras. setSongs replaces the list, updates the count line and pushes an array copy
 * to the adapter. Play actions hand the list, or a slice of it, to PlayerServiceProxy, and
 * scrolling, touches and back presses close an open arc first.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import ui.animation.ViewTransitionAnimator;

import app.streaming.DeviceUtils;

import app.adapter.BaseItemAdapter;
import app.adapter.SongListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.playback.ViewAnimations;

import app.media.AlbumArtLoader;

import player.state.AudioOutput;

import listener.AdapterHost;

import app.media.PluralFormatter;

public abstract class ASongListActivity extends ASoundSeederActivity implements
		AdapterHost {
	/**
	 * Created in onCreate as a SongListAdapter. setSongs dereferences it, so the adapter must
	 * exist before a list is set.
	 */
	public BaseItemAdapter adapter;
	/**
	 * Null until the first setSongs call; after that, setSongs never stores null.
	 */
	public ArrayList<Song> songs;
	/**
	 * Built by setupFabMenu; the touch, offset, back and click handlers all dereference it.
	 */
	public FloatingActionMenu fabMenu;

	// Views
	@BindView(R.id.recyclerView2)
	RecyclerView mRecyclerView;

	@BindView(R.id.action_menu_play)
	FloatingActionButton mFloatingActionMenuPlay;

	@BindView(R.id.action_play)
	FloatingActionButton mFloatingActionPlay;

	@BindView(R.id.action_play_shuffle)
	FloatingActionButton mFloatingActionPlayShuffle;

	@BindView(R.id.action_enqueue)
	FloatingActionButton mFloatingActionEnqueue;

	@BindView(R.id.transparent_header)
	ImageView mTranspHeader;

	@BindView(R.id.header)
	ImageView mHeaderImage;

	@BindView(R.id.dummy_container)
	ViewGroup mDummyContainer;

	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@BindView(R.id.app_bar_layout)
	AppBarLayout mAppBarLayout;

	@BindView(R.id.isLoadingProgressBar)
	ProgressBar mIsLoadingProgressBar;

	@BindView(R.id.emptyListTextView)
	TextView mEmptyListTextView;

	@BindView(R.id.headerLineOne)
	TextView mHeaderLineOneTextView;

	@BindView(R.id.headerLineTwo)
	TextView mHeaderLineTwoTextView;

	@BindView(R.id.titleView)
	View mTitleView;

	/**
	 * onCreate casts the result to LinearLayoutManager, so an override returning another type
	 * fails there.
	 */
	public RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(this);
	}

	public List<Song> getSongList() {
		return songs;
	}

	public BaseItemAdapter getAdapter() {
		return adapter;
	}

	/**
	 * A null return is shown as an empty list, but without the empty-list message.
	 */
	public abstract ArrayList<Song> getSongsFromExtras(Bundle b);

	public void setLoadingVisible(boolean visible) {
		mIsLoadingProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setSongs(ArrayList<Song> songs) {
		// The empty message appears only for a non-null empty list. A null list is then swapped
		// for an empty one so the count text and the adapter still work, and 3 songs give the
		// plural text for 3 from number_of_songs.
		mEmptyListTextView
				.setVisibility(songs != null && songs.size() == 0 ? View.VISIBLE
						: View.GONE);
		if (songs == null) {
			songs = new ArrayList<Song>(0);
		}
		this.songs = songs;
		String text = PluralFormatter
				.format(this, R.plurals.number_of_songs,
						songs.size());
		mHeaderLineTwoTextView.setText(text);
		adapter.setData(this.songs.toArray(new Song[songs.size()]));
	}

	public void setHeaderTitle(Bundle b) {
		if (b.containsKey("title")) {
			String title = b
					.getString("title");
			mHeaderLineOneTextView.setText(title);
		}
	}

	public void loadHeaderImage(Bundle b) {
		if (b.containsKey("titleImgUrl")) {
			String imgUrl = b.getString("titleImgUrl");
			// A blank URL is turned into null, so Picasso loads nothing and the placeholder stays.
			if (imgUrl != null && imgUrl.trim().length() == 0)
				imgUrl = null;
			Picasso.get()
			.load(imgUrl)
			.placeholder(R.drawable.song_list_header_placeholder)
			.into(mHeaderImage);
		} else {
			// Album ids are negated and song ids kept: albumImgId 12 loads art for -12, songImgId
			// 34 loads art for 34, and 0 loads nothing. An id that is not a number throws
			// NumberFormatException.
			Long songId = 0L;
			if (b.containsKey("albumImgId")) {
				String albumName = b
						.getString("albumImgId");
				if (albumName != null)
					songId = -Long.valueOf(albumName);
			} else if (b.containsKey("songImgId")) {
				String songIdStr = b.getString("songImgId");
				if (songIdStr != null)
					songId = Long.valueOf(songIdStr);
			}
			Picasso.get()
			.load(songId != 0L ? AlbumArtLoader
					.buildSciUri(songId) : null)
			.placeholder(R.drawable.song_list_header_placeholder)
			.into(mHeaderImage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindow();

		setContentView(R.layout.activity_song_list);

		// Binding must come before setupFabMenu and every later use of the m* fields.
		ButterKnife.bind(this);

		setupFabMenu();

		LinearLayoutManager layoutManager = (LinearLayoutManager) createLayoutManager();

		mRecyclerView.setLayoutManager(layoutManager);

		adapter = new SongListAdapter(this);
		mRecyclerView.setAdapter((SongListAdapter) adapter);
		mRecyclerView.setHasFixedSize(true);

		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// While the arc is open, any vertical finger movement on the root closes it. Returning
		// false leaves the touch unconsumed.
		CoordinatorLayout parent = (CoordinatorLayout) findViewById(R.id.ssearchPlayerInstructionParentView);
		parent.setOnTouchListener(new View.OnTouchListener() {
			private float lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getFabMenu(ASongListActivity.this).isOpen()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							lastY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							if (event.getY() != lastY) {
								getFabMenu(ASongListActivity.this).close(false);
							}
							lastY = event.getY();
							break;
					}
				}
				return false;
			}
		});

		mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// Repeat callbacks at the same offset are skipped, so the menu and toolbar change only
			// on real movement.
			private float lastOffset = 0;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				float offset = verticalOffset;
				if (offset != lastOffset) {
					lastOffset = offset;
					// hide currently shown overlay
					getFabMenu(ASongListActivity.this).close(false);
					// verticalOffset runs from 0 when expanded to minus the scroll range when
					// collapsed, so fraction goes from 1 to 0. With a range of 400 and an offset
					// of -200, fraction is 0.5 and the title shifts by 24dp. The toolbar
					// background is dropped only when fully collapsed.
					float fraction = ((float) appBarLayout.getTotalScrollRange() + verticalOffset) / appBarLayout.getTotalScrollRange();
					if (fraction == 0) {
						mToolbar.setBackground(null);
					} else {
						mToolbar.setBackgroundResource(R.drawable.song_list_toolbar_background);
					}
					mTitleView.setTranslationX((1 - fraction) * DeviceUtils.dpToPx(48, getResources()));
				}
			}
		});

		Intent intent;
		// A list saved under bks wins over the intent. That bundle also carries the intent extras
		// copied in onSaveInstanceState, so configureHeader can read the header keys from it.
		if (savedInstanceState != null && savedInstanceState.containsKey("bks")) {
			// restore list
			setSongs(savedInstanceState.getParcelableArrayList("bks"));
			configureHeader(savedInstanceState);
		} else if ((intent = getIntent()) != null
				&& (savedInstanceState = intent.getExtras()) != null) {
			configureHeader(savedInstanceState);
			setSongs(getSongsFromExtras(savedInstanceState));
		}

		// The enter transition waits for the first pre-draw, after the header and list are laid
		// out. The listener removes itself so it runs once.
		postponeEnterTransition();
		final View decor = getWindow().getDecorView();
		decor.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						decor.getViewTreeObserver().removeOnPreDrawListener(this);
						startPostponedEnterTransition();
						return true;
					}
				});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras;
		if (intent != null && (extras = intent.getExtras()) != null) {
			// onSaveInstanceState saves the extras of the intent the list comes from.
			setIntent(intent);
			configureHeader(extras);
			setSongs(getSongsFromExtras(extras));
			refreshState();
		}
	}

	/**
	 * A hidden title collapses the app bar, hides the image and sizes the transparent spacer to
	 * the theme's action bar height. Otherwise the spacer and the image both get min(half the
	 * screen height, the width): 1080x2280 pixels gives min(1140, 1080) = 1080, and the image is
	 * then loaded. The title text is set in both cases.
	 */
	public final void configureHeader(Bundle b) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int headerSize = -1;
		int actionBarSize = 0;
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}
		if (b.getBoolean("titleHidden", false)) {
			this.mAppBarLayout.setExpanded(false);
			mHeaderImage.setVisibility(View.GONE);
			// With nested scrolling off, list scrolling no longer drives the collapsed app bar.
			ViewCompat.setNestedScrollingEnabled(this.mRecyclerView, false);
			ViewGroup.LayoutParams layoutParams = mTranspHeader.getLayoutParams();
			layoutParams.height = actionBarSize;
			mTranspHeader.setLayoutParams(layoutParams);
		} else {
			headerSize = Math.min((int) (0.5 * metrics.heightPixels),
					metrics.widthPixels);
			ViewGroup.LayoutParams layoutParams = mTranspHeader.getLayoutParams();
			layoutParams.height = headerSize;
			mTranspHeader.setLayoutParams(layoutParams);
			layoutParams = mHeaderImage.getLayoutParams();
			layoutParams.height = headerSize;
			mHeaderImage.setLayoutParams(layoutParams);
			mToolbar.setBackgroundResource(R.drawable.song_list_toolbar_background);

			// fetch cover image
			loadHeaderImage(b);
		}
		setHeaderTitle(b);
	}

	@Override
	public boolean consumeBackPress() {
		if (fabMenu.isOpen()) {
			fabMenu.close(true);
			return true;
		} else {
			mFloatingActionPlay.hide();
			mFloatingActionEnqueue.hide();
			mFloatingActionPlayShuffle.hide();
			mFloatingActionMenuPlay.hide();
			mToolbar.setBackground(null);
		}
		return false;
	}

	@Override
	public void onCollapseRequested() {
		collapseViews(true);
	}

	@OnClick
	public void enqueueAllClicked() {
		// With music output, the songs are appended to the current queue; any other output
		// replaces the queue with them.
		if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music) {
			PlayerServiceProxy.appendToQueue(songs);
		} else {
			PlayerServiceProxy.playQueue(songs);
		}
		fabMenu.close(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// clone old bundle
		if (songs != null && !songs.isEmpty()) {
			Intent intent = getIntent();
			if (intent != null) {
				outState.putAll(intent.getExtras());
				outState.putParcelableArrayList("bks", songs);
			}
		}
	}

	@OnClick
	public void playAllClicked() {
		PlayerServiceProxy.playQueue(songs);
		fabMenu.close(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position, View view) {
		// Plays from the tapped song to the end: position 2 of 5 queues songs 2, 3 and 4. Negative
		// positions are ignored.
		if (position >= 0)
			PlayerServiceProxy.playQueue(songs.subList(
					position, songs.size()));
	}

	@OnClick
	public void shuffleAllClicked() {
		// Shuffles a copy, so the displayed order in songs is untouched.
		ArrayList<Song> songs = new ArrayList<Song>(this.songs);
		Collections.shuffle(songs);
		PlayerServiceProxy.playQueue(songs);
		fabMenu.close(true);
	}

	/**
	 * Lets the anonymous listeners reach the menu of their activity.
	 */
	public static FloatingActionMenu getFabMenu(ASongListActivity activity) {
		return activity.fabMenu;
	}

	/**
	 * Clears the dummy container, then builds an arc from 90 to 180 degrees holding three 40dp
	 * buttons around the play button, so it needs the bound views. The state listener and the
	 * animation handler switch the play button's icon between its open and closed drawables.
	 */
	public final void setupFabMenu() {
		ViewAnimations.animateIconDefault(mFloatingActionMenuPlay, R.drawable.ic_fab_menu_closed);

		mDummyContainer.removeAllViews();

		int fabButtonSize = DeviceUtils.dpToPx(40, getResources());
		fabMenu = new FloatingActionMenu.Builder(this)
				.setStartAngle(90)
				.setEndAngle(180)
				.setRadius(getResources().getDimensionPixelSize(R.dimen.fab_menu_radius))
				.addSubActionView(mFloatingActionEnqueue, fabButtonSize, fabButtonSize)
				.addSubActionView(mFloatingActionPlayShuffle, fabButtonSize,
						fabButtonSize)
				.addSubActionView(mFloatingActionPlay, fabButtonSize, fabButtonSize)
				.attachTo(mFloatingActionMenuPlay)
				.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
					@Override
					public void onMenuClosed(FloatingActionMenu panel) {
						ViewAnimations.animateIconChange(mFloatingActionMenuPlay,
								R.drawable.ic_fab_menu_closed,
								100, 0.7f);
					}

					@Override
					public void onMenuOpened(FloatingActionMenu panel) {
						ViewAnimations.animateIconChange(mFloatingActionMenuPlay,
								R.drawable.ic_fab_menu_open,
								100, 0.7f);
					}
				})
				.setAnimationHandler(new ViewTransitionAnimator() {
					@Override
					public void animateMenuOpening(Point point) {
						super.animateMenuOpening(point);
						mFloatingActionMenuPlay.invalidate();
						ViewAnimations.animateIconDefault(mFloatingActionMenuPlay,
								R.drawable.ic_fab_menu_open);
					}

					@Override
					public void animateMenuClosing(Point point) {
						super.animateMenuClosing(point);
						ViewAnimations.animateIconDefault(mFloatingActionMenuPlay,
								R.drawable.ic_fab_menu_closed);
					}
				}).build();
	}
}
