/*
 * Receives an audio stream from the connected station over TCP port 42441, reads it packet by
 * packet and hands each packet to the controller's queue, reconnecting when the stream ends. Once
 * connected, a heartbeat thread probes the station on port 5353 every 3 s, and two failed probes
 * in a row stop the receiver through interrupt, which closes the socket and reports Stop.
 * sendLines writes two text lines back over the same socket from a short-lived thread. The fields
 * playing, interrupted, connected, socket and output are shared by the reader, the heartbeat and
 * any callers, and sendLines does nothing until run has connected and created output.
 */
package app.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Process;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import app.device.Device2;
import app.playback.AudioPacket;
import app.playback.TransportCommand;

public class DataStreamReceiver extends Thread {

    /**
     * Static, so each new receiver replaces the controller that every instance, including running
     * heartbeats, uses afterwards.
     */
    public static PlaybackService controller;
    public DataInputStream input;
    public WifiManager.WifiLock wifiLock;
    /**
     * Becomes true on the first successful connection and false once loss has been reported, so
     * the "connected" toast is not repeated on reconnects.
     */
    public boolean playing = false;
    /**
     * Set by every received packet and every successful probe; the heartbeat clears it after one
     * failed probe, so a second consecutive failure stops the receiver.
     */
    public boolean connected;
    public Socket socket = null;
    public PrintStream output = null;
    /**
     * Separate from the thread's interrupt status; the read loop checks this flag.
     */
    public boolean interrupted = false;
    public Thread heartbeatThread;


    public DataStreamReceiver(PlaybackService controller) {
        super("DataStreamReceiverThrd");
        DataStreamReceiver.controller = controller;
    }

    /**
     * The heartbeat stops the receiver as soon as this turns false; it starts only after playing
     * has been set, so the first check normally passes.
     */
    public boolean isActive() {
        return playing && !interrupted;
    }

    @Override
    public void interrupt() {
        // The flag is set first so the read loop exits, super.interrupt wakes any sleep, and
        // closing the socket unblocks a read in progress.
        interrupted = true;
        super.interrupt();
        try {
            if (socket != null && socket.isConnected()) {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    socket.close();

                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Stop is reported in every case, even when closing failed.
            controller.updatePlayState(TransportCommand.Stop);
            // Any exception while building the loss toast, such as no connected station, still
            // clears playing.
            if (playing)
                try {
                    PlayerServiceProxy.showFormattedToast(R.string.msg_notification_station_lost, controller.getConnectedStation().getName());
                    playing = false;
                } catch (Exception stationNotSetException) {
                    playing = false;
                }

        }
    }

    /**
     * The checks run on the caller's thread so no worker is started without a usable stream; the
     * worker repeats them under the same monitor because socket and output can change meanwhile.
     */
    public synchronized void sendLines(final String line1, final String line2) {
        if (socket == null || !socket.isConnected())
            return;
        if (output == null || output.checkError())
            return;
        Thread worker = new Thread() {
            @Override
            public void run() {
                synchronized (DataStreamReceiver.this) {
                    if (socket != null && socket.isConnected() && output != null && !output.checkError()) {
                        output.println(line1);
                        output.println(line2);
                    }

                }
            }
        };
        worker.start();
    }

    /**
     * Synchronized with the alive check, so reconnects reuse one running heartbeat instead of
     * starting another.
     */
    public final synchronized void startHeartbeat() {
        if (heartbeatThread != null && heartbeatThread.isAlive())
            return;
        heartbeatThread = new Thread(PlayerServiceProxy.getLocalIpAddress() + ":hbeat") {
            @Override
            public void run() {
                // Probes the station every 3 s; two failed probes in a row stop the receiver
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(3_000);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    // For example, once interrupt has cleared playing, the next wake-up stops the
                    // receiver again and ends the heartbeat.
                    if(!isActive()){
                        DataStreamReceiver.this.interrupt();
                        break;
                    }
                    try {
                        // Local copy of the static field, so the null check and the use see the
                        // same controller.
                        PlaybackService ctrl=controller;
                        if(ctrl==null)
                            return;
                        Device2 device = ctrl.getConnectedStation();
                        if (device == null)
                            return;
                        Socket s=new Socket();
                        // Only tests that a TCP connection can be opened within 2000 ms; nothing
                        // is sent.
                        s.connect(new InetSocketAddress(device.getIpAddress(), 5353), 2000);
                        s.close();
                    } catch (IOException e) {
                        // Trace: a probe fails while connected is true, so it is cleared and
                        // probing continues; if the next probe also fails, the receiver is
                        // stopped.
                        if (!connected) {
                            DataStreamReceiver.this.interrupt();
                            break;
                        }
                        connected = false;
                        continue;
                    }
                    connected = true;
                }
            }
        };
        heartbeatThread.start();

    }


