/*
 * Shows the local media library as six tabs (playlists, albums, artists, songs, folders, genre)
 * and sends search text to them as sticky TextHolder events. On attach it compares the newest song
 * id with the one stored under "lsongid". If the new id is larger, it saves it and runs a
 * MediaScanTask 300 ms later, which posts the current query again and shows the tabs when done;
 * otherwise it posts the query at once. Search handling, menu restoring and the banner handlers
 * work as in DirectoryFragment and are registered on EventBus only between onResume and onPause.
 */
package app.ui.fragment;

import ads.AdBanner;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.SectionsPagerAdapter;
import app.library.MediaQuery;
import app.library.MediaScanTask;
import app.model.MediaTab;

import com.appodeal.ads.Appodeal;
import com.google.android.material.tabs.TabLayout;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;

import player.state.BooleanBox;
import player.state.PanelState;
import player.state.TextHolder;

public class LibraryFragment extends Fragment{


	public String query = null;
	public TabLayout tabs;
	public ViewPager pager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Rescan the media library when a newer song exists than the last one seen
		Long latestSongID=MediaQuery.getLatestSongId(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to 0, so on first use any positive song id causes a scan. For example, stored
		// 120 and latest 125 gives a scan and stores 125, while latest 120 gives no scan.
		Long previouslatestSongID=prefs.getLong("lsongid", 0);
		if(latestSongID>previouslatestSongID){
			final MediaScanTask scanTask=new MediaScanTask(activity){
				@Override
				public void onPostExecute(Void result) {
					// After the scan, the current query (possibly null) is posted again so the
					// tabs reload from the refreshed library.
					postSearch(new TextHolder(query));
					tabs.setVisibility(View.VISIBLE);
				}
			};
			// The Handler is bound to the thread running onAttach, and the scan starts from that
			// thread after 300 ms.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					scanTask.execute();
				}
			},300);
			// The new id is saved at once, before the delayed scan runs, so a later attach skips
			// rescanning even if this scan has not finished.
			prefs.edit().putLong("lsongid",latestSongID).apply();
		} else {
			// No rescan: the tabs load the library as it is (their first load).
			postSearch(new TextHolder(query));
		}



	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(false);

		View viewToReturn = inflater.inflate(R.layout.fragment_media,
				container, false);

		pager = (ViewPager) viewToReturn.findViewById(R.id.pager);

		SectionsPagerAdapter adapter = createAdapter();

		pager.setAdapter(adapter);

		// With six tabs, this keeps up to two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);

		// The tabs belong to the activity layout and are bound to this pager here in onCreateView,
		// not in onResume as the directory screen does.
		tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
		tabs.setVisibility(View.VISIBLE);

		tabs.setupWithViewPager(pager);

		AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
		androidx.appcompat.app.ActionBar ab = appCompatActivity
				.getSupportActionBar();
		// The support action bar may be absent, so the title is only set when it exists.
		if (ab != null)
			ab.setTitle(R.string.media);

		return viewToReturn;
	}

	public final SectionsPagerAdapter createAdapter() {
		FragmentManager fm = getChildFragmentManager();
		MediaTab tabArray[];

		tabArray = new MediaTab[]{
				MediaTab.PLAYLISTS,
				MediaTab.ALBUMS,
				MediaTab.ARTISTS,
				MediaTab.SONGS,
				MediaTab.FOLDERS,
				MediaTab.GENRE};

		return new SectionsPagerAdapter((AppCompatActivity)
				getActivity(), fm, tabArray);
	}

	@Override
	public void onResume() {
		super.onResume();

		ASoundSeederActivity mainActivity = (ASoundSeederActivity) getActivity();
		mainActivity.setDrawerEnabled(true);
		mainActivity.setTitle(getString(R.string.media));
		// Rebuilds the menu so the activity adds this fragment's Search item.
		mainActivity.invalidateOptionsMenu();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.search)
				.getActionView();

		// A non-empty query reopens the search box with its text and without focus; null or ""
		// collapses it.
		if (query != null && query.length() != 0) {
			menu.findItem(R.id.search).expandActionView();
			searchView.setQuery(query, false);
			searchView.clearFocus();
		} else {
			menu.findItem(R.id.search).collapseActionView();
		}

		searchView.setOnQueryTextListener(queryListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.search_menu, menu);
		MenuItem item = menu.findItem(R.id.search);
		SearchView searchViewListener = (SearchView) item.getActionView();
		item.setOnActionExpandListener(actionExpandListener);

		// Hint, saved text and input type are applied each time the menu is created; false
		// restores the text without submitting it.
		searchViewListener.setQueryHint(getString(R.string.search));
		searchViewListener.setQuery(query, false);
		searchViewListener.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}


	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}


	public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String text) {
			postSearch(new TextHolder(text));
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Only changes made while resumed update query and trigger a search, so text set
			// during restoring is ignored.
			if (isResumed()) {
				query = newText;
				postSearch(new TextHolder(newText));
			}
			return true;
		}

	};

	public final void postSearch(TextHolder textHolder) {
		// A sticky post lets tab pages that register later still receive the latest search text.
		EventBus.getDefault().postSticky(textHolder);
	}

	public MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			// Collapsing clears the query and posts an empty search, which returns the tabs to
			// their full lists.
			query = "";
			postSearch(new TextHolder(""));
			return true;
		}
	};

	/**
	 * On Collapsed, the banner is shown only when the player service exists and has no pending
	 * flags; otherwise the banner is hidden.
	 */
	public void onEventMainThread(PanelState ps) {
		switch (ps) {

			case Collapsed:
				FragmentActivity act = getActivity();
				if (act != null) {
					PlayerService service = PlayerServiceProxy.service;
					if(service!=null && service.getPendingFlags().isEmpty()) {
						Appodeal.setBannerViewId(R.id.appodealBannerView);
						AdBanner.showBanner();
					}else{
						Appodeal.hide(act, 64);
					}
				}
				break;
		}
	}

	public void onEventMainThread(BooleanBox box) {
		// A false value shows the banner when an activity is attached; a true value does nothing
		// here.
		if (!box.getValue()) {
			if (getActivity() != null) {
				Appodeal.setBannerViewId(R.id.appodealBannerView);
				AdBanner.showBanner();
			}
		}
	}



}
