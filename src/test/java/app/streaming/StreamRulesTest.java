/*
 * Checks IcyMetadataReader and ThrottleProxy against a server socket bound to a free loopback
 * port. serve starts one thread that answers each incoming connection with the next prepared
 * reply, in order, and records each request's header block so tests can check what was sent
 * upstream. icy builds a reply with one metadata block right after the first 16 audio bytes. fetch
 * plays the client of the proxy and reads until the proxy closes.
 */
package app.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.proxy.ThrottleProxy;

/** IcyMetadataReader and ThrottleProxy against a stand-in stream server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
    /**
     * Port 0 picks a free port. The field initializer can throw, so the constructor below declares
     * Exception.
     */
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    /**
     * The server thread adds to this list while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * This constructor exists only to declare the exception that the server field's initializer
     * may throw.
     */
    public StreamRulesTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /** Answers each connection, in turn, with the next reply. */
    private String serve(final byte[]... replies) {
        // One thread per call, accepting connections one after another. Any exception, including
        // the accept that fails once close() shuts the socket, ends the thread.
        new Thread(() -> {
            for (byte[] reply : replies) {
                try (Socket s = server.accept()) {
                    StringBuilder request = new StringBuilder();
                    InputStream in = s.getInputStream();
                    while (request.indexOf("\r\n\r\n") < 0) request.append((char) in.read());
                    requests.add(request.toString());
                    // try-with-resources closes the socket after the reply, so the client sees the
                    // end of the stream.
                    s.getOutputStream().write(reply);
                    s.getOutputStream().flush();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/live";
    }

    /**
     * Status line, content-type, the given headers and a blank line come first, then 16 zero bytes
     * of audio to match icy-metaint 16. A length byte counting 16-byte blocks follows, then the
     * title padded with zeros: a 20-byte title gives 32 bytes and a length byte of 2, and an empty
     * one gives 0.
     */
    private static byte[] icy(String headers, byte[] title) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("ICY 200 OK\r\ncontent-type: audio/mpeg\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
        out.write(new byte[16]);
        byte[] meta = new byte[(title.length + 15) / 16 * 16];
        System.arraycopy(title, 0, meta, 0, title.length);
        // write(int) writes only the low byte.
        out.write(meta.length / 16);
        out.write(meta);
        return out.toByteArray();
    }

    @Test
    public void streamTitleIsRead() throws Exception {
        // Four replies for four connections, used in order: the first getMetadata call, then after
        // each of three setUrl calls.
        String url = serve(
                icy("icy-metaint: 16\r\n", "StreamTitle='Miles - So What';StreamUrl='';".getBytes("UTF-8")),
                icy("icy-metaint: 16\r\nicy-url: http://radio.ru\r\n", "StreamTitle='Кино';".getBytes("CP1251")),
                icy("icy-name: no metadata\r\n", new byte[0]),
                icy("icy-metaint: 16\r\n", "StreamTitle='Blur - Song 2; Live';".getBytes("UTF-8")));
        IcyMetadataReader reader = new IcyMetadataReader(new URL(url));
        // The first getMetadata opens the connection and splits the block into keys.
        assertEquals("Miles - So What", reader.getMetadata().get("StreamTitle"));
        assertEquals("", reader.getMetadata().get("StreamUrl"));
        // The request goes out as HTTP/1.0 with Icy-MetaData: 1.
        assertTrue(requests.get(0).startsWith("GET /live HTTP/1.0\r\n"));
        assertTrue(requests.get(0).contains("Icy-MetaData: 1\r\n"));
        // not UTF-8: the charset is guessed from the station's domain
        reader.setUrl(new URL(url));
        assertEquals("Кино", reader.getMetadata().get("StreamTitle"));
        // no icy-metaint header
        reader.setUrl(new URL(url));
        // The third reply has no icy-metaint, so load() marks failure and leaves metadata null.
        reader.load();
        assertTrue(reader.failed);
        assertNull(reader.metadata);
        // a title with a semicolon, from a stream URL with a query
        reader.setUrl(new URL(url + "?sid=1"));
        // The semicolon inside the quotes stays part of the title.
        assertEquals("Blur - Song 2; Live", reader.getMetadata().get("StreamTitle"));
        // Index 3 is the fourth connection; the query is kept on the request line.
        assertTrue(requests.get(3).startsWith("GET /live?sid=1 HTTP/1.0\r\n"));
    }

    @Test
    public void proxyThrottlesTheDownload() throws Exception {
        // 8192 zero bytes of body.
        byte[] body = new byte[8192];
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
        reply.write(body);
        String url = serve(reply.toByteArray());
        ThrottleProxy proxy = ThrottleProxy.getInstance();
        try {
            proxy.setUrl(Uri.parse(url));
            // 64 kbit/s = 8 bytes/ms, so 8 KB take about one second
            proxy.setMaxDlRate(64);
            long start = System.currentTimeMillis();
            int total = fetch(proxy).length;
            long elapsed = System.currentTimeMillis() - start;
            // The client receives every byte the server sent, headers included.
            assertEquals(reply.size(), total);
            assertTrue("took " + elapsed + " ms", elapsed >= 800);
            assertTrue(requests.get(0).startsWith("GET /live HTTP/1.0"));
        } finally {
            // Shut down even when an assertion fails, so the proxy's port and thread do not
            // outlast the test.
            proxy.shutdown();
        }
    }

    private static byte[] fetch(ThrottleProxy proxy) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // transferTo reads until the proxy closes the connection.
        try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
            client.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            client.getInputStream().transferTo(got);
        }
        return got.toByteArray();
    }

    @Test
    public void proxyGivesL16AudioAWavHeader() throws Exception {
        byte[] pcm = new byte[100];
        Arrays.fill(pcm, (byte) 7);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("HTTP/1.0 200 OK\r\ncontent-type: audio/L16\r\n\r\n".getBytes("ISO-8859-1"));
        reply.write(pcm);
        String url = serve(reply.toByteArray());
        ThrottleProxy proxy = ThrottleProxy.getInstance();
        try {
            // The URL with the option set to true, then 8000 Hz, one channel and 16 bits for the
            // WAV header.
            proxy.setUrlOptions(Uri.parse(url), true);
            proxy.setAudioParams(8000, 1, 16);
            String got = new String(fetch(proxy), "ISO-8859-1");
            // The proxy's header lines end in a bare "\n", and the content type becomes audio/wav.
            assertTrue(got, got.startsWith("HTTP/1.1 200 OK\n") && got.contains("Content-Type: audio/wav\n"));
            // the WAV header ends with "data" and a length; the audio that came with the headers follows
            assertEquals(got.lastIndexOf("data") + 8 + pcm.length, got.length());
            // ISO-8859-1 maps each byte to exactly one char, so comparing strings compares the
            // bytes.
            assertTrue(got.endsWith(new String(pcm, "ISO-8859-1")));
        } finally {
            proxy.shutdown();
        }
    }
}
