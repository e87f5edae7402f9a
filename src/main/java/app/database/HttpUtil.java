/*
 * Downloads a URL's whole response body as a string over HttpURLConnection, wrapping setup and
 * read problems in FetchException while letting FileNotFoundException through unchanged.
 */
package app.database;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpUtil {
    /**
     * Shared by every call; fetch is synchronized, so only one call writes into it at a time.
     */
    public static byte[] buffer = new byte[1024];


    /**
     * Fetch http url
     *
     * @param url           Url to fetch
     * @return Fetched url data as string
     * @throws FetchException thrown on connection errors
     */
    public static synchronized String fetch(String url) throws FetchException, FileNotFoundException {
        URL connectUrl;
        HttpURLConnection connection;
        try {
            // Connect to the server
            connectUrl = new URL(url);
            connection = (HttpURLConnection) connectUrl.openConnection();
        } catch (Exception e) {
            // Failures from building the URL or opening the connection, such as a malformed
            // address, are wrapped here before any data is read.
            throw new FetchException("Problem connecting to the server "
                    + e.getMessage(), e);
        }

        try {
            // A read that stalls for 20000 ms, that is 20 s, fails and is wrapped as
            // FetchException.
            connection.setReadTimeout(20000);
            InputStream is = new BufferedInputStream(
                    connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            do {
                read = is.read(buffer);
                if (read == -1)
                    break;
                out.write(buffer, 0, read);

            } while (true);
            // Bytes are decoded with the platform default charset, then each run of no-break or
            // figure spaces becomes one plain space, e.g. two U+00A0 in a row turn into a single
            // space.
            return new String(out.toByteArray()).replaceAll("[\\u00A0\\u2007\\u202F]+", " ");

        } catch (FileNotFoundException e) {
            // Passed through unwrapped so callers such as StationUpdateTask can handle a missing
            // resource separately.
            throw e;
        } catch (Exception e) {
            throw new FetchException("Problem connecting to the server "
                    + e.getMessage(), e);
        } finally {
            // Runs on every path once the connection was opened, errors included.
            connection.disconnect();
        }

    }

    public static class FetchException extends Exception {
        public FetchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
