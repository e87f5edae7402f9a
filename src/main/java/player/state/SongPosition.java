/*
 * Pairs a Song with an int position; both fields are public and mutable, and each has a getter.
 */
package player.state;

import com.norrirex.android.soundseeder.player.model.Song;

public class SongPosition
{
    public Song song;
    public int  position;

    public SongPosition(Song song, int position)
    {
        this.song = song;
        this.position = position;
    }

    public Song getSong()
    {
        return song;
    }

    public int getPosition()
    {
        return position;
    }
}
