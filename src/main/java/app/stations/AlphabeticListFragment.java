/*
 * Fragment that shows the strings returned by StationQueries.loadFirstLetters in a grid and opens
 * a station list for the chosen entry. onQueryChanged reloads the data into the adapter only when
 * the query key really changes. A tap and the long-press "play all" entry both go through
 * onItemSelected. That method builds an argument Bundle and asks PlayerMainActivity to show a
 * StationListFragment. onCreate creates the adapter once, and createAdapter hands back that same
 * instance afterwards.
 */
package app.stations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseItemAdapter;
import app.adapter.TextListAdapter;
import app.database.StationQueries;

import com.norrirex.android.common.VarColumnGridLayoutManager;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

public class AlphabeticListFragment extends ALibraryFragment {

    public BaseItemAdapter adapter;

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
        // The dimension resource is the most width a column may take, so the column count follows
        // the available width.
        float maxWidth = getResources().getDimension(R.dimen.alphabet_element_width);
		return new VarColumnGridLayoutManager(getActivity(), maxWidth);
	}

	@Override
	public BaseItemAdapter createAdapter() {
		// The null check keeps a single adapter, whether onCreate or another caller asks first.
		if(adapter == null)
		    adapter = new TextListAdapter(this);
	    return adapter;
	}

	@Override
	public void onItemLongClick(final int position, View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenu().add(6, 2, 0, getString(R.string.play_all));
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 2:
						// The anchor is passed as null, so no cx/cy reveal centre is added to the
						// arguments.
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
		return R.string.empty_title_alphabetic;
	}

	@Override
	public synchronized void onQueryChanged(String queryKey) {
		// Null and "" count as equal here, so switching from null to "" triggers no reload and no
		// query.
		if (!TextUtils.equals(initQueryKey, queryKey) && !(TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(queryKey))) {
			initQueryKey = queryKey;

			List<String> c = StationQueries.loadFirstLetters(getActivity(), queryKey);
			String[] data = c.toArray(new String[c.size()]);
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
		String item = (String) adapter.getItem(position);
		Bundle params = new Bundle();
		params.putString("stationlistType", "alphabetic");
		// An entry "B" gets the title "B…" and the id "B".
		params.putString("title", item + "…");
		params.putString("alphabeticID", item);
		if(anchorView != null) {
			// The centre is taken in the parent's coordinates: x=100 and width=40 give cx=120.
			params.putInt("cx", (int)anchorView.getX() + (anchorView.getWidth() / 2));
			params.putInt("cy", (int)anchorView.getY() + (anchorView.getHeight() / 2));
		}
		PlayerMainActivity main = (PlayerMainActivity) getActivity();
		StationListFragment f = StationListFragment.newInstance(params);
		if(main != null) {
			main.showFragmentWhenResumed(f);
		}
	}
}
