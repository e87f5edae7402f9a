/*
 * Sets up a pager that builds its own adapter when inflated inside a FragmentActivity and shows
 * SongViewFragment pages. The adapter reports a single page, and a scroll listener returns the
 * pager to page 0 whenever it comes to rest on page 1 or 2.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norrirex.android.view.CustomViewPager;

public class PlaybackViewPager extends CustomViewPager {

	public final Context context;
	public boolean swipeEnabled = true;

	public PlaybackViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		setOffscreenPageLimit(3);
		setCurrentItem(1, false);

		this.context = context;

		// With any other context, the pager is left without an adapter.
		if(context instanceof FragmentActivity) {
			FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
			setAdapter(new PlaybackPagerAdapter(fragmentManager));
		}

		// snaps back to the first page once a scroll settles on page 1 or 2
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {}

			@Override
			public void onPageScrolled(int index, float position, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is ViewPager.SCROLL_STATE_IDLE, so the jump to page 0 happens only once
				// dragging and settling have ended, and it is not animated.
				if(state == 0 && (getCurrentItem() == 1 || getCurrentItem() == 2)) {
					setCurrentItem(0, false);
				}
			}
		});
	}

	/**
	 * Inner class, so getContext() here refers to the pager's context.
	 */
	public class PlaybackPagerAdapter extends FragmentStatePagerAdapter {
		public PlaybackPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(final int position) {
			// Every branch builds the same fragment class; because getCount returns 1, only
			// position 0 is requested.
			if (position == 0) {
				return Fragment.instantiate(getContext(), SongViewFragment.class.getName());
			} else if (position == 2) {
				return Fragment.instantiate(getContext(), SongViewFragment.class.getName());
			} else {
				return Fragment.instantiate(getContext(), SongViewFragment.class.getName());
			}
		}

		@Override
		public int getCount() {
			return 1;
		}
	}
}
