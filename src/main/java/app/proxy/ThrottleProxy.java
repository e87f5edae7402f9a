/*
 * Relays HTTP traffic between local clients and one configured target URL, slowing the reply
 * stream to a set rate. A listener thread accepts connections on a port chosen by the OS and hands
 * each one to a ProxyThread. That thread opens a socket to the target (TLS for https), starts a
 * helper thread that copies client bytes to the target, and itself copies reply chunks back,
 * sleeping after each chunk to keep the rate. Every connection reads its settings from the shared
 * instance's public fields, so the URL must be set before a client connects. With audio conversion
 * on, a first reply chunk naming audio/l16 has its headers replaced by HTTP and WAV headers.
 */
package app.proxy;

import android.net.Uri;
import android.util.Log;

import app.playback.BufferPool;
import app.streaming.WavWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

/**
 * A very simple implementation of an HTTP proxy which can throttle download speed.
 * setMaxDlRate(int) sets the maximum download speed in kilobit per second.
 */
public class ThrottleProxy extends Thread {

    /**
     * Created and started lazily by getInstance; shutdown clears it, so the next getInstance
     * builds a new server on a new port.
     */
    public static ThrottleProxy instance = null;

    /**
     * Bound to port 0, so the OS picks a free port; getPort reports which one.
     */
    public ServerSocket serverSocket;
    /**
     * Holds only the most recently accepted connection, and shutdown interrupts just this one.
     */
    public ProxyThread lastClient;
    public boolean listening = true;
    /**
     * msPerByte is not derived from this default: until setMaxDlRate runs it stays 0, and throttle
     * then never sleeps.
     */
    public int maxDlRate = 2048;
    public Uri proxyUrl;
    public boolean convertAudio;
    /**
     * Conversion needs channels, bitDepth and sampleRate all above zero; at 0 a matching reply is
     * passed through unchanged.
     */
    public int channels = 0;
    public int bitDepth = 0;
    public int sampleRate = 0;
    // milliseconds per byte at the maximum download rate
    public double msPerByte;
    /**
     * Overwritten by every throttle call with that chunk's delay; it is negative when the chunk
     * took longer than its time budget.
     */
    public double sleepDebt;

    public ThrottleProxy() throws IOException {
        super("ThrottleProxyServer");
        // The socket is bound here rather than in run, so getPort works before the thread starts.
        serverSocket = new ServerSocket(0);
    }

    /**
     * Synchronized so concurrent callers share one instance and its thread is started only once.
     */
    public static synchronized ThrottleProxy getInstance() throws IOException {
        if (instance == null) {
            instance = new ThrottleProxy();
            instance.start();
        }
        return instance;
    }

    public final void throttle(int bytesRead, long elapsed) throws InterruptedException {
        // Time budget minus time spent. At 2048 kbit/s msPerByte is about 0.0038, so a 2048-byte
        // chunk gets 7.8125 ms; if it took 3 ms, the delay is 4.8125 and longValue truncates it to
        // a 4 ms sleep.
        double delay = bytesRead * msPerByte - elapsed;

        sleepDebt = delay;
        if (delay > 0) {
            Thread.sleep(Double.valueOf(delay).longValue());
        }
    }

