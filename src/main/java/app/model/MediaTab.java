package app.model;

import app.library.ui.AlbumFragment;
import app.library.ui.ArtistFragment;
import app.library.ui.FolderFragment;
import app.library.ui.GenreLibraryFragment;
import app.library.ui.PlaylistFragment;
import app.library.ui.SongLibraryFragment;
import pages.PageSource;

/**
 * Library tabs. Each one pairs a fragment class with a title string resource.
 */
public enum MediaTab implements PageSource
{
	FOLDERS(FolderFragment.class, 2131952292), ARTISTS(ArtistFragment.class, 2131952287), ALBUMS(AlbumFragment.class, 2131952286), SONGS(SongLibraryFragment.class, 2131952295), GENRE(GenreLibraryFragment.class, 2131952293), PLAYLISTS(PlaylistFragment.class, 2131952294);
	/**
	 * Builds a new array on each call, in declaration order. Changing the returned array leaves
	 * the enum unaffected.
	 */
	public static MediaTab[] all()
	{
		return new MediaTab[]
		{FOLDERS, ARTISTS, ALBUMS, SONGS, GENRE, PLAYLISTS};
	}

	public Class fragmentClass;
	public int titleResId;

	MediaTab(Class cls, int titleId)
	{
		this.fragmentClass = cls;
		this.titleResId = titleId;
	}

	@Override
	public Class getFragmentClass()
	{
		return this.fragmentClass;
	}

	@Override
	public int getTitleResId()
	{
		return this.titleResId;
	}
}
