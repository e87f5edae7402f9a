/*
 * Fetches one metadata block from an ICY audio stream over a raw socket. fetchMetadata sends an
 * HTTP/1.0 GET that asks for interleaved metadata, reads the response headers byte by byte, takes
 * the metadata interval and optional icy-url from them, skips that many audio bytes, reads a
 * length byte, then decodes the metadata block and hands it to parseMetadata to build a key/value
 * map. The failed flag records an early stop, which leaves metadata null. getMetadata fetches
 * lazily, setUrl clears the cached state, and buffers come from BufferPool and are released after
 * each read phase.
 */
package app.streaming;

import app.playback.BufferPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyMetadataReader {

    /**
     * Both header patterns need a CRLF before and after the header line, so they never match the
     * status line; group 2 captures the raw value up to the line end.
     */
    public static Pattern icyMetaIntPattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
    public static Pattern streamUrlPattern = Pattern.compile("\\r\\n(icy-url):\\s*(.*)\\r\\n");
    /**
     * Matches a whole key='value' piece: StreamTitle='Artist - Song' gives key StreamTitle and
     * value Artist - Song.
     */
    public static Pattern streamTitlePattern = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
    public URL url;
    public Map metadata;
    public boolean failed;

    public IcyMetadataReader(URL url) {

        setUrl(url);

        failed = false;
    }

    public static Map parseMetadata(String metadataString) {

        Map metadata = new HashMap<>();
        // Splits after each quote-semicolon and keeps the quote with the pair before it:
        // "StreamTitle='A';StreamUrl='';" yields StreamTitle='A' and StreamUrl=''. Pieces that do
        // not match are skipped, and with duplicate keys the later one wins.
        String[] pairs = metadataString.split("(?<=');");
        Matcher matcher;

        for (int i = 0; i < pairs.length; i++) {

            matcher = streamTitlePattern.matcher(pairs[i]);

            if (matcher.find()) {

                metadata.put(matcher.group(1), matcher.group(2));
            }
        }

        return metadata;
    }

    public final void fetchMetadata() throws IOException {

        Matcher m;
        Socket socket = null;
        InputStream stream = null;

        try {

            // URL.getPort is -1 when the URL names no port, so 80 is used then.
            socket = new Socket(url.getHost(),
                    (url.getPort() > 0) ? url.getPort() : 80);

            String urlPath = url.getFile();
            // getFile includes any query string; an empty path is sent as "/".
            String urlRequest = "GET " + ((urlPath == null || urlPath.length() == 0) ? "/" : urlPath);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(urlRequest.getBytes());
            outputStream.write(
                    (" HTTP/1.0\r\nuser-agent: WinampMPEG/5.09\r\nIcy-MetaData: 1\r\nConnection: close\r\n\r\n")
                    .getBytes());

            stream = new BufferedInputStream(socket.getInputStream(), 512);
            StringBuilder headers = new StringBuilder();

            while (true) {

                // Each byte is appended as one char, so the headers are treated as single-byte
                // text.
                int next = stream.read();

                if (next == -1) {
                    break;
                }

                char c = (char) next;

                headers.append(c);

                // Stops at the first blank line that ends the header block; more than 5 chars are
                // needed before the last four can be checked.
                if (c == '\n' && headers.length() > 5 ) {
                    String tail = headers.substring(headers.length() - 4, headers.length());
                    if (tail.equals("\r\n\r\n")) {
                        break;
                    }
                }

                // A header block reaching 1024 chars without a blank line is treated as failure.
                if (headers.length() == 1024) {
                    failed = true;
                    return;
                }
            }

            String icyMetaHeader = null;

            m = icyMetaIntPattern.matcher(headers.toString());

            if (m.find()) {
                icyMetaHeader = m.group(2);
            }

            int metaDataInterval = 0;

            if (icyMetaHeader != null) {
                try {
                    metaDataInterval = Integer.parseInt(icyMetaHeader.trim());
                } catch (NumberFormatException ex) {
                    metaDataInterval = 0;
                }
            }

            String icyUrl;
            m = streamUrlPattern.matcher(headers.toString());
            if (m.find()) {
                icyUrl = m.group(2);
            } else {
                icyUrl = null;
            }

            // A missing, unparsable or non-positive icy-metaint means no interleaved metadata to
            // find.
            if (metaDataInterval <= 0) {
                failed = true;
                return;
            }

            // Audio bytes are read in chunks of at most 512 and discarded; only the count matters.
            int chunkSize = Math.min(metaDataInterval, 512);
            byte[] readBuffer = BufferPool.obtain(chunkSize);

            int readBytes = 0;

            while (readBytes < metaDataInterval) {
                int count = stream.read(readBuffer, 0, Math.min(chunkSize, metaDataInterval - readBytes));
                if (count == -1) {
                    break;
                }
                readBytes += count;
            }

            int metaDataSize;

            // Skips the rest of the audio block; the byte after it holds the metadata length
            while (true) {

                metaDataSize = stream.read();

                if (metaDataSize == -1 || readBytes >= metaDataInterval) {
                    break;
                }

                readBytes++;
            }

            BufferPool.release(readBuffer);

            if (metaDataSize == -1) {
                failed = true;
                return;
            }

            // The length byte counts 16-byte units: 2 means 32 bytes, and 0 leads to an empty map.
            int metaDataLength = metaDataSize * 16;
            byte[] metaDataBuffer = BufferPool.obtain(metaDataLength);
            readBytes = 0;

            while (readBytes < metaDataLength) {
                int count = stream.read(metaDataBuffer, readBytes, metaDataLength - readBytes);
                if (count == -1) {
                    BufferPool.release(metaDataBuffer);
                    failed = true;
                    return;
                }
                readBytes += count;
            }

            // trim also strips the trailing NUL padding, because it removes every char up to
            // U+0020.
            String metaDataString = new String(metaDataBuffer, 0, metaDataBuffer.length, "UTF-8").trim();

            String charset = null;

            // The first U+FFFD replacement char means the bytes were not valid UTF-8; the block is
            // then re-decoded with a charset guessed from the icy-url domain, e.g. ".ru" selects
            // CP1251, or discarded as empty when no domain matches.
            for (int i = 0; i < metaDataString.length(); i++) {

                if (metaDataString.codePointAt(i) != 65533) {
                    continue;
                }

                if (icyUrl != null) {

                    if (icyUrl.contains(".by") || icyUrl.contains(".ru")) {

                        charset = "CP1251";

                    } else if (icyUrl.contains(".th")) {

                        charset = "ISO-8859-11";

                    } else if (icyUrl.contains(".gr")) {

                        charset = "ISO-8859-7";

                    } else if (icyUrl.contains(".il")) {

                        charset = "ISO-8859-8";
                    }
                }

                if (charset != null) {

                    metaDataString = new String(metaDataBuffer, 0, metaDataBuffer.length, charset).trim();

                } else {

                    metaDataString = "";
                }

                break;
            }

            BufferPool.release(metaDataBuffer);
            metadata = parseMetadata(metaDataString);

        } finally {

            // Runs on every exit, including the early failure returns and exceptions.
            if (socket != null) {
                socket.close();
            }

            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Clearing metadata and failed makes the next getMetadata fetch from the new URL.
     */
    public void setUrl(URL url) {

        metadata = null;

        this.url = url;

        failed = false;
    }

    public void load() throws IOException {

        fetchMetadata();
    }

    /**
     * Fetches only when nothing is cached; after a failed fetch it returns null, and every later
     * call fetches again.
     */
    public Map getMetadata() throws IOException {

        if (null == metadata) {
            load();
        }

        return metadata;
    }
}
