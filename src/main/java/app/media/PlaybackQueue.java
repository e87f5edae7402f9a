/*
 * Holds the player's song queue in a process-wide singleton, tracks the current entry, and keeps
 * the media session, EventBus listeners and shared preferences in step with it. Methods that
 * change the queue edit the songs list, rebuild the session queue through updateMediaQueue, post a
 * sticky ItemList and persist through saveState; restoreState reads the same preference keys back
 * at construction. currentIndex is a position in songs when shuffle is off and a position in
 * shuffleOrder when it is on, and computeCurrentPosition maps it to a songs index.
 * resolveCurrentSong picks the now-playing item by the service's audio output, and getCurrentSong
 * and updateMetadata push it to the media session.
 */
package app.media;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import app.device.Device2;
import app.net.PlaybackService;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.norrirex.android.soundseeder.player.model.StreamedSongYT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import player.state.AudioOutput;
import player.state.ItemList;
import player.state.QueueRefreshEvent;
import player.state.RepeatMode;
import player.state.SongPosition;
import player.state.ToggleState;

public class PlaybackQueue {
    /**
     * Set lazily by getInstance and cleared by release, so the next getInstance call after a
     * release builds a fresh queue.
     */
    public static PlaybackQueue instance;
    /**
     * Entries in play order. Several methods lock on this list object while reading or replacing
     * entries.
     */
    public final List songs;
    /**
     * Fixed placeholders built once in the constructor from string resources; resolveCurrentSong
     * returns them for external output, for an empty queue or unknown output, and for speaker
     * output with no connected station.
     */
    public final Song externalSong;
    public final Song defaultSong;
    public final Song speakerSong;
    public PlayerService playerService;
    public String playlistName;
    /**
     * -1 means no current entry. With shuffle off this indexes songs; with shuffle on it indexes
     * shuffleOrder.
     */
    public int currentIndex = 0;
    public RepeatMode repeatMode = RepeatMode.off;
    public ToggleState shuffleMode = ToggleState.off;
    /**
     * Set by playRadio, persisted under mRadioStation and returned by getRadioStation for radio
     * output.
     */
    public StreamedSong radioStation = null;
    /**
     * Set by playRadioNow and reported for dmr output through getRadioOrPlaceholder; saveState
     * does not write it.
     */
    public StreamedSong pendingRadio = null;
    /**
     * Permutation of songs indices built by reshuffle. It is set to null when shuffle is switched
     * off.
     */
    public ArrayList shuffleOrder = null;
    /**
     * Last song whose metadata was pushed; updateMetadata compares it by reference and
     * getCurrentSong by equals.
     */
    public Song currentSong = null;
    /**
     * Last metadata given to the media session, kept so unchanged metadata is not pushed again.
     */
    public MediaMetadataCompat metadata = null;
    /**
     * Cached session queue items, reused when updateMediaQueue is called without forceRebuild.
     */
    public List queue = null;

    public PlaybackQueue(PlayerService service) {
        this.songs = new ArrayList<>();
        playerService = service;
        // The placeholders must exist before restoreState and the first getCurrentSong call,
        // because resolveCurrentSong may return them.
        externalSong = Song.withTitle(service.getString(R.string.getname_unknown));
        externalSong.artist = playerService.getString(R.string.unknown_artist_name);
        defaultSong = Song.withTitle(playerService.getString(R.string.saudio_playbackservice_empty_playlist));
        speakerSong = Song.withTitle(playerService.getString(R.string.speaker_placeholder));
        // Reads preferences through playerService, which is why the service is assigned first.
        restoreState();

        // getCurrentSong here also resolves the song and pushes its metadata to the media session.
        EventBus.getDefault().postSticky(new SongPosition(getCurrentSong(), computeCurrentPosition()));
        EventBus.getDefault().register(this);
    }

    /**
     * Asks the service to refresh its now-playing display; once release has cleared playerService
     * this does nothing.
     */
    private void refreshService(Song song) {
        if (playerService != null) {
            playerService.refreshNowPlaying(true);
        }
    }

    /**
     * The service is only needed for the first call; later calls return the existing queue
     * whatever is passed. A null service on the first call throws.
     */
    public static PlaybackQueue getInstance(PlayerService service) {
        if (PlaybackQueue.instance == null) {
            if (null != service) {
                PlaybackQueue.instance = new PlaybackQueue(service);
            } else {
                throw new IllegalArgumentException("service reference required");
            }
        }
        return PlaybackQueue.instance;
    }

