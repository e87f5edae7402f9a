/*
 * Lists radio stations in one of two modes chosen by whether the fragment has arguments: with
 * arguments it browses a category, country or alphabetic section, and without them it shows
 * favourite stations followed by the user's custom stations. In browse mode `onQueryChanged`
 * cancels the previous `StationQueries` task, clears the list and appends each batch the new task
 * publishes. Playing a station whose path looks like a .pls, .m3u or .m3u8 playlist first runs
 * `ResolveTask`, which plays the playlist's last entry. Custom stations are added or edited in a
 * dialog whose discover button resolves the URL through `StreamLoadCallback` before OK is enabled.
 * The `customStations` list is then saved with `StationQueries.saveCustomStations`.
 */
package app.stations;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;
import com.norrirex.android.soundseeder.player.ui.libraries.ALibraryFragment;

import app.adapter.BaseItemAdapter;
import app.adapter.SongListAdapter;
import app.database.StationDatabase;
import app.database.StationQueries;
import app.library.MediaQuery;
import app.streaming.DeviceUtils;

import player.state.ScrollToTopEvent;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

@SuppressWarnings("ALL")
public class StationListFragment extends ALibraryFragment {
	/**
	 * Current search text, set by `queryListener` and emptied when the search action collapses;
	 * the options menu methods put it back into the `SearchView`.
	 */
	private CharSequence query;
	/**
	 * Favourite stations in favourites mode; in browse mode it is reset to an empty list, and the
	 * task's batches go straight into the adapter instead.
	 */
	private List searchResults;
	/**
	 * Custom stations, always shown after `searchResults`; the edit dialog and the delete action
	 * change this list and then save all of it.
	 */
	private List customStations = new ArrayList<>();

