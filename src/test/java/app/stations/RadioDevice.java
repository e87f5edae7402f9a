package app.stations;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import static radioserver.RadioServer.RATE;

/**
 * The device's part for the radio stand-in (stubs/radioserver): its extractor and metadata retriever
 * read WAV over HTTP.
 */
public class RadioDevice {
    /** Reads a WAV from the URL: its 16-bit PCM after the 44-byte header, or null when there is no WAV. */
    static byte[] fetchPcm(String url, Map<String, String> headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                headers.forEach(c::setRequestProperty);
            }
            try (InputStream in = c.getInputStream()) {
                byte[] all = in.readAllBytes();
                return all.length > 44 && new String(all, 0, 4).equals("RIFF") ? Arrays.copyOfRange(all, 44, all.length) : null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The device's extractor: an http source is read as a 16-bit mono WAV of RATE Hz. */
    @Implements(android.media.MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
            byte[] pcm = fetchPcm(uri.toString(), headers);
            if (pcm != null) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, 1);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), format, pcm);
            }
            super.setDataSource(context, uri, headers);
        }
    }

    /** The device's metadata retriever: a WAV over http gives its type and length (no bitrate, as many streams); anything else fails. */
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            byte[] pcm = fetchPcm(uri, headers);
            if (pcm == null) {
                throw new IllegalArgumentException("no audio at " + uri);
            }
            addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/wav");
            addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(pcm.length * 1000L / (RATE * 2)));
            super.setDataSource(uri, headers);
        }
    }
}
