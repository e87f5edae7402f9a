/*
 * Hosts device-management screens in a single container, with the current screen tagged
 * "contentfragment". The launching intent's "type" extra picks a speakers or players fragment.
 * Menu creation and item clicks are passed to whichever fragment holds that tag, except that wide
 * layouts leave the menu to the base class. showContentFragmentWhenResumed pushes a screen with
 * slide animations and a back-stack entry. If the activity is not resumed, it keeps the fragment
 * in pendingFragment until onResume, so no transaction is committed while paused.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.streaming.DeviceUtils;

import butterknife.ButterKnife;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerModeListPlayersFragment;

public class SoundSeederDevicesActivity extends ASoundSeederActivity {

	public Fragment pendingFragment;
	public boolean isResumed = false;

	@Override
	public boolean consumeBackPress() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ButterKnife.bind(this);
		// After recreation, the intent is dropped so initContent leaves the fragment that the
		// manager restored in place.
		if (savedInstanceState != null) {
			setIntent(null);
		}
		// The enter transition waits for the first pre-draw pass, when layout is measured; the
		// listener removes itself so it runs once.
		postponeEnterTransition();
		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						decorView.getViewTreeObserver().removeOnPreDrawListener(this);
						startPostponedEnterTransition();
						return true;
					}
				});
	}

	@Override
	public void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			String type = intent.getStringExtra("type");
			if ("speakers".equals(type)) {
				Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("contentfragment");
				// An existing fragment of the wanted type is reused, but it still goes through
				// replace.
				if (contentFragment == null || !(contentFragment instanceof SpeakerMgmtFragment)) {
					contentFragment = new SpeakerMgmtFragment();
				}
				showContentFragment(contentFragment);
			} else if ("players".equals(type)) {
				Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("contentfragment");
				if (contentFragment == null || !(contentFragment instanceof SpeakerModeListPlayersFragment)) {
					contentFragment = new SpeakerModeListPlayersFragment();
				}
				showContentFragment(contentFragment);
			}
		}
		setTitle(getString(R.string.devices));

		ActionBarDrawerToggle drawerToggle = this.drawerToggle;
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In narrow layouts, the content fragment may add its items before all icons are tinted.
		if (isWideLayout()) {
			return super.onCreateOptionsMenu(menu);
		}

		MenuInflater theInflater = getMenuInflater();
		theInflater.inflate(R.menu.activity_main, menu);
		Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("contentfragment");
		if (contentFragment != null) {
			contentFragment.onCreateOptionsMenu(menu, theInflater);
		}

		DeviceUtils.tintMenu(menu, getResources().getColor(R.color.text_black));
		return true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		menuItem.getItemId();
		Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("contentfragment");
		if (contentFragment != null) {
			if (contentFragment.onOptionsItemSelected(menuItem)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		if (pendingFragment != null) {
			showContentFragmentWhenResumed(pendingFragment);
			pendingFragment = null;
		}
	}

	/**
	 * Replaces without animation or a back-stack entry; null is ignored.
	 */
	public final void showContentFragment(Fragment contentFragment) {
		if (contentFragment != null) {
			FragmentTransaction contentTransaction = getSupportFragmentManager().beginTransaction();
			contentTransaction.replace(R.id.fragmenthost, contentFragment, "contentfragment");
			contentTransaction.commit();
		}
	}

	/**
	 * Only one fragment can wait: a second call while paused overwrites the first, and onResume
	 * shows the last one.
	 */
	public void showContentFragmentWhenResumed(Fragment contentFragment) {
		if (isResumed) {
			FragmentTransaction contentTransaction = getSupportFragmentManager().beginTransaction();
			contentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			contentTransaction.replace(R.id.fragmenthost, contentFragment, "contentfragment");
			contentTransaction.addToBackStack(null);
			contentTransaction.commit();
			pendingFragment = null;
		} else {
			this.pendingFragment = contentFragment;
		}
	}
}
