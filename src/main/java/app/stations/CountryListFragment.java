/*
 * List fragment for Country items loaded through StationQueries.loadCountries, shown in a
 * single-column LinearLayoutManager. The adapter is made once in onCreate and reused through
 * createAdapter. onQueryChanged refreshes it only when the query key changes in substance. A tap,
 * or "play all" from the long-press popup, calls onItemSelected. That method packs the country
 * name and id, plus an optional reveal centre, into a Bundle for StationListFragment.newInstance.
 * The main activity shows the new fragment only while it is attached.
 */
package app.stations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.CountryListAdapter;
import app.database.StationQueries;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.dirble.models.Country;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

public class CountryListFragment extends ALibraryFragment {

    public BaseItemAdapter adapter;

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public BaseItemAdapter createAdapter() {
        // If this runs before onCreate, the adapter made here is kept, because onCreate calls back
        // into this method.
        if (adapter == null)
            adapter = new CountryListAdapter(this);
        return adapter;
    }

    @Override
    public void onItemLongClick(final int position, View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenu().add(5, 2, 0, getString(R.string.play_all));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2:
                        // Either menu path returns true, so the popup reports the click as
                        // handled.
                        onItemSelected(position, null);
                        return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public int getEmptyTextResId() {
        return R.string.empty_title_countries;
    }

    @Override
    public synchronized void onQueryChanged(String queryKey) {
        // Identical keys and the null/"" pair are both skipped, which avoids a repeated database
        // query for an unchanged filter.
        if (!TextUtils.equals(initQueryKey, queryKey) && !(TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(queryKey))) {
            initQueryKey = queryKey;

            List<Country> c = StationQueries.loadCountries(getActivity(), queryKey);
            // The list is copied into an array of its own size because adapter.setData takes an
            // array.
            Country[] data = c.toArray(new Country[c.size()]);
            adapter.setData(data);
            updateEmptyView(data.length);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = createAdapter();
    }

    @Override
    public void onItemSelected(int position, View anchorView) {
        Country country = (Country) adapter.getItem(position);
        Bundle param = new Bundle();
        param.putString("stationlistType", "country");
        param.putString("title", country.getName());
        // Unlike the category screen, the id is already a String and is stored as it is.
        param.putString("countryID", country.getId());
        PlayerMainActivity main = (PlayerMainActivity) getActivity();
        if (anchorView != null) {
            // The left edge plus half the width gives the horizontal centre: x=10 and width=200
            // give cx=110.
            param.putInt("cx", (int) anchorView.getX() + (anchorView.getWidth() / 2));
            param.putInt("cy", (int) anchorView.getY() + (anchorView.getHeight() / 2));
        }
        StationListFragment f = StationListFragment.newInstance(param);
        // getActivity returns null once the fragment is detached, and then the navigation is
        // dropped.
        if (main != null) {
            main.showFragmentWhenResumed(f);
        }

    }
}