    public static void notifySongChanged(PlaybackQueue queue, Song item) {
        queue.refreshService(item);
    }

    /**
     * Saves the current queue to the application settings
     */
    public final void saveState() {
        // Each song becomes one entry from toJsonFull; the index stored is the songs index from
        // computeCurrentPosition, not a shuffle position.
        SharedPreferences.Editor ed;
        JSONArray tmpJsonArray = new JSONArray();

        Iterator<Song> i = songs.iterator();
        while (i.hasNext()) {
            JSONArray jsonSong = i.next().toJsonFull();
            tmpJsonArray.put(jsonSong);
        }
        ed = PreferenceManager.getDefaultSharedPreferences(playerService).edit();
        if (tmpJsonArray.length() > 0 || songs.isEmpty()) {
            ed.putString("mPlaylistSongs", tmpJsonArray.toString());
            ed.putString("mPlaylistName", this.playlistName);
            ed.putInt("mCurrentSongIndex", computeCurrentPosition());
        }
        // Only written when a station is set; a null station leaves any previously stored value in
        // place.
        if (radioStation != null) {
            ed.putString("mRadioStation", radioStation.toJsonFull().toString());
        }
        // apply queues the write without blocking the caller.
        ed.apply();
    }

    /**
     * Finds the service's playing song by equals through indexOf. If it is not in the queue,
     * indexOf gives -1, which setPosition keeps as -1 in both shuffle modes.
     */
    public void syncCurrentIndex() {
        Song currentSong = playerService.getCurrentSong();
        if (currentSong != null) {
            setPosition(songs.indexOf(currentSong));
        } else {
            currentIndex = -1;
        }
        EventBus.getDefault().postSticky(new SongPosition(getCurrentSong(), computeCurrentPosition()));
        saveState();
    }

