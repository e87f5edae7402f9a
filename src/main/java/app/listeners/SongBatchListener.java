package app.listeners;

import com.norrirex.android.soundseeder.player.model.StreamedSong;

import java.util.List;

/**
 * Receives the stations read by StationQueries.readSongs in chunks; lastBatch is set on the chunk
 * that ends the cursor.
 */
public interface SongBatchListener {
    void onBatch(List<StreamedSong> songs, boolean lastBatch);
}