	/**
	 * Attached in `onPrepareOptionsMenu`; a text change also records the text in `query`, while a
	 * submit only reruns the query.
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			query = newText;
			onQueryChanged(newText);
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			onQueryChanged(query);
			return true;
		}
	};
	/**
	 * Collapsing the search action clears the filter; in favourites mode both lists are reloaded
	 * unfiltered.
	 */
	private MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionExpand(MenuItem menuItem) {
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem menuItem) {
			query = "";
			onQueryChanged("");
			return true;
		}
	};
	private BaseItemAdapter adapter;
	/**
	 * The browse-mode task currently running, kept so the next query can cancel it.
	 */
	private AsyncTask searchTask;

	/**
	 * Null arguments give favourites mode; in browse mode the keys read are "stationlistType", the
	 * ID key matching that type, and "title".
	 */
	public static StationListFragment newInstance(Bundle args) {
		StationListFragment fragment = new StationListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(getActivity());
	}

	/**
	 * Built once and reused, because `onCreate` also calls this and the rest of the class uses the
	 * `adapter` field directly.
	 */
	@Override
	public BaseItemAdapter createAdapter() {
		if (adapter == null) {
			adapter = new SongListAdapter(this);
			((SongListAdapter) adapter).setListType("station");
		}
		return adapter;
	}

	@Override
	public void onItemClick(final int position, View view) {
		// Item IDs: 0 play, 1 remove favourite, 2 add favourite, 3 edit, 4 delete, all in group 10
		// and handled by the switch below.
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.getMenu().add(10, 0, Menu.NONE, getString(R.string.play));

		// In favourites mode, a row with a `mediaId` is a favourite that can be removed, and a row
		// without one is a custom station that can be edited or deleted. Browse mode only offers
		// adding a favourite.
		if (getArguments() == null) {
			Song selectedSong = (Song) adapter.getItem(position);
			if (selectedSong.mediaId != null) {
				popup.getMenu().add(10, 1, Menu.NONE, getString(R.string.action_remove_favorite));
			} else {
				popup.getMenu().add(10, 3, Menu.NONE, getString(R.string.action_edit));
				popup.getMenu().add(10, 4, Menu.NONE, getString(R.string.action_delete));
			}
		} else {
			popup.getMenu().add(10, 2, Menu.NONE, getString(R.string.action_add_favorite));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The row is read again when an action is chosen, so the action uses whatever the
				// adapter holds at that moment; a null row does nothing.
				final Song selectedSong = (Song) adapter.getItem(position);
				if (selectedSong == null) return true;
				switch (menuItem.getItemId()) {
					case 1:
						StationDatabase.getInstance(getActivity()).removeFavorite(selectedSong.mediaId);
						// Reset the cached query so the following refresh is not skipped
						initQueryKey = "initQuery";
						onQueryChanged(null);
						adapter.notifyDataSetChanged();
						return true;
					case 2:
						StationDatabase.getInstance(getActivity()).addFavorite(selectedSong.mediaId);
						Toast.makeText(getActivity(), R.string.message_added_favorite, Toast.LENGTH_SHORT).show();
						return true;
					case 3:
						// The same query-key reset as for removal, done before the edit dialog
						// opens.
						initQueryKey = "initQuery";
						showEditDialog((StreamedSong)selectedSong);
						return true;
					case 4:
						// Removes the station by equality, saves the whole remaining list and
						// redraws the adapter.
						getSavedStations().remove(selectedSong);
						StationQueries.saveCustomStations(getContext(), getSavedStations());
						refreshSongs();
						return true;
					case 0: {
						// A lowercase path ending in .pls, .m3u or .m3u8, or containing one of
						// these followed by '?' (such as "radio.pls?sid=1"), is treated as a
						// playlist and resolved in the background; any other path is played as it
						// is.
						if (selectedSong.path.toLowerCase().endsWith(".pls") ||
								selectedSong.path.toLowerCase().endsWith(".m3u") ||
								selectedSong.path.toLowerCase().endsWith(".m3u8") ||
								selectedSong.path.toLowerCase().contains(".pls?") ||
								selectedSong.path.toLowerCase().contains(".m3u?") ||
								selectedSong.path.toLowerCase().contains(".m3u8?")) {
							new ResolveTask().execute(selectedSong);
						} else {
							playSong(selectedSong);
						}
						return true;
					}
					default:
						return true;
				}
			}
		});
		popup.show();
	}

	@Override
	public int getEmptyTextResId() {
		return R.string.no_stations;
	}

	@Override
	public synchronized void onQueryChanged(String query) {
		final Bundle args = getArguments();
		if (args != null) {
			String type = args.getString("stationlistType");
			if ((TextUtils.equals(initQueryKey, query) ||
					TextUtils.isEmpty(initQueryKey) && TextUtils.isEmpty(query)) &&
							TextUtils.equals(initTypeKey, type)) {
				return;
			}
			initTypeKey = type;
			initQueryKey = query;
			// The list is cleared first so the background task's batches can be appended as they
			// arrive. The previous query's task is cancelled, so none of its batches follow.
			if (searchTask != null) searchTask.cancel(false);
			searchResults = new ArrayList();
			rebuildSongLists();

			// Each type reads its own ID argument and passes {id, query} to its task. An unknown
			// type leaves the list empty and starts no task. A cancelled task gets `onCancelled`
			// instead of `onPostExecute`, so clearing the loading state is left to the task that
			// replaced it.
			if ("alphabetic".equals(type)) {
				String[] params = {args.getString("alphabeticID"), query};
				searchTask = new StationQueries.NameStationsTask(getActivity()) {
					@Override
					protected void onProgressUpdate(List... songs) {
						super.onProgressUpdate(songs);
						if (!isCancelled()) appendSongs(songs[0]);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						setLoading(false);
					}
				};
				setLoading(true);
				searchTask.execute(params);
			} else if ("category".equals(type)) {
				String[] params = {args.getString("categoryID"), query};
				searchTask = new StationQueries.CategoryStationsTask(getActivity()) {
					@Override
					protected void onProgressUpdate(List... songs) {
						super.onProgressUpdate(songs);
						if (!isCancelled()) appendSongs(songs[0]);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						setLoading(false);
					}
				};
				setLoading(true);
				searchTask.execute(params);
			} else if ("country".equals(type)) {
				String[] params = {args.getString("countryID"), query};
				searchTask = new StationQueries.CountryStationsTask(getActivity()) {
					@Override
					protected void onProgressUpdate(List... songs) {
						super.onProgressUpdate(songs);
						if (!isCancelled()) appendSongs(songs[0]);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						setLoading(false);
					}
				};
				setLoading(true);
				searchTask.execute(params);
			}
		} else {
			// Favourites mode loads both lists synchronously with the filter, and shows the add
			// button, which opens an empty edit dialog.
			searchResults = StationQueries.loadFavoriteStations(getActivity(), query);
			customStations = StationQueries.loadCustomStations(getActivity(), query);
			mAddFab.show();
			mAddFab.setOnClickListener(v -> onAddClick(v));
			rebuildSongLists();
		}
	}

	private void appendSongs(List songs) {
		addToAdapter(songs);
	}

	private void addToAdapter(List songs) {
		// The empty view follows the adapter's running total, because the batches add up across
		// several calls.
		adapter.appendData((Song[]) songs.toArray(new Song[songs.size()]));
		updateEmptyView(adapter.getItemCount());
	}

	private List getSavedStations() {
		return customStations;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = createAdapter();
		if (getArguments() != null) {
			Activity a = getActivity();
			if (a != null) {
				a.invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem m = menu.findItem(R.id.action_search);
		// Only the expand listener is attached here; the text listener is set in
		// `onPrepareOptionsMenu`.
		SearchView s = (SearchView) m.getActionView();
		m.setOnActionExpandListener(expandListener);
		s.setQuery(query, false);
		s.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	public void onEventMainThread(ScrollToTopEvent e) {
		showEditDialog(null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		SearchView s = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// Collapsing an expanded search action also runs the collapse handler of `expandListener`,
		// which reruns the query with "".
		if (query == null || query.length() == 0) {
			menu.findItem(R.id.action_search).collapseActionView();
		} else {
			s.setQuery(query, false);
			s.clearFocus();
		}
		s.setOnQueryTextListener(queryListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only browse mode notifies the activity and takes its title from the "title" argument.
		if (getArguments() != null) {
			ASoundSeederActivity activity = (ASoundSeederActivity)getActivity();
			if (activity != null) {
				activity.onSubLibraryShown();
				activity.setTitle(getArguments().getString("title"));
			}
		}
	}

	private void onAddClick(View v) {
		showEditDialog(null);
	}

	/**
	 * A null `existing` adds a station; otherwise the fields are prefilled and OK replaces it. The
	 * one-element array lets the button lambdas and the load callback share the station being
	 * built. The button listeners are set after `show()`, because `getButton` only returns buttons
	 * once the dialog is shown. A listener set on the button itself also stops the dialog from
	 * closing on its own.
	 */
	private void showEditDialog(final StreamedSong existing) {
		// The add button stays hidden while the dialog is open; `onDismiss` shows it again.
		mAddFab.hide();
		final StreamedSong[] songs = new StreamedSong[1];
		AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Alert);
		b.setTitle(R.string.add_station);
		b.setOnDismissListener(this::onDismiss);
		LayoutInflater i = LayoutInflater.from(getContext());
		View view = i.inflate(R.layout.dialog_edit_station, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.station_title_edit);
		final EditText urlEdit = (EditText) view.findViewById(R.id.station_url_edit);
		final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.progress);
		final LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.station_info);
		final TextView bitRateView = (TextView) view.findViewById(R.id.station_bit_rate);
		final TextView mimeTypeView = (TextView) view.findViewById(R.id.station_mime_type);
		final TextView streamNameView = (TextView) view.findViewById(R.id.station_title);
		final TextView statusText = (TextView) view.findViewById(R.id.station_status);
		final Context appContext = getContext().getApplicationContext();
		if (existing != null) {
			titleEdit.setText(existing.title);
			urlEdit.setText(existing.getUri().toString());
		}
		b.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> onPositiveClick(dialogInterface, which));
		b.setView(view);
		b.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> onCancelClick(dialogInterface, which));
		b.setNeutralButton(R.string.discover, (dialogInterface, which) -> onNeutralClick(dialogInterface, which));
		final AlertDialog dialog = b.create();
		dialog.show();
		final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK stays disabled and dimmed until `StreamLoadCallback.onResolved` enables it.
		confirmButton.setEnabled(false);
		confirmButton.setAlpha(0.5f);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the player proxy is ready and none of its selected-item flags is TRUE, the
				// activity shows its selection prompt and nothing is saved.
				if (!PlayerServiceProxy.getSelectedItems().contains(Boolean.TRUE) &&
						PlayerServiceProxy.isReady()) {
					ASoundSeederActivity a = (ASoundSeederActivity)getActivity();
					if (a != null) {
						a.showSelectionRequired();
					}
					return;
				}
				// The title is read when OK is pressed, so edits made after loading still count.
				songs[0].title = titleEdit.getText().toString();
				songs[0].artist = appContext.getString(R.string.streaming_overlay);
				if (existing != null) {
					// Removing the old entry first makes an edit replace the station instead of
					// adding a second copy.
					getSavedStations().remove(existing);
				}
				getSavedStations().add(songs[0]);
				refreshSongs();
				StationQueries.saveCustomStations(appContext, getSavedStations());
				dialog.dismiss();
			}
		});
		Button loadButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// While a resolve is in progress, the first tap cancels it; a second tap closes the
		// dialog.
		cancelButton.setOnClickListener(
				v -> stopOrDismiss(songs, progressBar, loadButton, dialog, v)
		);
		loadButton.setOnClickListener(
				v -> loadStreamFromDialog(loadButton, statusText, progressBar, urlEdit, songs, titleEdit, appContext, confirmButton, bitRateView, mimeTypeView, infoLayout, streamNameView, v)
		);
		DeviceUtils.sizeDialogToContent(dialog);
	}

	private void loadStreamFromDialog(Button loadButton, TextView statusText, MaterialProgressBar progressBar, EditText urlEdit, StreamedSong[] songs, EditText titleEdit, Context appContext, Button confirmButton, TextView bitRateView, TextView mimeTypeView, LinearLayout infoLayout, TextView streamNameView, View v) {
		// The load button stays disabled until the callback reports success or failure.
		loadButton.setEnabled(false);
		loadButton.setAlpha(0.5f);
		statusText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		String stationUrl = urlEdit.getText().toString();
		if (stationUrl.endsWith(".m3u")) {

		} else if (stationUrl.endsWith(".pls")) {

		}
		// Each load replaces `songs[0]`, so OK saves the station from the latest load.
		songs[0] = new StreamedSong(new Song(Uri.parse(stationUrl), null, null));
		songs[0].title = titleEdit.getText().toString();
		songs[0].resolveAsync(appContext, new StreamLoadCallback(this, confirmButton, loadButton, progressBar, bitRateView, mimeTypeView, infoLayout, streamNameView, statusText));
	}

	/**
	 * A visible progress bar means a resolve is still running. It is cancelled and the load button
	 * is restored, and the dialog stays open.
	 */
	private static void stopOrDismiss(StreamedSong[] songs, MaterialProgressBar progressBar, Button loadButton, AlertDialog dialog, View v) {
		if (songs[0] != null && progressBar.getVisibility() == View.VISIBLE) {
			songs[0].cancelResolve();
			progressBar.setVisibility(View.GONE);
			loadButton.setEnabled(true);
			loadButton.setAlpha(1f);
		} else {
			dialog.dismiss();
		}
	}

	private void onDismiss(DialogInterface dialogInterface) {
		mAddFab.show();
	}


	private void refreshSongs() {
		rebuildSongLists();
	}

	private static void onPositiveClick(DialogInterface dialogInterface, int i) {

	}

	private static void onCancelClick(DialogInterface dialogInterface, int i) {

	}

	private static void onNeutralClick(DialogInterface dialogInterface, int i) {

	}

	@Override
	public void onItemSelected(int position, View v) {
		final Song song = (Song) adapter.getItem(position);
		if (song.path.toLowerCase().endsWith(".pls") ||
				song.path.toLowerCase().endsWith(".m3u") ||
				song.path.toLowerCase().endsWith(".m3u8") ||
				song.path.toLowerCase().contains(".pls?") ||
				song.path.toLowerCase().contains(".m3u?") ||
				song.path.toLowerCase().contains(".m3u8?")) {
			new ResolveTask().execute(song);
		} else {
			playSong(song);
		}
	}

	private void playSong(Song song) {
		PlayerServiceProxy.playStream(new StreamedSong(song));
	}

	/**
	 * Fetches a playlist and plays its last entry. The context is taken on the UI thread before
	 * the work starts, and the task is cancelled if the fragment has no activity.
	 */
	private class ResolveTask extends AsyncTask<Song, Void, Song> {
		private Context context;

		private Song song;

		@Override
		protected void onPreExecute() {
			try {
				context = getActivity();
				if (context==null) {
					cancel(true);
					return;
				}
			} catch (NullPointerException e) {
				cancel(true);
			}
		}

		@Override
		protected Song doInBackground(Song... songs) {
			return resolveSong(songs);
		}

		/**
		 * The playlist is parsed from the URL's content. A .m3u8 path matches neither branch and
		 * is wrapped unchanged as a single `Song`. Any exception, such as a network failure,
		 * leaves the list empty, so null is returned.
		 */
		private Song resolveSong(Song[] songs) {
			List<Song> songList = new ArrayList<>();
			song = songs[0];
			try {
				String path = song.path;
				if (path.toLowerCase().endsWith(".m3u") ||
						path.toLowerCase().contains(".m3u?")) {
					URL url = new URL(path);
					InputStream inputStream = (InputStream) url.getContent();
					songList.addAll(MediaQuery.parseM3u(path, inputStream, context));
					inputStream.close();
				} else if (path.toLowerCase().endsWith("pls") ||
						path.toLowerCase().contains(".pls?")) {
					URL url = new URL(path);
					InputStream inputStream = (InputStream) url.getContent();
					songList.addAll(MediaQuery.parsePls(path, inputStream, context));
					inputStream.close();
				} else {
					songList.add(new Song(Uri.parse(path), context, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The last entry wins: for a playlist with three streams, the third is played.
			return songList.isEmpty() ? null : songList.get(songList.size()-1);
		}

		@Override
		protected void onPostExecute(Song newSong) {
			try {
				if (newSong != null) {
					// Only the path is copied into the original `Song` object, so the row keeps
					// its other fields while playing the resolved stream.
					song.path = newSong.path;
					playSong(song);
				} else {
					Toast.makeText(getActivity(), R.string.station_not_found, Toast.LENGTH_SHORT).show();
				}
			} catch (NullPointerException e) {

			}
		}
	}

	/**
	 * Replaces the adapter's data with `searchResults` and then appends `customStations`, so
	 * custom stations always come last; the empty-view count is the two sizes added together.
	 */
	private void rebuildSongLists() {
		adapter.setData((Song[]) searchResults.toArray(new Song[searchResults.size()]));
		adapter.appendData((Song[]) customStations.toArray(new Song[customStations.size()]));
		updateEmptyView(searchResults.size() + customStations.size());
	}
}