    public void setAudioParams(int sampleRate, int channels, int bitDepth) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitDepth = bitDepth;
    }

    public void setUrl(final Uri url) {
        // A plain URL turns audio conversion off.
        setUrlOptions(url, false);
    }

    public void shutdown() {
        interrupt();
        try {
            // Closing the socket makes the blocked accept in run throw, which ends the accept
            // loop.
            serverSocket.close();
        } catch (IOException ignored) {
        }

        if (lastClient != null) {
            // ProxyThread.interrupt also closes its sockets, which stops its blocked reads.
            lastClient.interrupt();
        }
        instance = null;
        listening = false;
    }

    public int getPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        return -1;
    }

    @Override
    public void run() {
        // Set again here, so a listener started after shutdown still loops.
        listening = true;
        try {
            // accept blocks until a client connects; any IOException, including the one from
            // shutdown closing the socket, leaves the loop.
            while (listening) {

                /*
                 * wait for Connection. Once we got one, we send it to another thread and
                 * keep waiting for connections.
                 */
                lastClient = new ProxyThread(serverSocket.accept());
                lastClient.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            listening = false;
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void setMaxDlRate(int maxDlRate) {
        this.maxDlRate = maxDlRate;
        if (maxDlRate > 0) {
            // maxDlRate / 8 is integer division, so 2048 gives 256, then 262144 bytes per second,
            // 262.144 bytes per ms, and msPerByte is its reciprocal. A rate of zero or less turns
            // throttling off here and in ProxyThread.run.
            this.msPerByte = 1.0 / (((maxDlRate / 8) * 1024.0) / 1000.0);
        } else {
            this.msPerByte = 0;
        }
    }

    @Override
    public String toString() {
        String s = "Port: " + getPort();
        s += " ProxyUrl: " + (proxyUrl == null ? "null" : proxyUrl.toString());
        s += " MaxDlRate: " + maxDlRate;
        s += " Listening: " + listening;
        return s;
    }

    /**
     * These static accessors read the outer instance's fields on each call; ProxyThread passes
     * ThrottleProxy.this.
     */
    public static boolean isConvertAudio(ThrottleProxy throttleProxy) {
        return throttleProxy.convertAudio;
    }

    public static int getSampleRate(ThrottleProxy throttleProxy) {
        return throttleProxy.sampleRate;
    }

    public static int getMaxDlRate(ThrottleProxy throttleProxy) {
        return throttleProxy.maxDlRate;
    }

    public static int getChannels(ThrottleProxy throttleProxy) {
        return throttleProxy.channels;
    }

    public static int getBitDepth(ThrottleProxy throttleProxy) {
        return throttleProxy.bitDepth;
    }

    public static void applyThrottle(ThrottleProxy throttleProxy, int read, long elapsed) throws InterruptedException {
        throttleProxy.throttle(read, elapsed);
    }

    public static Uri getProxyUrl(ThrottleProxy throttleProxy) {
        return throttleProxy.proxyUrl;
    }

    /**
     * The URL and the conversion flag are read only when a connection starts or while its reply is
     * copied, so changes affect later reads.
     */
    public void setUrlOptions(Uri proxyUrl, boolean convertAudio) {
        this.proxyUrl = proxyUrl;
        this.convertAudio = convertAudio;
    }

    /**
     * This class is used to process an incoming connection to the proxy.
     */
    public class ProxyThread extends Thread {

        public Socket clientSocket;
        public Socket targetSocket = null;
        public Thread uploadThread = null;

        public ProxyThread(final Socket s) {
            // Named after the client's remote port, so a connection's thread is easy to find in
            // logs and thread dumps.
            super("ProxyThread:" + s.getPort());
            this.clientSocket = s;
        }

        @Override
        public void interrupt() {
            // Blocking socket reads ignore thread interruption, so the sockets are closed to make
            // them throw and unwind.
            super.interrupt();
            try {
                if (this.clientSocket != null) {
                    this.clientSocket.close();
                }
                if (targetSocket != null) {
                    targetSocket.close();
                }
                if (uploadThread != null) {
                    uploadThread.interrupt();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {

            // Both buffers come from BufferPool. The reply buffer stays with this thread, while
            // the request buffer passes to the upload thread once that thread exists.
            final byte[] request = BufferPool.obtain(2048);
            final byte[] reply = BufferPool.obtain(2048);
            try {

                final InputStream input = this.clientSocket.getInputStream();
                final OutputStream output = this.clientSocket.getOutputStream();
                // Every connection goes to this one URL; the client's request bytes are forwarded
                // unchanged.
                String proxyUrl = getProxyUrl(ThrottleProxy.this).toString();
                // validate url
                URL url = new URL(proxyUrl);
                try {
                    int port = url.getPort();
                    String host = url.getHost();
                    // No explicit port in the URL gives -1, which falls back to 443 for https and
                    // 80 otherwise.
                    if (port <= 0) {
                        if ("https".equalsIgnoreCase(url.getProtocol())) {
                            port = 443;
                        } else {
                            port = 80;
                        }
                    }
                    // An https target gets a TLS socket; the proxy still copies plain bytes.
                    targetSocket = "https".equalsIgnoreCase(url.getProtocol()) ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
                } catch (IOException e) {
                    /*
                     * write a error response to the client in case the server cannot
                     * connect to the host
                     */
                    PrintWriter out = new PrintWriter(output);
                    // Plain text, not an HTTP response; url.getPort() prints -1 when the URL has
                    // no port.
                    out.print("Proxy server cannot connect to " + url.getHost() + ":"
                            + url.getPort() + ":\n" + e + "\n");
                    out.flush();
                    this.clientSocket.close();
                    // Returning still runs the outer finally, which releases both buffers because
                    // uploadThread is still null.
                    return;
                }

                // send HTTP request

                final InputStream server = new BufferedInputStream(targetSocket.getInputStream());
                final OutputStream serverOutput = targetSocket.getOutputStream();
                // Copies client to target until the client closes its side. Its interrupt closes
                // the client input, so a blocked read ends.
                uploadThread = new Thread("ProxyReadClientRequest") {
                    @Override
                    public void interrupt() {
                        super.interrupt();
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException ignored) {
                        }
                    }

                    @Override
                    public void run() {
                        try {
                            int read;
                            while ((read = input.read(request)) != -1) {
                                serverOutput.write(request, 0, read);
                                serverOutput.flush();
                            }
                        } catch (IOException e) {
                            Log.e("ProxyThread", "connection lost", e);
                        }
                        try {
                            serverOutput.close();
                        } catch (IOException e) {
                            Log.e("ProxyThread", "close failed", e);
                        }
                        // Only this thread reads into the request buffer, so it hands it back.
                        BufferPool.release(request);
                    }
                };
                uploadThread.start();

                int read;
                // Marks the start of the chunk's read and write; the throttle delay is measured
                // against this.
                long start = System.currentTimeMillis();
                boolean respHeadersSent = false;

                try {
                    while ((read = server.read(reply)) != -1) {
                        // Only the first non-empty chunk is checked, because respHeadersSent is
                        // set after any chunk is written.
                        if (isConvertAudio(ThrottleProxy.this) && !respHeadersSent && read > 0) {
                            ByteBuffer converted = ByteBuffer.allocate(read);
                            converted.put(reply, 0, read);
                            byte[] temp = converted.array();
                            // The chunk is decoded only to search its header text; the bytes sent
                            // still come from reply.
                            String s = new String(temp, 0, converted.position(), "UTF-8");
                            ((Buffer) converted).clear();
                            // assume the first chunk of the response will contain the headers
                            if (s.toLowerCase().contains("audio/l16") && isConvertAudio(ThrottleProxy.this) && getChannels(ThrottleProxy.this) > 0 && getSampleRate(ThrottleProxy.this) > 0 && getBitDepth(ThrottleProxy.this) > 0) {
                                // need to convert this now; the chunk's headers are replaced and it is not throttled
                                WavWriter.writeHttpHeaders(output);
                                output.flush();
                                WavWriter.writeWavHeader(output, getSampleRate(ThrottleProxy.this), getChannels(ThrottleProxy.this), getBitDepth(ThrottleProxy.this));
                                // The audio after the reply's headers follows the WAV header.
                                int body = s.indexOf("\r\n\r\n") + 4;
                                // indexOf gives -1 when no blank line is found, making body 3, so
                                // nothing is written. With the separator at 120, body is 124, and
                                // a 124-byte chunk carries no audio.
                                if (body >= 4 && body < read) {
                                    output.write(reply, body, read - body);
                                }
                                output.flush();
                                respHeadersSent = true;
                                // Skips the raw write and the throttle for this converted chunk.
                                continue;
                            }
                        }
                        output.write(reply, 0, read);
                        output.flush();
                        long stop = System.currentTimeMillis();
                        // throttle the stream
                        if (read > 0 && getMaxDlRate(ThrottleProxy.this) > 0) {
                            // elapsed covers this chunk's read and write; throttle sleeps for
                            // whatever remains of its budget.
                            applyThrottle(ThrottleProxy.this, read, stop - start);
                        }
                        // Taken after the sleep, so the sleep is not counted against the next
                        // chunk.
                        start = System.currentTimeMillis();
                        respHeadersSent = true;
                    }
                } catch (IOException | InterruptedException e) {
                    // Interruption from shutdown and lost sockets both end the copy here without
                    // rethrowing.
                    Log.w("ProxyThread", "connection lost", e);
                } finally {
                    output.close();
                }

            } catch (IOException e) {
                Log.e("ProxyThread", "connection lost", e);
            } finally {
                // Buffers go back to the pool on every exit path, including the early return after
                // a failed connect; a started upload thread releases the request buffer itself.
                BufferPool.release(reply);
                // A started upload thread releases the request buffer itself, so it is released
                // here only when no upload thread was created.
                if (uploadThread == null) {
                    BufferPool.release(request);
                }
                try {
                    if (this.clientSocket != null) {
                        this.clientSocket.close();
                    }
                    if (targetSocket != null) {
                        targetSocket.close();
                    }
                    if (uploadThread != null) {
                        uploadThread.interrupt();
                    }
                } catch (IOException e) {
                    Log.e("ProxyThread", "close failed", e);
                }
            }
        }
    }
}