    /**
     * Builds the identity order 0..n-1 and shuffles it; with three songs the order might become
     * [2,0,1], so shuffle position 0 plays songs[2]. currentIndex is not touched here, so callers
     * reset or remap it.
     */
    public final void reshuffle() {
        shuffleOrder = new ArrayList();
        for (int i = 0; i < songs.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Stops the service first, stores the station, then posts the radio output sticky so
     * resolveCurrentSong takes its radio branch before playback is toggled. saveState then
     * persists the station.
     */
    public void playRadio(StreamedSong station, String message) {
        playerService.stopAndDisable();
        radioStation = station;
        EventBus.getDefault().postSticky(AudioOutput.radio);
        if (message != null) {
            playerService.showToast(message, Toast.LENGTH_SHORT);
        } else {
            playerService.showToast(playerService.getString(R.string.saudio_playbackservice_buffering) + " " + station.title, Toast.LENGTH_SHORT);
        }
        playerService.togglePlayback();
        EventBus.getDefault().postSticky(new ItemList(songs));
        saveState();
    }

    /**
     * With refresh the current song is resolved again and an identical object returns early;
     * without refresh the cached song is kept and its metadata is pushed only when it differs from
     * the last one.
     */
    public void updateMetadata(boolean refresh) {
        if (currentSong == null) {
            currentSong = resolveCurrentSong();
        } else if (refresh) {
            Song newCurrentSong = resolveCurrentSong();
            // Compares by reference, so an equal but separate instance counts as a change.
            if (currentSong == newCurrentSong) {
                return;
            }
            currentSong = newCurrentSong;
        }
        MediaMetadataCompat newMetadata = currentSong.buildMetadata(computeCurrentPosition());
        if (refresh || !newMetadata.equals(metadata)) {
            metadata = newMetadata;
            try {
                // Failures of these two kinds from the session call are ignored so the cached
                // queue below is still applied.
                playerService.getMediaSession().setMetadata(metadata);
            } catch (NullPointerException | IllegalStateException ignored) {
            }
            updateMediaQueue(false);
        }
    }

    /**
     * The queue stores a new object made from the argument. The StreamedSongYT test comes first,
     * so an item matching it is copied as StreamedSongYT even if it also matches StreamedSong.
     */
    public void addSong(Song song) {
        Song item;
        if (song instanceof StreamedSongYT) {
            item = new StreamedSongYT(song);
        } else if (song instanceof StreamedSong) {
            item = new StreamedSong(song);
        } else {
            item = new Song(song);
        }
        // Appending with shuffle on leaves shuffleOrder shorter than songs; computeCurrentPosition
        // then reshuffles and resets currentIndex to -1.
        songs.add(item);
        updateMediaQueue(true);
        EventBus.getDefault().postSticky(new ItemList(songs));
        playerService.showToast(PluralFormatter.format(playerService, R.plurals.added_x_songs_to_queue, 1), Toast.LENGTH_SHORT);
        saveState();
    }

    /**
     * Same copying as addSong for each item, but the queue rebuild, post, toast and save run once
     * after the loop; the toast count is songsToAdd.size().
     */
    public void addSongs(List songsToAdd) {
        Iterator<Song> i = songsToAdd.iterator();
        while (i.hasNext()) {
            Song song = i.next();
            Song item;
            if (song instanceof StreamedSongYT) {
                item = new StreamedSongYT(song);
            } else if (song instanceof StreamedSong) {
                item = new StreamedSong(song);
            } else {
                item = new Song(song);
            }
            songs.add(item);
        }
        updateMediaQueue(true);
        EventBus.getDefault().postSticky(new ItemList(songs));
        playerService.showToast(PluralFormatter.format(playerService, R.plurals.added_x_songs_to_queue, songsToAdd.size()), Toast.LENGTH_SHORT);
        saveState();
    }

    /**
     * index is a songs index. With shuffle on its position in shuffleOrder is stored, e.g. order
     * [2,0,1] and index 0 give currentIndex 1; any non-off mode takes that branch, so shuffleOrder
     * must be built. An index missing from the order, or one past the end with shuffle off, falls
     * back to 0.
     */
    public void selectIndex(int index) {
        if (songs.isEmpty()) {
            currentIndex = -1;
        } else {
            switch (shuffleMode) {
                case on:
                default:
                    if (shuffleOrder.contains(index)) {
                        currentIndex = shuffleOrder.indexOf(index);
                    } else { // Index wasn't found; choose 1st song
                        currentIndex = 0;
                    }
                    break;
                case off:
                    // A negative index passes this size check and is stored unchanged.
                    if (songs.size() > index) {
                        currentIndex = index;
                    } else {
                        currentIndex = 0;
                    }
                    break;
            }
        }
        updateMediaQueue(true);
        saveState();
    }

    /**
     * getNextIndex returns a songs index; the size is checked again under the lock in case the
     * list changed meanwhile.
     */
    public Song getNextSong() {
        int nextIndex = getNextIndex();
        if (nextIndex != -1 && !songs.isEmpty()) {
            synchronized (songs) {
                if (songs.size() > nextIndex) {
                    return (Song) songs.get(nextIndex);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The placeholder is a new object on each call, so updateMetadata's reference check sees a new
     * song every time while no station is pending.
     */
    public final Song getRadioOrPlaceholder(boolean allowPlaceholder) {
        if (pendingRadio == null && allowPlaceholder) {
            return new StreamedSong(Song.withTitle(playerService.getString(R.string.saudio_playbackservice_initializing_dmr)));
        } else {
            return pendingRadio;
        }
    }

    /**
     * Writes the queue as PLS text into a subfolder of the public Music directory, only when
     * external storage is mounted; otherwise nothing happens and no toast is shown.
     */
    public synchronized void exportPlaylist(String name)
        // get path
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath();
            File dirFile = new File(dir + File.separator +
                    "SoundSeeder" + File.separator);
            // Slashes and backslashes are replaced so the name cannot reach other folders, and
            // .pls is appended unless already present in any case: "Mix/One" becomes
            // "Mix_One.pls".
            String file = name.replace('/', '_').replace('\\', '_');

            dirFile.mkdirs();

            File fileFile = new File(dirFile,
                    file.toLowerCase().endsWith(".pls") ? file : file + ".pls");
            OutputStream out = null;
            boolean written = false;
            try {
                out = new FileOutputStream(fileFile);
                out.write("[playlist]".getBytes());
                // Every line ends with a carriage return only.
                out.write("\r".getBytes());
                out.write("Version=2".getBytes());
                out.write("\r".getBytes());
                int num = 0;
                for (Song song : (List<Song>) songs) {
                    String songName = song.title;
                    // The title is used only when it contains " - "; otherwise the display name is
                    // written.
                    if (songName == null || !songName.contains(" - ")) {
                        songName = song.getDisplayName();
                    }
                    String songPath = song.path;
                    if (songPath == null || songPath.startsWith("content://")) {
                        continue;
                    }
                    // Local paths are written as the encoded URI path; paths starting with http
                    // are written as the full URI string.
                    if (!song.path.startsWith("http")) {
                        num++;
                        out.write(("File" + num + "=" +
                                song.getUri().getEncodedPath()).getBytes());
                        out.write("\r".getBytes());
                        out.write(("Title" + num + "=" + songName).getBytes());
                        out.write("\r".getBytes());
                    } else {
                        String url = song.getUri().toString();
                        num++;
                        out.write(("File" + num + "=" + url).getBytes());
                        out.write("\r".getBytes());
                        out.write(("Title" + num + "=" + songName).getBytes());
                        out.write("\r".getBytes());
                    }
                }
                out.write(("NumberOfEntries=" + num).getBytes());
                out.write("\r".getBytes());
                // The success toast is shown only when every write succeeded. Write errors are
                // reported with the error message.
                playerService.showToast(playerService.getString(R.string.menu_string_savesuccess), Toast.LENGTH_SHORT);
                written = true;

            } catch (IOException e) {
                // String.valueOf keeps a null message from failing the toast.
                playerService.showToast(String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_SHORT);
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException ignored) {
                }

                // The media scanner is notified only when writing succeeded.
                if (written) {
                    playerService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(fileFile)));
                }
            }
        }
    }

    /**
     * Switches output to music and replaces the queue with this exact object, without the copy
     * addSong makes, and clears the playlist name. A null song keeps the current queue, yet the
     * toast, skip to index 0, rebuild and save still run.
     */
    public void playSong(Song song, String message) {
        EventBus.getDefault().postSticky(AudioOutput.music);

        if (song != null) {
            synchronized (songs) {
                replaceWith(song);
                setPlaylistName(null);
            }
        }
        if (message != null) {
            playerService.showToast(message, Toast.LENGTH_SHORT);
        } else {
            playerService.showToast(PluralFormatter.format(playerService, R.plurals.added_x_songs_to_queue, 1), Toast.LENGTH_SHORT);
        }
        playerService.skipToIndex(0);
        updateMediaQueue(true);
        EventBus.getDefault().postSticky(new ItemList(songs));
        saveState();
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * Copies the item as addSong does. The position is taken before the insert, while shuffleOrder
     * and songs still have the same size.
     */
    public void insertAfterCurrent(Song song) {
        Song item;
        if (song instanceof StreamedSongYT) {
            item = new StreamedSongYT(song);
        } else if (song instanceof StreamedSong) {
            item = new StreamedSong(song);
        } else {
            item = new Song(song);
        }
        int currentSongPosition = computeCurrentPosition();
        if (shuffleMode == ToggleState.on) {
            // With shuffle on the song is appended and its songs index placed right after the
            // current shuffle position: order [2,0,1], currentIndex 0 and new index 3 give
            // [2,3,0,1]. With currentIndex -1 it goes to the front of the order.
            songs.add(item);
            shuffleOrder.add(currentIndex + 1, songs.size() - 1);
        } else {
            if (songs.isEmpty()) {
                songs.add(item);
            } else {
                // With shuffle off the item goes after the current songs index, or to the front
                // when the position is -1; currentIndex stays valid because the insert comes after
                // it.
                songs.add(currentSongPosition + 1, item);
            }
        }

        updateMediaQueue(true);
        EventBus.getDefault().postSticky(new ItemList(songs));

        playerService.showToast(PluralFormatter.format(playerService, R.plurals.added_x_songs_to_queue, 1), Toast.LENGTH_SHORT);
        saveState();
    }

    /**
     * With ignoreRepeat, repeat one advances like off; without it, repeat one leaves the index
     * unchanged. Repeat all wraps: five songs and currentIndex 4 give 5 < 6, so the index becomes
     * 0. Nothing is posted or saved here.
     */
    public void skipTrack(boolean ignoreRepeat) {
        if (ignoreRepeat) {
            switch (repeatMode) {
                case off:
                case one:
                    if (songs.size() > currentIndex + 1) {
                        currentIndex++;
                    }
                    break;
                case all:
                    if (songs.size() < currentIndex + 2) {
                        currentIndex = 0;
                    } else {
                        currentIndex++;
                    }
                    break;
            }
        } else {
            switch (repeatMode) {
                case off:
                    if (songs.size() > currentIndex + 1) {
                        currentIndex++;
                    }
                    break;
                case all:
                    if (songs.size() < currentIndex + 2) {
                        currentIndex = 0;
                    } else {
                        currentIndex++;
                    }
                    break;
            }
        }
    }

    /**
     * For music output a missing position defers to the service's current song, otherwise both the
     * local and the field index reset to 0; an index past the end picks the last song. Other
     * outputs return the pending radio, the connected station's song, the radio station or a
     * placeholder.
     */
    public final Song resolveCurrentSong() {
        if (playerService == null) {
            return defaultSong;
        }
        Song newCurrentSong;
        // Shadows the field; within the music branch it holds a songs index.
        int currentIndex;
        switch (playerService.getAudioOutput()) {
            case music:
                currentIndex = computeCurrentPosition();
                if (currentIndex == -1 || songs.isEmpty()) {
                    // Playlist is empty, let's check if the player service knows something we don't
                    newCurrentSong = playerService.getCurrentSong();
                    if (newCurrentSong != null) {
                        return newCurrentSong;
                    }
                    currentIndex = 0;
                    this.currentIndex = 0;
                }
                synchronized (songs) {
                    if (songs.isEmpty()) {
                        return defaultSong;
                    } else if (songs.size() > currentIndex) {
                        newCurrentSong = (Song) songs.get(currentIndex);
                    } else {
                        newCurrentSong = (Song) songs.get(songs.size() - 1);
                    }
                    return newCurrentSong;
                }
            case dmr:
                newCurrentSong = getRadioOrPlaceholder(true);
                return newCurrentSong;
            case speaker:
                Device2 device = PlaybackService.getInstance(playerService).getConnectedStation();
                if (device == null) {
                    return speakerSong;
                } else if ((newCurrentSong = device.getCurrentSong()) != null) {
                    return newCurrentSong;
                } else {
                    return defaultSong;
                }
            case radio:
                newCurrentSong = getRadioStation(true);
                return newCurrentSong;
            case external:
                return externalSong;
            default:
                return defaultSong;
        }
    }

    /**
     * dataPosition is a songs index. With shuffle on it is converted to its position in
     * shuffleOrder, giving -1 when absent; any other mode stores it directly.
     */
    public void setPosition(int dataPosition) {
        switch (shuffleMode) {
            case on:
                currentIndex = shuffleOrder.indexOf(dataPosition);
                break;
            default:
            case off:
                currentIndex = dataPosition;
                break;
        }
    }

    /**
     * @return The queue for the current playlist
     */
    public List getSongs() {
        // Returns the live list, so edits made through it skip the rebuild, post and save that the
        // add methods perform.
        return songs;
    }

    /**
     * A queue is built only for music output; for any other output null is passed, clearing the
     * session queue. Queue item IDs match songs indices.
     */
    public final void updateMediaQueue(boolean forceRebuild) {
        if (playerService == null) {
            return;
        }
        List queueItems = null;
        if (AudioOutput.music == playerService.getAudioOutput()) {
            if (forceRebuild || queue == null) {
                queueItems = new ArrayList<MediaSessionCompat.QueueItem>();
                Long index = 0L;
                for (Song song : (List<Song>) songs) {
                    MediaDescriptionCompat description = song.buildMetadata(index.intValue()).getDescription();
                    queueItems.add(new MediaSessionCompat.QueueItem(description, index++));
                    // The counter is incremented after each add, so at most 100 items with IDs 0
                    // to 99 are published.
                    if (index > 99) {
                        break;
                    }// limit max playlist size
                }
                queue = queueItems;
            } else {
                queueItems = queue;
            }
        }
        playerService.getMediaSession().setQueue(queueItems);
        playerService.getMediaSession().setQueueTitle("Now Playing");
    }

    /**
     * Reloads radio station, playlist name, songs and saved index from preferences. A malformed
     * song array returns early, leaving the list empty, currentIndex unchanged and no ItemList
     * posted.
     */
    public final void restoreState() {
        songs.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(playerService);

        radioStation = loadRadio();
        playlistName = prefs.getString("mPlaylistName", null);

        String songsString = prefs.getString("mPlaylistSongs", null);
        Integer songsIndex = prefs.getInt("mCurrentSongIndex", 0);
        if (songsString != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(songsString);
            } catch (JSONException ignored) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONArray jsonSongString = jsonArray.getJSONArray(i);
                    // Invalid entries are skipped, which shifts later entries down, so the saved
                    // index may then name a different song.
                    songs.add(Song.fromJsonFull(jsonSongString));

                } catch (JSONException ignored) {
                    // Song not valid, skip it.
                }
            }
            // An index outside the loaded list, or any shuffle mode other than off, leaves no
            // current entry; a saved -1 also ends up as -1.
            if (songs.isEmpty() || songs.size() <= songsIndex || shuffleMode != ToggleState.off) {
                currentIndex = -1;
            } else {
                currentIndex = songsIndex;
            }
        }
        EventBus.getDefault().postSticky(new ItemList(songs));
    }

    public void startRadio(StreamedSong station) {
        playRadio(station, null);
    }

    public final StreamedSong getRadioStation(boolean softFail) {
        if (radioStation == null && softFail) {
            return new StreamedSong(Song.withTitle(playerService.getString(R.string.saudio_playbackservice_initializing_radio)));
        } else {
            return radioStation;
        }
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON array.
     */
    public final StreamedSong loadRadio() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(playerService);
        String radioString = prefs.getString("mRadioStation", null);
        if (radioString != null) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(radioString);
            } catch (JSONException ignored) {
                return null;
            }
            return (StreamedSong) Song.fromJsonFull(jsonArray);
        }
        return null;
    }

    /**
     * Unlike playRadio, this stores pendingRadio for dmr output, posts no AudioOutput and always
     * shows the buffering message; saveState does not persist the pending station.
     */
    public void playRadioNow(StreamedSong station) {
        playerService.stopAndDisable();
        pendingRadio = station;
        playerService.showToast(playerService.getString(R.string.saudio_playbackservice_buffering) + " " + station.title, Toast.LENGTH_SHORT);
        playerService.togglePlayback();
        EventBus.getDefault().postSticky(new ItemList(songs));
        saveState();
    }

    /**
     * Returns a songs index or -1. Repeat one repeats the current position, which may itself be
     * -1. Otherwise the next position wraps only under repeat all: four songs and currentIndex 3
     * give 0, or -1 with repeat off. With shuffle on the position maps through shuffleOrder: order
     * [2,0,1] and currentIndex 0 give 0.
     */
    public final int getNextIndex() {
        if (repeatMode == RepeatMode.one) {
            return computeCurrentPosition();
        }
        if (currentIndex == -1 || songs.isEmpty()) {
            return -1;
        }
        int nextIndex = currentIndex + 1;
        if (nextIndex >= songs.size()) {
            if (repeatMode == RepeatMode.all) {
                nextIndex = 0;
            } else {
                return -1;
            }
        }
        switch (shuffleMode) {
            case on:
                if (shuffleOrder.size() != songs.size()) {
                    reshuffle();
                }
                return (int) shuffleOrder.get(nextIndex);
            default:
            case off:
                return nextIndex;
        }
    }

    /**
     * Saves while playerService is still set, since saveState needs it for preferences.
     * resolveCurrentSong, updateMediaQueue and refreshService check for the cleared service.
     */
    public void release() {
        saveState();
        EventBus.getDefault().unregister(this);
        playerService = null;
        PlaybackQueue.instance = null;
    }

    public StreamedSong getRadio() {
        return getRadioStation(false);
    }

    /**
     * An unchanged song only refreshes metadata lazily; a changed one starts async resolution when
     * needed and forces a refresh, which resolves the song again inside updateMetadata.
     */
    public Song getCurrentSong() {
        Song newCurrentSong = resolveCurrentSong();
        if (currentSong != null && currentSong.equals(newCurrentSong)) {
            updateMetadata(false);
        } else {
            if (!newCurrentSong.isResolved()) {
                newCurrentSong.resolveAsync(playerService, new SongLoadCallback(this));
            }
            updateMetadata(true);
        }
        return currentSong;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void playNow(Song song) {
        playSong(song, null);
    }

    public void onEvent(QueueRefreshEvent item) {
        // A row removed, restored or moved shifts the playing song; its index follows it.
        syncCurrentIndex();
        // Forced because rows changed, so the cached session queue no longer matches.
        updateMediaQueue(true);
    }

    /**
     * Only stores the mode; skipTrack, previous and getNextIndex read it on their next call.
     */
    public void onEvent(RepeatMode rm) {
        this.repeatMode = rm;
        switch (rm) {
            case off:
                break;
            case all:
                break;
            case one:
                break;
        }
    }

    /**
     * For speaker output the song comes from the connected station, so each position event forces
     * a metadata refresh.
     */
    public void onEvent(SongPosition event) {
        if (playerService != null && AudioOutput.speaker == playerService.getAudioOutput()) {
            updateMetadata(true);
        }
    }

    /**
     * shuffleMode is assigned after the switch, so when turning off, computeCurrentPosition still
     * maps through the old order: order [2,0,1] and currentIndex 1 give songs index 0. Turning on
     * resets to -1 so the playing song is found through the service.
     */
    public void onEvent(ToggleState sm) {
        switch (sm) {
            case off:
                if (songs.isEmpty() || songs.size() <= currentIndex) {
                    currentIndex = -1;
                } else {
                    currentIndex = computeCurrentPosition();
                }
                shuffleOrder = null;
                break;
            case on:
                currentIndex = -1;
                reshuffle();
                break;
            default:
                break;
        }
        shuffleMode = sm;
        EventBus.getDefault().postSticky(new SongPosition(getCurrentSong(), computeCurrentPosition()));
    }

    public int getSongCount() {
        synchronized (songs) {
            return songs.size();
        }
    }

    /**
     * Stays at 0 unless repeat is all, which wraps to the last song; an empty queue under repeat
     * all gives -1. Nothing is posted or saved.
     */
    public void previous() {
        switch (repeatMode) {
            case off:
            case one:
                if (currentIndex > 0) {
                    currentIndex--;
                }
                break;
            case all:
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = songs.size() - 1;
                }
                break;
        }
    }

    /**
     * With shuffle on this is a position in shuffleOrder, not a songs index.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns a songs index. With shuffle on, a size mismatch between order and list reshuffles
     * and resets the position, after which the service's playing song is looked up in songs; that
     * lookup gives -1 when absent.
     */
    public int computeCurrentPosition() {
        switch (shuffleMode) {
            case on:
                if (songs.isEmpty()) {
                    return -1;
                }
                if (shuffleOrder.size() != songs.size()) {
                    reshuffle();
                    currentIndex = -1;
                }
                if (currentIndex == -1) {
                    Song song = playerService.getCurrentSong();
                    if (song != null) {
                        return songs.indexOf(song);
                    } else {
                        return -1;
                    }
                } else {
                    return (int) shuffleOrder.get(currentIndex);
                }
            default:
            case off:
                return currentIndex;
        }
    }

    /**
     * Stores the given object itself. With shuffle on, the shorter list makes the next
     * computeCurrentPosition reshuffle.
     */
    public final void replaceWith(Song song) {
        synchronized (songs) {
            songs.clear();
            currentIndex = 0;
            songs.add(song);
        }
    }

    /**
     * Items are added directly, without the copies addSong makes. A null or empty list keeps the
     * queue and skips the jump and toast, but output still switches to music and the queue is
     * rebuilt, posted and saved.
     */
    public void playList(List list) {
        EventBus.getDefault().postSticky(AudioOutput.music);

        if (list != null && list.size() > 0) {
            synchronized (songs) {
                songs.clear();
                setPlaylistName(null);
                songs.addAll(list);
            }
            playerService.skipToIndex(0);
            playerService.showToast(PluralFormatter.format(playerService, R.plurals.added_x_songs_to_queue, list.size()), Toast.LENGTH_SHORT);
        }
        updateMediaQueue(true);
        EventBus.getDefault().postSticky(new ItemList(songs));
        saveState();
    }

}
