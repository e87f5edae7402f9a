/*
 * Shows the songs of an album, artist, playlist, folder or genre, or of a passed file list, as
 * chosen by the playlistType extra, and offers a long-press menu on each row. getSongsFromExtras
 * returns songs straight from MediaQuery for library lists. For playlist files and for files
 * without full metadata it returns null and hands the work to a PlaylistLoader, which then hides
 * the loading indicator and calls setSongs. The popup's item ids pick the PlayerServiceProxy or
 * MediaLibraryDb call made on a tap, and removing a favorite also drops the row from the shown
 * list.
 */
package com.norrirex.android.soundseeder.player.ui;

import app.adapter.BaseItemAdapter;
import app.adapter.SongListAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.library.MediaLibraryDb;
import app.library.MediaQuery;
import app.library.PlaylistLoader;

import player.state.AudioOutput;

public class SongListActivity extends ASongListActivity
{
	/**
	 * Builds a new popup for the pressed row and adds only the entries that apply; each carries an
	 * id that the click listener switches on.
	 */
	@Override
	public void onItemLongClick(final int position, View view)
	{
		final PopupMenu menu = new PopupMenu( this, view );
		final BaseItemAdapter adapter = getAdapter();

		menu.getMenu().add( 3, 0, 0, getString( R.string.play ) );
		// The library and queue entries appear only when the audio output is music.
		if ( PlayerServiceProxy.getAudioOutput() == AudioOutput.music )
		{
			menu.getMenu().add( 3, 1, 0, getString( R.string.add_to_library ) );
			menu.getMenu().add( 3, 2, 0, getString( R.string.add_to_queue ) );
		}

		// Entries acting on the following songs need at least one song after this row: in a list
		// of 5, rows 0 to 3 get them and row 4 does not.
		if ( adapter.getDataCount() > 0 && position >= 0 && position < adapter.getDataCount() - 1 )
		{
			menu.getMenu().add( 3, 3, 0, getString( R.string.replace_with_following ) );
			if ( PlayerServiceProxy.getAudioOutput() == AudioOutput.music )
			{
				menu.getMenu().add( 3, 4, 0, getString( R.string.add_all_following ) );
			}
		}

		boolean isRecentlyAdded = false;
		final Intent intent = getIntent();
		if ( intent != null )
		{
			Bundle extras = intent.getExtras();
			if ( "playlist".equals( extras.getString( "playlistType" ) ) )
			{
				final Long playlistId = extras.getLong( "playlistId" );
				// Playlist id 11120 is the one getSongsFromExtras loads through getFavoriteSongs;
				// there only removal is offered, and the add entry is skipped below.
				if ( playlistId.longValue() == Long.parseLong( "11120" ) )
				{
					isRecentlyAdded = true;
					menu.getMenu().add( 3, 8, 0, getString( R.string.remove_favorite ) );
				}
			}
		}

		// Adding a favorite needs a positive media id, so songs without one get no entry.
		if ( !isRecentlyAdded && ( (Song) adapter.getItem( position ) ).mediaId != null && ( (Song) adapter.getItem( position ) ).mediaId > 0L )
		{
			menu.getMenu().add( 3, 7, 0, getString( R.string.add_favorite ) );
		}
		menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick( MenuItem item )
			{
				// Read at click time, so it includes any removal made by an earlier click.
				List list = getSongList();
				switch ( item.getItemId() )
				{
					case 0:
						PlayerServiceProxy.playSong( (Song) adapter.getItem( position ) );
						break;
					case 1:
						PlayerServiceProxy.enqueueNext( (Song) adapter.getItem( position ) );
						break;
					case 2:
						PlayerServiceProxy.enqueueSong( (Song) adapter.getItem( position ) );
						break;
					case 3:
						// The sublist runs from the pressed row to the end: position 2 in a 5-song
						// list passes songs 2, 3 and 4.
						PlayerServiceProxy.playQueue( list.subList( position, list.size() ) );
						break;
					case 4:
						PlayerServiceProxy.appendToQueue( list.subList( position, list.size() ) );
						break;
					case 5:
						PlayerServiceProxy.playQueue( list );
						break;
					case 6:
						PlayerServiceProxy.appendToQueue( list );
						break;
					case 7:
						MediaLibraryDb.getInstance( SongListActivity.this ).addFavorite( ( (Song) adapter.getItem( position ) ).mediaId );
						Toast.makeText( SongListActivity.this, R.string.added_to_fav, Toast.LENGTH_SHORT ).show();
						break;
					case 8:
						MediaLibraryDb.getInstance( SongListActivity.this ).removeFavorite( ( (Song) adapter.getItem( position ) ).mediaId );
						// Also drops the row from the adapter and the song list, so the shown list
						// matches the database without a reload.
						adapter.removeItem( position );
						list.remove( position );
						Toast.makeText( SongListActivity.this, R.string.removed_from_fav, Toast.LENGTH_SHORT ).show();
						break;
				}
				return true;
			}
		} );
		menu.show();
	}


	/**
	 * Turns the loading indicator on first; synchronous branches turn it off before returning the
	 * list, while the loader branches return null and turn it off when their results arrive.
	 */
	@Override
	public ArrayList getSongsFromExtras( Bundle extras )
	{
		setLoadingVisible( true );
		ArrayList songs = new ArrayList( 0 );

		if ( extras != null )
		{
			final String listType = extras.getString( "playlistType" );
			( (SongListAdapter) getAdapter() ).setListType( listType );

			if ( "album".equals( listType ) )
			{
				songs = MediaQuery.getAlbumSongs( this, extras.getString( "albumID" ) );
			}
			else if ( "artist".equals( listType ) )
			{
				songs = MediaQuery.getArtistSongs( this, extras.getLong( "artistID" ) );
			}
			else if ( "playlist".equals( listType ) )
			{
				final Long playlistId = extras.getLong( "playlistId" );
				// Id 11100 uses getRecentSongs with a limit of 100 and 11120 uses
				// getFavoriteSongs; any other id is treated as a stored playlist.
				if ( playlistId.longValue() == Long.parseLong( "11100" ) )
				{
					songs = MediaQuery.getRecentSongs( this, 100 );
				}
				else if ( playlistId.longValue() == Long.parseLong( "11120" ) )
				{
					songs = MediaQuery.getFavoriteSongs( this );
				}
				else
				{
					String fileName = extras.getString( "playlistFileName" );
					String extension = fileName.toLowerCase();
					// Id 0, or a file name ending in .m3u, .m3u8 or .pls in any letter case, is
					// parsed from the file by a PlaylistLoader; other ids are read with
					// getPlaylistSongs.
					if ( playlistId.longValue() == 0L || extension.endsWith( ".m3u" ) || extension.endsWith( ".m3u8" ) || extension.endsWith( ".pls" ) )
					{
						Uri uri = Uri.fromFile( new File( fileName ) );
						new PlaylistLoader( this )
						{
							@Override
							public void onPostExecute( Object result )
							{
								deliverSongs( (ArrayList) result );
							}

							public void deliverSongs( ArrayList<Song> songs )
							{
								SongListActivity.this.setLoadingVisible( false );
								SongListActivity.this.setSongs( songs );
							}
						}.execute( new Uri[]{ uri } );
						// Null tells the caller that the songs arrive later through setSongs.
						return null;
					}
					songs = MediaQuery.getPlaylistSongs( this, playlistId );
				}
			}
			else if ( "folder".equals( listType ) )
			{
				songs = MediaQuery.getFolderSongs( this, extras.getString( "folderPath" ) );
			}
			else if ( "genre".equals( listType ) )
			{
				songs = MediaQuery.getGenreSongs( this, extras.getLong( "genreID" ) );
			}

			if ( "files".equals( listType ) )
			{
				String title = extras.getString( "songTitle" );
				String artist = extras.getString( "songArtist" );
				String artwork = extras.getString( "songArtwork" );

				Parcelable[] fileUris = extras.getParcelableArray( "fileUris" );
				// Without a fileUris array there is nothing to load, and null is returned.
				if ( fileUris == null )
				{
					return null;
				}
				Uri[] uris = new Uri[fileUris.length];
				for ( int i = 0; i < fileUris.length; i++ )
				{
					uris[i] = (Uri) fileUris[i];
				}

				// Without complete metadata, the songs are loaded asynchronously
				if ( title == null || artist == null || artwork == null )
				{
					new PlaylistLoader( this, true )
					{
						@Override
						public void onPostExecute( Object result )
						{
							deliverSongs( (ArrayList) result );
						}

						public void deliverSongs( ArrayList<Song> songs )
						{
							SongListActivity.this.setLoadingVisible( false );
							SongListActivity.this.setSongs( songs );
						}
					}.execute( uris );
					return null;
				}

				// Create a streamed song for each URI with the given title, artist and artwork
				for ( Uri uri : uris )
				{
					// Each URI gets the same title, artist and artwork values from the extras, and
					// then each song resolves its own URI.
					StreamedSong song = new StreamedSong();
					song.setStreamUrl( artwork );
					song.setArtist( artist );
					song.setTitle( title );
					song.resolveUri( uri, this );
					songs.add( song );
				}
			}
		}
		setLoadingVisible( false );
		return songs;
	}
}
