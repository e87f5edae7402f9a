/*
 * List fragment for Category items loaded through StationQueries.loadCategories, shown one per
 * row. onQueryChanged reloads only on a real change of query key and feeds the array to the shared
 * adapter and the empty view. Selecting a row, or choosing "play all" after a long press, runs
 * onItemSelected. That method passes the category title and id, as text, to a new
 * StationListFragment shown through PlayerMainActivity.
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
import app.adapter.CategoryListAdapter;
import app.database.StationQueries;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import java.util.List;

public class CategoryListFragment extends ALibraryFragment {

	public BaseItemAdapter adapter;
	
	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(getActivity());
	}

	@Override
	public BaseItemAdapter createAdapter() {
		// Lazy creation returns the same adapter on every call, so onQueryChanged and
		// onItemSelected use the instance the list displays.
		if(adapter == null)
		    adapter = new CategoryListAdapter(this);
	    return adapter;
	}

	@Override
	public void onItemLongClick(final int position, View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		// The item id 2 is the only value the click handler below reacts to.
		popupMenu.getMenu().add(4, 2, 0, getString(R.string.play_all));
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 2:
						onItemSelected(position, null);
						// With no anchor view, the station list opens without cx/cy coordinates.
						return true;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	@Override
	public int getEmptyTextResId() {
		return R.string.empty_title_categories;
	}

	@Override
	public synchronized void onQueryChanged(String queryKey) {
		// A reload happens only when the key differs and the two are not both empty, so a null key
		// and "" are treated alike.
		if (!TextUtils.equals(initQueryKey, queryKey) && !(TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(queryKey))) {
			initQueryKey = queryKey;

			List<Category> c = StationQueries.loadCategories(getActivity(), queryKey);
			Category[] data = c.toArray(new Category[c.size()]);
			adapter.setData(data);
			// The element count decides whether the empty message from getEmptyTextResId is shown.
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
		Category category = (Category) adapter.getItem(position);
		Bundle param = new Bundle();
		param.putString("stationlistType", "category");
		param.putString("title", category.getTitle());
		// The numeric id is stored as a String, so the receiver must read it with getString.
		param.putString("categoryID", String.valueOf(category.getId()));
		PlayerMainActivity main = (PlayerMainActivity) getActivity();
		if(anchorView != null) {
			param.putInt("cx", (int)anchorView.getX() + (anchorView.getWidth() / 2));
			param.putInt("cy", (int)anchorView.getY() + (anchorView.getHeight() / 2));
		}
		StationListFragment f = StationListFragment.newInstance(param);
		if(main != null) {
			main.showFragmentWhenResumed(f);
		}
	}
}
