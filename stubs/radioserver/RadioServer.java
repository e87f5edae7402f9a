// Stand-in for an internet radio station, for runs and tests on this machine: an HTTP server on
// 127.0.0.1 whose /stream is one second of a 16-bit mono WAV tone, with a StreamTitle ICY block every
// METAINT bytes when the client asks for metadata (Icy-MetaData: 1), and whose /station.pls is a
// playlist that points at /stream.
package radioserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RadioServer implements Closeable {
    public static final String TITLE = "Loopback FM - Test Tone";
    public static final int METAINT = 4096;
    public static final int RATE = 8000;

    public final byte[] pcm = new byte[RATE * 2];
    public final ServerSocket socket;

    public RadioServer() throws IOException {
        for (int i = 0; i < RATE; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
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

    /**
     * Clients are served one at a time on this thread, and each connection closes after a single
     * reply, so the stream ends after one second of tone. A station streams without end to many
     * listeners at once.
     */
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
            // One metadata block follows the first METAINT bytes, and the rest of the file comes
            // unbroken. A station repeats a block every METAINT bytes.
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
}
