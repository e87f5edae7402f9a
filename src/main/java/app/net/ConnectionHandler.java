/*
 * Runs one accepted control connection on the speaker side: a loop reads command lines, acts on
 * each through the shared PlaybackService and writes any reply on the same socket. Handler objects
 * are reused, so attach must come before run; it clears the player id, so a reused handler starts
 * with no player named. The loop ends when the peer closes the stream, when the controller has no
 * PlayerService, or on any exception. The finally block then closes the socket and hands the
 * handler back through releaseHandler.
 */
package app.net;

import android.widget.Toast;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.model.Song;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.json.JSONArray;

import app.device.Device2;
import app.playback.ChannelMode;
import app.playback.PlayerKind;
import de.greenrobot.event.EventBus;
import player.state.SongPosition;

/**
 * Serves one player connection to the speaker's control port (42440) and goes back to the pool.
 * The player writes "$...$" command lines, some followed by one value line, on a socket it may keep
 * for several commands; queries get a one-line reply. "$setPlayer$" and "$idP$" name the player
 * that the following commands are about; without one they are about the connected station.
 */
public class ConnectionHandler implements Runnable {
    public Socket socket;
    public PlaybackService controller;
    public String playerId;

    public void attach(Socket socket, PlaybackService controller) {
        this.socket = socket;
        this.controller = controller;
        this.playerId = null;
    }

    /**
     * Looked up again for each command, so a station that another handler updated is seen. It is
     * null when the named player is unknown, or when no player is named and none is connected.
     */
    public final Device2 station() {
        return playerId != null ? controller.getStation(playerId) : controller.getConnectedStation();
    }

    /**
     * A null station never matches; the comparison is by Device2 id.
     */
    public final boolean isConnectedStation(Device2 station) {
        return station != null && station.equals(controller.getConnectedStation());
    }

    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            String line;
            // Checked before each command, so the handler stops once the controller has lost the
            // PlayerService that the loop body reads.
            while ((line = in.readLine()) != null && controller.service != null) {
                PlayerService service = controller.service;
                Device2 station = station();
                // Unknown lines are ignored. A command that takes a value line reads that line
                // inside its own case.
                switch (line.trim()) {
                    case "$setPlayer$": {
                        // [uuid, device name, app version, output is not speaker]; the address is
                        // the socket's. A known station is updated in place.
                        JSONArray json = new JSONArray(in.readLine());
                        playerId = json.getString(0);
                        String ip = socket.getInetAddress().getHostAddress();
                        // Looked up again by the new id, so the record updated is the one known
                        // for this player, not the station of the previous command.
                        station = station();
                        if (station == null) {
                            station = new Device2(playerId, json.getString(1), ip, json.getInt(2), json.getBoolean(3));
                        } else {
                            station.name = json.getString(1);
                            station.ipAddress = ip;
                            station.version = json.getInt(2);
                            station.online = json.getBoolean(3);
                        }
                        // A new record and an updated record both go through updateStation.
                        controller.updateStation(station);
                        break;
                    }
                    case "$idP$":
                        playerId = in.readLine();
                        break;
                    case "$idS$":
                        // The reply is this device's uuid and version code joined by an
                        // underscore, e.g. "S1234567_150".
                        out.println(service.getUuid() + "_" + PlayerService.appVersionCode);
                        break;
                    case "$getVersion$":
                        out.println(PlayerService.appVersionCode);
                        break;
                    case "$getType$":
                        // Sent as the enum's ordinal, so players read the position of
                        // PlayerSpeakerMode in PlayerKind.
                        out.println(PlayerKind.PlayerSpeakerMode.ordinal());
                        break;
                    case "$getName$":
                        out.println(service.getDeviceName());
                        break;
                    case "$getStSp$":
                        out.println(true);
                        break;
                    case "$dn$":
                        // older players: our name, then theirs
                        out.println(service.getDeviceName());
                        in.readLine();
                        break;
                    case "$setOffM$": {
                        int offset = (int) Long.parseLong(in.readLine().trim());
                        // The connected station's offset goes through the controller. Another
                        // known station only stores it, and an unknown player's offset is dropped.
                        if (isConnectedStation(station)) {
                            controller.setOffset(offset);
                        } else if (station != null) {
                            station.setOffset(offset);
                        }
                        break;
                    }
                    case "$getv$":
                        out.println(controller.getVolumeLevel());
                        break;
                    case "$setv$":
                        controller.setVolumeLevel(Integer.parseInt(in.readLine().trim()));
                        break;
                    case "$incv$":
                        controller.volumeUp();
                        break;
                    case "$decv$":
                        controller.volumeDown();
                        break;
                    case "$getch$":
                        // Sent as an ordinal. $setch$ turns that number back into a ChannelMode,
                        // so both sides rely on the same enum order.
                        out.println(controller.getSpeakerMode().ordinal());
                        break;
                    case "$setch$":
                        // A number outside the enum's range throws, and the catch below ends the
                        // connection.
                        controller.setSpeakerMode(ChannelMode.values()[Integer.parseInt(in.readLine().trim())], false);
                        break;
                    case "$off$":
                        // the player measures its clock against ours, in nanoseconds
                        out.println(System.nanoTime());
                        break;
                    case "$con$":
                        controller.selectStation(station, true, true);
                        break;
                    case "$wu$":
                        controller.selectStation(station, false, !controller.isPlaying());
                        break;
                    case "$recon$":
                        // These three commands act only for the connected station, so a player
                        // that is not the one being played cannot restart, disconnect or pause it.
                        if (isConnectedStation(station)) {
                            controller.restartPlayer();
                        }
                        break;
                    case "$disc$":
                        if (isConnectedStation(station)) {
                            controller.disconnect(false);
                        }
                        break;
                    case "$diqu$":
                        if (isConnectedStation(station)) {
                            controller.pausePlayer();
                        }
                        break;
                    case "$hmld$":
                        controller.requestBeep();
                        break;
                    case "$setSong$": {
                        // The song is stored on any known station, but only the connected
                        // station's song is posted, as a sticky event at position 0.
                        Song song = Song.fromJsonBasic(new JSONArray(in.readLine()));
                        if (station != null) {
                            station.currentSong = song;
                            if (isConnectedStation(station)) {
                                EventBus.getDefault().postSticky(new SongPosition(song, 0));
                            }
                        }
                        break;
                    }
                    case "$setStPl$":
                        if (station != null) {
                            // Any text other than "true" (in any case) marks the station offline.
                            station.online = Boolean.parseBoolean(in.readLine().trim());
                            controller.updateStation(station);
                        }
                        break;
                    case "$um$":
                        // the player sends its newlines as "\\n"
                        service.showToast(in.readLine().replace("\\\\n", "\n"), Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Reached on end of input, on a lost service, and on any exception such as malformed
            // JSON or a bad number.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            // The handler goes back through releaseHandler only after its socket is closed, so
            // attach can reuse it for the next connection.
            controller.releaseHandler(this);
        }
    }
}
