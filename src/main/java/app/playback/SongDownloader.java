/*
 * Downloads streamed songs through the system DownloadManager and turns finished downloads into
 * tagged entries in the shared MediaStore audio collection. enqueueDownloads queues two requests
 * per song, an image saved as identifier + ".jpg" and the media file saved as identifier, and
 * records each download id against the song and the identifier in two static maps. The receiver
 * registered in the constructor looks up each completed id and waits until both files exist. Then
 * it pulls the audio out of video containers, writes artist, album, title and artwork tags, copies
 * the result into MediaStore and deletes the local copy. Completions are handled only after
 * getInstance has built the object and registered the receiver.
 */
package app.playback;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.norrirex.android.soundseeder.player.model.StreamedSongYT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

public class SongDownloader {
    public BroadcastReceiver receiver;
    /**
     * Both maps are keyed by DownloadManager id and are written together while holding the
     * songsById monitor, so a reader that holds the same lock sees matching entries.
     */
    public static HashMap<Long, StreamedSong> songsById = new HashMap<>();
    public static HashMap<Long, String> fileNamesById = new HashMap<>();
    public static SongDownloader instance;

    public SongDownloader(Context context) {

        // Register the BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Runs for each completed download. Ids with no recorded song or file name return early
        // without touching any file.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                DownloadManager downloadManager = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
                // A broadcast without the id extra gives -1, which is then looked up like any
                // other id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                StreamedSong streamedSong;
                String fileName;
                synchronized (SongDownloader.songsById) {
                    // Both lookups share one lock with enqueueDownloads, so the song and the file
                    // name belong to the same recorded id.
                    streamedSong = SongDownloader.getSongs().get(downloadId);
                    fileName = SongDownloader.getFileNames().get(downloadId);
                }


                if(streamedSong == null) {
                    return;
                }
                if(fileName == null) {
                    return;
                }
                // The image and the media file share one identifier. Whichever completion arrives
                // while the other file is still absent does nothing, and the later completion does
                // all the tagging.
                File localMp3 = new File(PlayerServiceProxy.service.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" + fileName);
                File localImage = new File(PlayerServiceProxy.service.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" + fileName + ".jpg");
                if (localMp3.exists() && localMp3.canWrite() && localImage.exists()) {
                    Song playerSong = new Song(PlayerServiceProxy.service.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" + fileName, "");
                    String mimeType = playerSong.mimeType;
                    if (mimeType != null)
                        try {
                            AudioFile audio;
                            // For video containers the audio track is copied into a new .ogg or
                            // .m4a file next to the download, and the original download is then
                            // deleted. The tags are written to the new file.
                            if (mimeType.contains("video")) {
                                String m4aFile = SongDownloader.this.extractAudio(localMp3.getAbsolutePath(), playerSong.mimeType);
                                Log.e("SSDL", m4aFile);
                                File localM4A = new File(m4aFile);
                                audio = new AudioFile(localM4A, null, null);
                                localMp3.delete();
                            } else {
                                audio = AudioFileIO.read(localMp3);
                            }
                            Tag tag;
                            // The extension is set only for names ending in ogg or m4a; any other
                            // name keeps the extension the AudioFile already has.
                            if (audio.getFile().getName().endsWith("ogg")) {
                                audio.setExt("opus");
                            } else if (audio.getFile().getName().endsWith("m4a")) {
                                audio.setExt("m4a");
                            }
                            tag = audio.getTagOrCreateAndSetDefault();
                            // When no tag could be obtained, names ending in ogg get a Vorbis
                            // comment tag and all other names get an MP4 tag.
                            if (tag == null) {
                                if (audio.getFile().getName().endsWith("ogg")) {
                                    tag = VorbisCommentTag.createNewTag();
                                } else {
                                    tag = new Mp4Tag();
                                }
                            }

                            // set artist, album, title
                            tag.setField(FieldKey.ARTIST, streamedSong.artist);
                            tag.setField(FieldKey.ALBUM, streamedSong.album);
                            tag.setField(FieldKey.TITLE, streamedSong.title);
                            // A NoClassDefFoundError while building artwork is swallowed, so the
                            // text tags are still saved. The image file is deleted only after the
                            // artwork has been set.
                            try {
                                if (localImage.exists()) {
                                    tag.setField(ArtworkFactory.createArtworkFromFile(localImage));
                                    localImage.delete();
                                }
                            } catch (NoClassDefFoundError e) {
                                //do nothing
                            }

                            audio.setTag(tag);
                            audio.commit();
                            // The relative path is the Music directory plus the parent folder
                            // name, which is the dated folder that enqueueDownloads puts at the
                            // front of the identifier.
                            insertIntoMediaStore(audio, Environment.DIRECTORY_MUSIC + "/" + audio.getFile().getParentFile().getName(), streamedSong);
                            // The local file is removed only after its bytes have been copied into
                            // MediaStore. Any exception in this block is printed, and the files
                            // are left as they were at that point.
                            audio.getFile().delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);
    }

    public static HashMap<Long, String> getFileNames() {
        return fileNamesById;
    }

    /**
     * Returns null when the extension has no known MIME type.
     */
    public static String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Runs on the caller's thread and blocks for the roughly nine seconds of sleeps inside
     * enqueueDownloads.
     */
    public static void enqueueSongDownload(StreamedSong yt_song) {
        enqueueDownloads(yt_song);
    }


    /** Copies the audio track of the given file into a new .ogg or .m4a file and returns its path. */
    public final String extractAudio(String inputFile, String mimeSource) throws IOException {

      // extractor gets information about the stream
      MediaExtractor extractor = new MediaExtractor();
      // Stays null until it is created, and is set back to null after a normal stop, so the
      // finally block releases only a muxer that was not already released.
      MediaMuxer muxer = null;
      try {
      extractor.setDataSource(inputFile);

      // Read track header
      MediaFormat format = null;
      int trackCount = extractor.getTrackCount();
      // The first track whose MIME type contains "audio" is selected; any later audio tracks are
      // ignored.
      for(int i = 0; i < trackCount; i++) {
        MediaFormat trackFormat = extractor.getTrackFormat(i);
        String mime = trackFormat.getString(MediaFormat.KEY_MIME);
        if(mime != null && mime.contains("audio")) {
          extractor.selectTrack(i);
          format = trackFormat;
          break;
        }
      }

      if(format == null) {
        throw new IOException("no audio track found");
      }

      // the actual extractor code
      int atrack;
      int muxerFormat;
      String outputFile;
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        // Opus tracks go into an Ogg container on Android 10 and later and into WebM before that,
        // with an .ogg name in both cases; every other format goes into an MPEG-4 .m4a file. The
        // track format is passed on unchanged, so samples are copied without re-encoding.
        if (mimeType != null && mimeType.contains("opus")) {
        	outputFile = inputFile + ".ogg";
        	muxerFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG) : (MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM); 
            muxer = new MediaMuxer(outputFile, muxerFormat);
            atrack = muxer.addTrack(format);
        } else {
        	outputFile = inputFile + ".m4a";
        	muxerFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4; 
            muxer = new MediaMuxer(outputFile, muxerFormat);
            atrack = muxer.addTrack(format);
        }
      
      ByteBuffer inputBuffer = ByteBuffer.allocate(32000);
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      
      muxer.start();
      // Each pass reads one sample, stamps its time and flags, writes it to the single muxer track
      // and advances. A negative size from readSampleData marks the end of the stream.
      boolean sawEOS = false;
      while (!sawEOS) {
        // The same offset is used for reading into the buffer and for the write to the muxer, so
        // each sample sits at byte 100 of the 32000-byte buffer.
        bufferInfo.offset = 100;
        bufferInfo.size = extractor.readSampleData(inputBuffer, bufferInfo.offset);
        
        if (bufferInfo.size < 0) {
          sawEOS = true;
          bufferInfo.size = 0;
        } else {
          bufferInfo.presentationTimeUs = extractor.getSampleTime();
          bufferInfo.flags = extractor.getSampleFlags();
          int trackIndex = extractor.getSampleTrackIndex();
          muxer.writeSampleData(atrack, inputBuffer, bufferInfo);
          extractor.advance();
        }
      }

      // The muxer is stopped and released here, then nulled so the finally block does not release
      // it a second time.
      muxer.stop();
      muxer.release();
      muxer = null;
      return outputFile;
      } finally {
        // The extractor is released on both success and failure.
        extractor.release();
        if (muxer != null) {
          muxer.release();
        }
      }
    }

	/**
	 * Asynchronously downloads all the songs.
	 * @param songs the songs to download
	 */
    public void downloadAll(List<Song> songs) {
        // Each song gets its own thread through downloadInBackground; songs that are not
        // StreamedSongYT are skipped there.
        for(Song song : songs) {
        	downloadInBackground(song);
        }
    }

    /**
    * Inserts the audio file into the public MediaStore.
    * @param audio the audio file to copy
    * @param relativePath the relative path within the MediaStore
    * @param song the song providing title, display name and artist
    */
   public final void insertIntoMediaStore(AudioFile audio, String relativePath, Song song) {
       // Add a media item that other apps shouldn't see until the item is
       // fully written to the media store.
       ContentValues values = new ContentValues();
       // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY are MediaStore features from
       // Android 10 (API 29), so this method relies on that level.
       values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath); 
       values.put(MediaStore.MediaColumns.TITLE, song.title);
       values.put(MediaStore.MediaColumns.DISPLAY_NAME, song.getDisplayName());
       values.put(MediaStore.MediaColumns.ARTIST, song.artist);
       values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(audio.getExt()));
       // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000.
       values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
       // The row is inserted as pending, which keeps it hidden from other apps until the copy
       // below finishes and the flag is cleared.
       values.put(MediaStore.MediaColumns.IS_PENDING, 1);
       ContentResolver resolver = PlayerServiceProxy.service.getContentResolver();
       
       final Uri collection =
               MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
       Uri uri = resolver.insert(collection, values);
       
       // Copies the file in 8 KB chunks. On any failure the inserted row is deleted and the error
       // is rethrown as IllegalStateException, which the receiver's catch then prints.
       try (ParcelFileDescriptor parcelFileDescriptor = PlayerServiceProxy.service.getContentResolver().openFileDescriptor(uri, "w");
		FileOutputStream fos = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
		
		FileInputStream fis = new FileInputStream(audio.getFile())) {
		int length;
		byte[] buffer = new byte[8192];
		while ( ( length = fis.read(buffer) ) > 0 ) {
			fos.write(buffer, 0, length);
		}
		
	} catch (Exception e) {
		e.printStackTrace();
		if (uri != null) {
			resolver.delete(uri, null, null);
		}
		throw new IllegalStateException(e);
	}
       
       // Clearing IS_PENDING makes the item visible. A toast with the file name follows.
       values.clear();
       values.put(MediaStore.MediaColumns.IS_PENDING, 0);
       PlayerServiceProxy.service.getContentResolver().update(uri, values, null, null);
       PlayerServiceProxy.showToast(audio.getFile().getName(), 0);
   }

	/**
	 * Asynchronously downloads the song.
	 * @param song the song to download
	 */
    public void downloadInBackground(Song song) {
    	// Only StreamedSongYT songs are queued. A separate thread is used because enqueueDownloads
    	// sleeps for about nine seconds.
    	if(song instanceof StreamedSongYT) {
	    	Thread downloadThread = new Thread() {
	    		public void run() {
	    			try {
	    				enqueueSongDownload((StreamedSongYT)song);
	    			} catch (Exception ex) {
	    				Log.e("SSDL", "Download could not be enqueued", ex);
	    			}
	    		}
	    	};
	    	downloadThread.start();
    	}
    }

    /**
     * Static and synchronized, so concurrent calls queue one at a time, each holding the class
     * lock through both sleeps. Nothing is queued when external storage is not mounted.
     */
    public static synchronized void enqueueDownloads(StreamedSong song) {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	return;
        }
        DownloadManager downloadManager = ((DownloadManager) PlayerServiceProxy.service.getSystemService(Context.DOWNLOAD_SERVICE));

    	/* Setup download */
    	DownloadManager.Request request = null;
    	if(song instanceof StreamedSongYT) {
    		request = new DownloadManager.Request(((StreamedSongYT)song).resolveYoutubeUri(PlayerServiceProxy.service));
    	}
    	// The song's request headers are copied onto the media request only, not onto the image
    	// request.
    	HashMap<String,String> headers = song.getRequestHeaders();
    	Set<String> keySet = headers.keySet();
    	for(String key : keySet) {
    		request.addRequestHeader(key, headers.get(key));
        } 
        // The identifier is year_month_day/ plus the display name, with the month raised by 1
        // because Calendar months start at 0. The characters \ / : * ? " < > | in the name become
        // _. For example, "A/B: C" becomes "A_B_ C".
        String identifier = Calendar.getInstance().get(Calendar.YEAR) + "_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "/";
        identifier += song.getDisplayName().replaceAll("[\\\\/:*?\"<>|]", "_");
        
        request.setTitle(song.getDisplayName());
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        request.allowScanningByMediaScanner();

        // The media file goes under the app's external Music directory at the identifier path. The
        // image goes at identifier + ".jpg", the name the receiver checks for.
        request.setDestinationInExternalFilesDir(PlayerServiceProxy.service, Environment.DIRECTORY_MUSIC, identifier);
        Log.w("SSDL", Environment.DIRECTORY_MUSIC);
        
        DownloadManager.Request artworkRequest = new DownloadManager.Request(Uri.parse(song.getStreamUrl()));
        artworkRequest.setTitle(song.getDisplayName() + ".jpg");
        artworkRequest.setDescription("Downloading");
        artworkRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        artworkRequest.setVisibleInDownloadsUi(false);
        
        artworkRequest.setDestinationInExternalFilesDir(PlayerServiceProxy.service, Environment.DIRECTORY_MUSIC, identifier + ".jpg");
        
        // The image is queued first, and its id is recorded with the same identifier and song, so
        // the receiver can resolve either completion.
        Long downloadId = downloadManager.enqueue(artworkRequest);
        synchronized (songsById) {
            fileNamesById.put(downloadId, identifier);
            songsById.put(downloadId, song);
        }
        
        // Spaces out the two enqueues. An interruption is ignored, and catching it leaves the
        // thread's interrupt flag cleared.
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			
		}

        downloadId = downloadManager.enqueue(request);
        synchronized (songsById) {
            fileNamesById.put(downloadId, identifier);
            songsById.put(downloadId, song);
        }
        // Keeps the class lock for another eight seconds before the next queued song can start; an
        // interruption is swallowed here too.
        try {
			Thread.sleep(8000);
		} catch (InterruptedException e) {
			
		}
	}

    /**
     * The first call builds the downloader and registers its receiver on the given context. Later
     * calls return that same object and ignore their context.
     */
    public static SongDownloader getInstance(Context context) {
        if(instance == null) {
            instance = new SongDownloader(context);
        }
        return instance;
    }

    /**
     * Returns the live map rather than a copy; callers should hold the songsById monitor while
     * reading it, as the receiver does.
     */
    public static HashMap<Long, StreamedSong> getSongs() {
        return songsById;
    }

}