    @Override
    public void run() {
        // Android's urgent audio priority plus Java's maximum priority of 10, so packet reading
        // keeps up with playback.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        Thread.currentThread().setPriority(10);
        AudioPacket packet;
        Device2 connectedStation = controller.getConnectedStation();
        Context context = controller.getContext();
        // Without a station or context, run returns without connecting and without the cleanup in
        // finally.
        if (connectedStation != null && context != null) {
            WifiManager wiFiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                // A lock left from an earlier run is released before the high-performance lock is
                // taken.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
                if (PlayerServiceProxy.getLocalIpAddress() != null) {
                    wifiLock = wiFiMan.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock.soundSeederPlayer");
                    wifiLock.acquire();

                }

                // Keeps the connect loop going only along the end-of-stream path; every other exit
                // from the read loop clears it.
                boolean conditionGlow = true;

                connectLoop:
                while (conditionGlow) {

                    int bufferSize = controller.getBufferSize();
                    // A buffer size of -1 aborts; the finally block still releases resources.
                    if (bufferSize == -1)
                        return;

                    socket = new Socket();
                    socket.setReceiveBufferSize(bufferSize);
                    socket.setSendBufferSize(24576);

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        return;
                    }

                    // Up to 27 connection attempts; a fresh socket is created after every failure
                    for (int cnt = 0; cnt <= 26; ++cnt) {
                        try {

                            socket.connect(new InetSocketAddress(connectedStation.getIpAddress(), 42441), 200);
                        } catch (IOException connectError) {
                            // Worst case: 27 attempts of up to 200 ms each plus 26 pauses of 200
                            // ms, about 10.6 s; after the last failure the controller disconnects
                            // and the error reaches the outer catch.
                            if (cnt == 26) {
                                controller.disconnect(true);
                                throw connectError;
                            }

                            // A failed connect closes the socket, so every retry needs a new one.
                            socket = new Socket();
                            socket.setSendBufferSize(24576);
                            socket.setReceiveBufferSize(bufferSize);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                return;
                            }
                            continue;
                        }
                        break;
                    }

                    // A 15 s read timeout, so 15 s without data ends reading through
                    // SocketTimeoutException.
                    socket.setSoTimeout(15 * 1000);
                    input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    // Auto-flush with UTF-8, so each println from sendLines is sent at once.
                    output = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                    if (!playing) {
                        PlayerServiceProxy.showFormattedToast(R.string.msg_notification_station_connected, connectedStation.getName());
                        controller.updatePlayState(TransportCommand.Play);
                        playing = true;
                    }
                    // Called after every connection; it returns early if the heartbeat is still
                    // alive.
                    startHeartbeat();
                    while (!interrupted) {
                        try {
                            packet = AudioPacket.readFrom(input);
                            connected = true;
                            // Each packet also resets the heartbeat's miss count through
                            // connected.
                            controller.enqueue(packet);
                        } catch (EOFException endOfStream) {
                            // Stream ended: reconnect unless the controller is connecting
                            conditionGlow = !controller.isConnecting();
                            try {
                                // Closing the socket also closes the streams taken from it.
                                socket.close();
                            } catch (IOException ignored) {
                            }
                            // Re-evaluates the loop condition: if the controller is connecting,
                            // the loop ends and cleanup runs.
                            continue connectLoop;
                        } catch (SocketTimeoutException | IllegalStateException readError) {
                            // Timeouts, state errors and interruptions end reading with no
                            // reconnect.
                            break;
                        } catch (InterruptedException interruptedError) {
                            break;
                        } catch (IOException readError) {
                            try {
                                // Other read errors end reading after a 100 ms pause.
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                break;
                            }
                            break;
                        }
                    }

                    // Reached only after a break from the read loop, so every path except
                    // end-of-stream ends here.
                    conditionGlow = false;

                }
            } catch (IOException e) {
                // Connection and setup errors end the thread quietly; cleanup happens in finally.
                return;
            } finally {
                try {
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                    if (PlayerServiceProxy.getLocalIpAddress() != null) {
                        // The high-performance lock is swapped for a plain full lock, which stays
                        // held after this thread ends.
                        wifiLock = wiFiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock.soundSeederPlayer");
                        wifiLock.acquire();

                    }

                    if (socket != null)
                        socket.close();
                    connected = false;

                } catch (IOException ignored) {
                }
                // Playback is stopped only if this receiver is still the controller's control
                // thread, or none is set, so a replaced receiver cannot stop its successor's
                // playback.
                if (controller.controlThread == null || controller.controlThread == this) {
                    controller.updatePlayState(TransportCommand.Stop);
                    if (playing) {
                        PlayerServiceProxy.showFormattedToast(com.norrirex.android.soundseeder.player.R.string.msg_notification_station_lost, connectedStation.getName());
                        playing = false;
                    }
                    controller.stopPlayback();
                    // Ends the heartbeat's sleep so it stops probing.
                    if (heartbeatThread != null)
                        heartbeatThread.interrupt();

                }

            }

        }

    }

}
