package app.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one connection to the speaker's control port (42440) and goes back to the pool.
 * TODO(speaker issue): answer the player's control commands; until then the connection is closed.
 */
public class ConnectionHandler implements Runnable {
    public Socket socket;
    public PlaybackService controller;

    public void attach(Socket socket, PlaybackService controller) {
        this.socket = socket;
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        controller.releaseHandler(this);
    }
}
