/*
 * Offers a static method that accepts a song resolve callback and performs no action.
 */
package app.model;

import com.norrirex.android.soundseeder.player.model.Song;

public abstract class SongHelper
{
	public static void handleSong(Song.ResolveListener callback)
	{
	}
}
