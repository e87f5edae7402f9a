/*
 * Shows a tabbed station directory (favorites, categories, countries, alphabetic list) in a
 * ViewPager and passes the action-bar search text to the tab pages as sticky EventBus TextHolder
 * events. On attach it may offer to download categories, and it starts a CategoryTask only after
 * the user confirms. Between onResume and onPause the fragment is registered on the EventBus, so
 * its panel-state and selection handlers show or hide the banner ad only while it is in the
 * foreground. The query field is shared by the search listeners and the menu callbacks, so the
 * search box can be restored whenever the menu is rebuilt.
 */
package app.ui.fragment;

import ads.AdBanner;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.SectionsPagerAdapter;
import app.database.CategoryTask;
import app.database.StationDatabase;
import app.model.HomeSection;

import com.appodeal.ads.Appodeal;
import com.google.android.material.tabs.TabLayout;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;

import player.state.BooleanBox;
import player.state.PanelState;
import player.state.ScrollToTopEvent;
import player.state.TextHolder;

public class DirectoryFragment extends Fragment {

    /**
     * Last search text typed while resumed. It is null before any search and "" after the search
     * item collapses; in both cases the menu shows the search item collapsed.
     */
    public String query = null;
    public ViewPager pager;
    public TabLayout tabs;
    /**
     * Kept so showCategoryDialog can tell whether a dialog is already on screen and avoid opening
     * a second one.
     */
    public AlertDialog dialog = null;
    public CategoryTask categoriesTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Offer to load the categories when the station database is empty or outdated
        if (StationDatabase.getInstance(activity).countStations() == 0 || 60000 > StationDatabase.getInstance(activity).getMaxStationId()) {
            // For example, stations whose highest id is 59999 still get the offer, while at least
            // one station with a highest id of 60000 or more does not.
            showCategoryDialog();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menus go into the same menu, and the search item used below comes from search_menu,
        // so that inflation must happen before findItem.
        inflater.inflate(R.menu.abs__cast_menu, menu);
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchViewListener = (SearchView) item.getActionView();
        item.setOnActionExpandListener(actionExpandListener);
        // Passing false restores the remembered text without submitting it.
        searchViewListener.setQuery(query, false);
        searchViewListener.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(false);

        View viewToReturn = inflater.inflate(R.layout.fragment_media,
                container, false);

        pager = (ViewPager) viewToReturn.findViewById(R.id.pager);

        SectionsPagerAdapter adapter = createAdapter();

        pager.setAdapter(adapter);

        // With four tabs, standing on page 1 or 2 keeps every page's fragment alive.
        pager.setOffscreenPageLimit(2);

        // With no favorites, the pager opens on index 1, which is the categories tab in
        // createAdapter's order, instead of an empty favorites page.
        if (StationDatabase.getInstance(getActivity()).countFavorites() == 0) {
            pager.setCurrentItem(1);
        }

        return viewToReturn;
    }

    /**
     * The array order fixes the tab positions that onCreateView and onOptionsItemSelected rely on:
     * 0 is favorites and 1 is categories. Pages use the child fragment manager, so this fragment
     * owns them.
     */
    public final SectionsPagerAdapter createAdapter() {
        FragmentManager fm = getChildFragmentManager();
        HomeSection tabArray[];

        tabArray = new HomeSection[]{
                HomeSection.FAVORITES,
                HomeSection.CATEGORIES,
                HomeSection.COUNTRIES,
                HomeSection.ALPHABETIC_LIST};


        return new SectionsPagerAdapter((AppCompatActivity)
                getActivity(), fm, tabArray);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();

        // A non-empty saved query reopens the search box with its text but without keyboard focus;
        // otherwise the box is collapsed.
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
    public void onResume() {
        super.onResume();

        ASoundSeederActivity ma = (ASoundSeederActivity) getActivity();
        ma.setTitle(getString(R.string.menu_stations));
        ma.setDrawerEnabled(true);
        // Forces onPrepareOptionsMenu to run again, so the search box reflects the current query.
        ma.invalidateOptionsMenu();

        // The tabs live in the activity layout, not in this fragment's view, so they are looked up
        // and rebound to this pager on every resume.
        tabs = (TabLayout) getActivity().findViewById(R.id.tabs);

        tabs.setupWithViewPager(pager);

        tabs.setVisibility(View.VISIBLE);

        // Paired with unregister in onPause, so the onEventMainThread handlers receive events only
        // while the fragment is resumed.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            // Submitting posts the text but does not update query; only changes made while resumed
            // are remembered.
            postSearch(new TextHolder(text));
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text changes that arrive while the fragment is not resumed neither overwrite query
            // nor start a search.
            if (isResumed()) {
                query = newText;
                postSearch(new TextHolder(newText));
            }
            return true;
        }

    };

    public final void postSearch(TextHolder textHolder) {
        // A sticky post keeps the latest TextHolder in EventBus, so a tab page that registers
        // later still receives the current search text.
        EventBus.getDefault().postSticky(textHolder);
    }


    public MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing forgets the query and sends an empty search, so the pages go back to
            // unfiltered lists.
            query = "";
            postSearch(new TextHolder(""));
            return true;
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The sync item jumps, animated, to tab 0 (favorites) and broadcasts ScrollToTopEvent; any
        // other item is left to the superclass.
        if (i == R.id.sync) {
            pager.setCurrentItem(0, true);
            EventBus.getDefault().post(new ScrollToTopEvent());
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds a new dialog only when none is showing and an activity is available; onAttach calls
     * it after super.onAttach, so the activity is set by then.
     */
    public final void showCategoryDialog() {
        final Activity activity = getActivity();
        if ((dialog == null || !dialog.isShowing()) && activity != null) {
            dialog = new AlertDialog.Builder(activity, 2132017741).create();
            dialog.setTitle(getString(R.string.information));
            dialog.setMessage(getString(R.string.style_dialog_description));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DirectoryFragment.this.dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DirectoryFragment.this.dialog.dismiss();
                    // The category download starts only on confirmation, and each confirmation
                    // creates a new task.
                    categoriesTask = new CategoryTask(activity);
                    // The base URL can be overridden with the dirble.api system property; the
                    // categories path is appended to it.
                    categoriesTask.execute(System.getProperty("dirble.api", "https://api.dirble.com") + "/v2/categories?token=YOUR_DIRBLE_TOKEN");
                }
            });
            // Showing is posted to the UI thread and skipped while the activity is finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            });

        }
    }

    /**
     * EventBus delivers this on the main thread because of its name. On Collapsed, the banner is
     * shown when the player service has no pending flags and hidden otherwise; other panel states
     * are ignored.
     */
    public void onEventMainThread(PanelState ps) {
        switch (ps) {

            case Collapsed:
                FragmentActivity act = getActivity();
                if (act != null) {
                    PlayerService service = PlayerServiceProxy.service;
                    if(service.getPendingFlags().isEmpty()) {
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
        // The box's own value is not read here: the banner is shown only when no selected item is
        // TRUE and the proxy reports ready.
        if (!PlayerServiceProxy.getSelectedItems().contains(Boolean.TRUE) && PlayerServiceProxy.isReady()) {
            if (getActivity() != null) {
                Appodeal.setBannerViewId(R.id.appodealBannerView);
                AdBanner.showBanner();
            }

        }

    }
}
