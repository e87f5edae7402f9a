/*
 * Enumerates the six media library tabs, pairing each with the fragment class that shows it and
 * the string resource for its title, and serves both through PageSource. all() builds a new array
 * in declaration order on every call, so changing one result does not affect other callers.
 */
package app.model;

import app.library.ui.AlbumFragment;
import app.library.ui.ArtistFragment;
import app.library.ui.FolderFragment;
import app.library.ui.GenreLibraryFragment;
import app.library.ui.PlaylistFragment;
import app.library.ui.SongLibraryFragment;
import pages.PageSource;
import com.norrirex.android.soundseeder.player.R;

public enum MediaTab implements PageSource
{
	FOLDERS(FolderFragment.class, R.string.title_section_folders), ARTISTS(ArtistFragment.class, R.string.title_section_artists), ALBUMS(AlbumFragment.class, R.string.title_section_albums), SONGS(SongLibraryFragment.class, R.string.title_section_songs), GENRE(GenreLibraryFragment.class, R.string.title_section_genres), PLAYLISTS(PlaylistFragment.class, R.string.title_section_playlists);
	public static MediaTab[] all()
	{
		return new MediaTab[]
		{FOLDERS, ARTISTS, ALBUMS, SONGS, GENRE, PLAYLISTS};
	}

	/**
	 * Public and not final, so reassigning either field changes it for every user of that
	 * constant.
	 */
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
