package app.stations;

import com.norrirex.android.soundseeder.AppRunner;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The radio-stream stand-in on 127.0.0.1: /stream is one second of a 16-bit mono WAV tone, with a
 * StreamTitle ICY block every METAINT bytes when the client asks for metadata (Icy-MetaData: 1);
 * /station.pls is a playlist that points at /stream. The two shadows are the device's part: its
 * extractor and metadata retriever read WAV over HTTP.
 */
public class RadioServer implements Closeable {
    public static final String TITLE = "Loopback FM - Test Tone";
    public static final int METAINT = 4096;
    public static final int RATE = 8000;

    public final byte[] pcm = AppRunner.tone(RATE, 1000);
    public final ServerSocket socket;

    public RadioServer() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "RadioServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public byte[] wav() {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String path = in.readLine().split(" ")[1];
        boolean icy = false;
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            icy |= line.replace(" ", "").equalsIgnoreCase("icy-metadata:1");
        }
        OutputStream out = client.getOutputStream();
        if (path.equals("/station.pls")) {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-scpls\r\n\r\n[playlist]\nNumberOfEntries=1\nFile1="
                    + url("/stream") + "\nTitle1=Loopback FM\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes());
            byte[] wav = wav();
            if (icy) {
                byte[] meta = ("StreamTitle='" + TITLE + "';").getBytes(StandardCharsets.UTF_8);
                out.write(wav, 0, METAINT);
                out.write((meta.length + 15) / 16);
                out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                out.write(wav, METAINT, wav.length - METAINT);
            } else {
                out.write(wav);
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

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

    /** The device's metadata retriever: a WAV over http gives its bitrate, type and length; anything else fails. */
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            byte[] pcm = fetchPcm(uri, headers);
            if (pcm == null) {
                throw new IllegalArgumentException("no audio at " + uri);
            }
            addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(RATE * 16));
            addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/wav");
            addMetadata(uri, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(pcm.length * 1000L / (RATE * 2)));
            super.setDataSource(uri, headers);
        }
    }
}
