/*
 * Runs a background Android service that acts as a network speaker: it announces itself over Wi-Fi
 * multicast, answers discovery probes, accepts TCP connections from players, and plays audio
 * through a playback thread fed from a shared command queue. A watchdog thread started from
 * onStartCommand polls the Wi-Fi address every two seconds and calls startServices to take the
 * locks and start the listeners, or releaseResources to drop them when the address is lost or
 * changes. Known players live in a map keyed by their uuid, and one of them at a time is the
 * current player. PlayerSender and PlaybackThread are both started from connectToPlayer, and
 * isPlaying counts as true only while both are alive and the sender is connected. UI clients bind
 * through LocalBinder and register PlayerListener and StatusListener callbacks, which drive the
 * toasts and the notification.
 */
package com.norrirex.android.soundseeder.speaker;

import static android.os.Process.THREAD_PRIORITY_URGENT_AUDIO;
import static android.os.Process.setThreadPriority;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norrirex.android.protocol.Command;
import com.norrirex.android.protocol.PlayState;
import com.norrirex.android.protocol.audio.FocusMode;
import com.norrirex.android.protocol.audio.SpeakerMode;
import com.norrirex.android.soundseeder.player.PlayerNotifier;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.SongInfo;
import com.norrirex.android.soundseeder.speaker.model.RemotePlayer;
import com.norrirex.android.util.VersionCheck;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeakerService extends Service implements OnAudioFocusChangeListener {

	/**
	 * Set once in onCreate from the package's versionCode; it stays 0 if the package lookup fails.
	 */
	public static int appVersion;

	private final Binder binder = new LocalBinder();
	/**
	 * Keyed by player uuid. It is a concurrent map because discovery and connection threads add
	 * entries while the UI reads it.
	 */
	private final ConcurrentHashMap<String, RemotePlayer> players = new ConcurrentHashMap<String, RemotePlayer>();

	private SpeakerMode speakerMode = SpeakerMode.Mono;

	private String uuid = null;
	/**
	 * Set to true only when loadPreferences had to create a new id.
	 */
	private boolean uuidGenerated = false;

	private RemotePlayer currentPlayer;

	/**
	 * Cleared once a connection is started or the user toggles pause, and set again by clearQueue.
	 * While it is false and playback is not paused by hand, the watchdog pokes the current player
	 * every fifth idle cycle.
	 */
	private boolean autoConnectAllowed = true;
	private boolean manualPause = false;

	private WifiLock wifiLock;
	private WakeLock wakeLock;
	private MulticastLock multicastLock;
	private Thread connectionThread;
	private Thread helloListenerThread;
	private PlaybackThread playbackThread;

	private StatusListener statusListener;



	/**
	 * Any component can stop the service by broadcasting the shutdown action. The extra flag
	 * decides whether a toast is shown first.
	 */
	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.norrirex.android.soundseeder.shutdown".equals(intent.getAction())) {
				if (intent.getBooleanExtra("com.norrirex.android.soundseeder.shutdown.showToast", false)) {
					postMessage(getString(R.string.shutdown_toast), Toast.LENGTH_LONG);
				}
				stopSelf();
			}
		}
	};
	int iconWidth, iconHeight;

	/**
	 * A pool of finished ConnectionHandler objects, reused by acquireConnectionHandler. Access is
	 * guarded by synchronizing on the list itself.
	 */
	private final ArrayList<ConnectionHandler> idleConnections = new ArrayList<ConnectionHandler>();
	/**
	 * Changed only through setPlayState, under playStateLock. getPlayState reports the playback
	 * thread's state instead.
	 */
	PlayState playState = PlayState.Stop;
	private final Object playStateLock = new Object();

	private FocusMode focusMode = FocusMode.Full;
	/**
	 * A FIFO of commands shared with a consumer that blocks in takeCommand. The list object is
	 * also the monitor used for wait and notify.
	 */
	private final ArrayList<Command> commandQueue = new ArrayList<Command>();
	private PlayerNotifier playerNotifier;
	/**
	 * Created on the thread that constructs the service, so posted runnables such as the one in
	 * resumeAfterDelay run on that thread.
	 */
	final Handler handler = new Handler();
	private PlayerListener listener;
	PlayerSender playerSender;

	private Integer speakerOffset;

	/**
	 * The player to reconnect to after a restart. It is saved as JSON under "player" in onDestroy
	 * and read back in loadPreferences.
	 */
	private RemotePlayer lastPlayer;

	private Thread watchdogThread;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notifier must exist before updatePlayerNotification, which uses it right away.
		playerNotifier = new PlayerNotifier(this);
		playerNotifier.initialize();
		updatePlayerNotification();
		// Starting the service on itself makes it a started service as well as a bound one, so it
		// keeps running after every client unbinds.
		startService(new Intent(this, SpeakerService.class));
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norrirex.android.soundseeder.shutdown");
		registerReceiver(shutdownReceiver, filter);

		loadPreferences();
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
	}

	private void startServices() {
		acquireLocks();
		startHelloListener();
		startPlayerListener();
		sendHello();
		checkPreviousPlayer();
	}

	/**
	 * Reads the saved player, the device id and the speaker mode. A saved player that fails to
	 * parse is logged and ignored, leaving lastPlayer null.
	 */
	private void loadPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String playerStr = sp.getString("player", null);
		if (playerStr != null) {
			try {
				lastPlayer = RemotePlayer.fromJson(new JSONArray(playerStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		uuid = sp.getString("SoundSeederUUID", null);
		if (uuid == null) {
			uuidGenerated = true;
			Random random = new Random();
			// The generated id is "S" followed by a random number from 0 to 9999998, for example
			// "S482117". It is saved right away so the same id is used on every later start.
			uuid = "S" + random.nextInt(9999999);

			Editor edit = sp.edit();
			edit.putString("SoundSeederUUID", uuid);
			edit.apply();
		}
		String speakerModeStr = sp.getString("speaker_mode", String.valueOf(SpeakerMode.Mono.ordinal()));
		// The stored value must be a valid ordinal string, the same form that setSpeakerMode
		// writes.
		speakerMode = SpeakerMode.values()[Integer.parseInt(speakerModeStr)];
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	public String getDeviceName() {
		// When no name is set yet, the device model is saved as the name, so later calls return
		// the stored value even if the model string changes.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String name = sp.getString("DevName", null);
		if (name == null) {
			name = Build.MODEL;
			Editor edit = sp.edit();
			edit.putString("DevName", name);
			edit.apply();
		}
		return name;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, so an intent
		// without an action still reaches the setup below.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.norrirex.android.soundseeder.togglepause".equals(action)) {
				togglePause();
			} else if ("com.norrirex.android.soundseeder.syncplayback".equals(action)) {
				syncPlayback();
			} else if ("com.norrirex.android.soundseeder.shutdown".equals(action)) {
				// This stops the service and also broadcasts shutdown so other components stop.
				// The broadcast reaches this service's own receiver too, which calls stopSelf
				// again. Collapsing the status bar panel goes through reflection, and any failure
				// there is ignored.
				stopSelf();
				sendBroadcast(new Intent("com.norrirex.android.soundseeder.shutdown"));
				Object statusBar = getSystemService("statusbar");
				try {
					Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
					Method collapse = statusBarManager.getMethod("collapsePanels");
					collapse.invoke(statusBar);
				} catch (Exception e) {
				}
			}
		}
		iconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		iconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);

		// These raise the priority of the thread that delivers onStartCommand, not of the worker
		// threads.
		setThreadPriority(THREAD_PRIORITY_URGENT_AUDIO);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Only one watchdog runs; startWatchdog returns early while it is alive.
		startWatchdog();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Threads stop before the locks are released. The last player is saved after that, so the
		// next onCreate can offer it through checkPreviousPlayer.
		stopPlaybackThread();
		releaseResources();
		super.onDestroy();
		if (lastPlayer != null) {
			JSONArray playerJson = lastPlayer.toJson();
			Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putString("player", playerJson.toString());
			e.apply();
		}

		// The watchdog is interrupted so it cannot call startServices again after teardown.
		if (watchdogThread != null && watchdogThread.isAlive()) {
			watchdogThread.interrupt();
		}
		unregisterReceiver(shutdownReceiver);
		stopPlayback();
	}

	public void stopPlayback() {
		stopForeground(true);
		playerNotifier.cancel();
	}

	private void releaseResources() {

		// Each thread field is set to null after its interrupt, so the next start creates a fresh
		// thread.
		try {
			if (helloListenerThread != null && helloListenerThread.isAlive()) {
				helloListenerThread.interrupt();
				helloListenerThread = null;
			}
			if (connectionThread != null && connectionThread.isAlive()) {
				connectionThread.interrupt();
				connectionThread = null;
			}
			if (playerSender != null && playerSender.isAlive()) {
				playerSender.interrupt();
				playerSender = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		releaseLocks();
		currentPlayer = null;
	}

	/**
	 * Any earlier listener is interrupted and joined before a new one binds, because both would
	 * need the same port.
	 */
	private void startPlayerListener() {
		if (connectionThread != null && connectionThread.isAlive()) {
			connectionThread.interrupt();
			try {
				connectionThread.join();
			} catch (InterruptedException e) {
				// interrupted
			}
		}
		final ServerSocket ss;
		try {
			// If the port cannot be bound, the stack trace is printed and no listener thread
			// starts.
			ss = new ServerSocket(42440);
			connectionThread = new Thread("PlayerConnectionReceiver") {
				@Override
				public void interrupt() {
					// Closing the server socket is what ends a blocked accept(). The interrupt
					// flag alone would not wake it.
					try {
						ss.close();
					} catch (IOException e) {
						// too bad
					}
					super.interrupt();
				}

				@Override
				public void run() {
					// With two pool threads, at most two connections are served at once. Further
					// handlers wait in the pool's queue.
					final ExecutorService pool = Executors.newFixedThreadPool(2);
					while (!this.isInterrupted()) {
						try {
							Socket socket = ss.accept();
							ConnectionHandler handler = acquireConnectionHandler();
							if (handler != null) {
								handler.setup(socket, SpeakerService.this);
								pool.execute(handler);
							}
						} catch (IOException e) {
							// accept failed, no worries
						}
					}
					// shutdownNow interrupts handlers that are still running once the accept loop
					// ends.
					pool.shutdownNow();
				}
			};
			connectionThread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the oldest idle handler, or makes a new one when the pool is empty, so it never
	 * returns null.
	 */
	private ConnectionHandler acquireConnectionHandler() {
		synchronized (idleConnections) {
			if (!idleConnections.isEmpty()) {
				return idleConnections.remove(0);
			}
		}
		return new ConnectionHandler();
	}

	void recycleConnectionHandler(ConnectionHandler handler) {
		synchronized (idleConnections) {
			idleConnections.add(handler);
		}
	}

	/**
	 * Does nothing without a current player. Any running playback thread is interrupted, and the
	 * wait for it to end is capped at one second.
	 */
	void connectToPlayer() {
		if (currentPlayer != null) {
			if (playbackThread != null && playbackThread.isAlive()) {
				playbackThread.interrupt();
				try {
					playbackThread.join(1000);
				} catch (Exception e) {
				}
			}
			// Players that report a version below 33 are refused. The message goes to a bound UI
			// listener if one exists, and otherwise goes through showToast.
			if (currentPlayer.getVersion() < 33) {
				if (listener != null) {
					postMessage(getString(R.string.player_incompatible_toast).replaceFirst("\\$", Matcher.quoteReplacement(currentPlayer.getName())),
							Toast.LENGTH_LONG);
				} else {
					showToast(R.string.player_incompatible_ticker, new String[] { currentPlayer.getName() });
				}
			} else {
				autoConnectAllowed = false;
				// An existing live sender is kept, but the playback thread is always replaced.
				if (playerSender == null || !playerSender.isAlive()) {
					playerSender = new PlayerSender(this);
					playerSender.start();
				}
				startPlaybackThread();
			}
		}
	}

	public void updatePlayerNotification() {
		// getCurrentPlayer returns currentPlayer, so the field read on the next line is non-null
		// here.
		if (getCurrentPlayer() != null) {
			SongInfo songInfo = currentPlayer.getSongInfo();
			playerNotifier.update(null, songInfo, isPlaying() ? PlayState.Play : PlayState.Pause);
		} else {
			playerNotifier.update(null, SongInfo.fromTitle(getString(R.string.notconnected)),
					isPlaying() ? PlayState.Play : PlayState.Pause);
		}
	}

	/**
	 * Synchronized so that two callers cannot both start a thread. The old thread is only
	 * interrupted, not joined, so for a short time both may be alive.
	 */
	private synchronized void startPlaybackThread() {
		if (playbackThread != null) {
			playbackThread.interrupt();
		}
		playbackThread = new PlaybackThread(this);
		playbackThread.start();
	}

	/**
	 * Pausing stops both threads and marks the pause as manual, which keeps addPlayer and the
	 * watchdog from reconnecting on their own. Resuming clears that mark and reconnects.
	 */
	public void togglePause() {
		autoConnectAllowed = false;
		if (isPlaying()) {
			stopPlaybackThread();
			setManualPause(true);
		} else {
			setManualPause(false);
			connectToPlayer();
		}
	}

	/**
	 * The fields are set to null right after each interrupt, so isPlaying becomes false at once,
	 * even if the threads are still winding down.
	 */
	public void stopPlaybackThread() {
		try {
			if (playerSender != null && playerSender.isAlive()) {
				playerSender.interrupt();
				playerSender = null;
			}
			if (playbackThread != null && playbackThread.isAlive()) {
				playbackThread.interrupt();
				playbackThread = null;
			}
		} catch (Exception e) {
		}
	}

	public boolean isPlaying() {
		return playerSender != null && playerSender.isAlive() && playerSender.isConnected() && playbackThread != null && playbackThread.isAlive();
	}

	/**
	 * The multicast lock lets the Wi-Fi adapter deliver the discovery datagrams. The
	 * high-performance Wi-Fi lock and the wake lock keep streaming going while the screen is off.
	 */
	private void acquireLocks() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("multicastLock.soundSeederSpeaker");
		multicastLock.acquire();
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock.soundSeederSpeaker");
		wifiLock.acquire();
		acquireWakeLock(isKeepAliveEnabled());
	}

	/**
	 * Any held wake lock is released before a new one is taken, so calling this again with a
	 * different keepScreen value swaps the lock type rather than stacking locks.
	 */
	public void acquireWakeLock(boolean keepScreen) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		int lockType = PowerManager.PARTIAL_WAKE_LOCK;
		if (keepScreen) {
			lockType = PowerManager.SCREEN_DIM_WAKE_LOCK;
		}
		PowerManager pwrMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pwrMan.newWakeLock(lockType, "wakeLock.soundSeederSpeaker");
		wakeLock.acquire();
	}

	private void releaseLocks() {
		if (wifiLock != null) {
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		if (multicastLock != null) {
			if (multicastLock.isHeld()) {
				multicastLock.release();
			}
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Sends one datagram holding this speaker's uuid to the discovery group on a background
	 * thread. A TTL of 1 keeps it on the local subnet. Any I/O failure is ignored, so nothing is
	 * reported if the announcement is never sent.
	 */
	public void sendHello() {
		final String localAddress = getWifiAddress();
		new Thread("HelloSender") {
			public void run() {
				MulticastSocket ms = null;
				try {
					ms = new MulticastSocket();
					InetAddress group = InetAddress.getByName("233.3.33.23");
					ms.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(localAddress)));
					ms.setTimeToLive(1);
					ms.setSendBufferSize(64);
					byte[] msg = uuid.getBytes();
					DatagramPacket pkt = new DatagramPacket(msg, msg.length, group, 33323);
					ms.send(pkt);
				} catch (IOException e) {
				} finally {
					if (ms != null) {
						ms.close();
					}
				}
			};
		}.start();
	}

	/**
	 * @param ip
	 *            the address to connect to
	 */
	public void connectTcp(final String ip) {
		// Opens and at once closes a connection to the given host, with a 200 ms connect timeout.
		// The result is ignored; the connection attempt itself is what reaches the player.
		new Thread("TCPConnect") {
			public void run() {
				Socket s = new Socket();
				try {
					s.setReceiveBufferSize(16);
					s.setSendBufferSize(16);
					s.connect(new InetSocketAddress(ip, 42441), 200);
				} catch (Exception e) {
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			};
		}.start();
	}

	public String getWifiAddress() {
		return VersionCheck.getIpAddress((WifiManager) getSystemService(WIFI_SERVICE));
	}

	public void refreshPlayerState() {
		if (getListener() != null) {
			if (currentPlayer != null) {
				getListener().onSongInfoChanged(currentPlayer.getSongInfo());
			} else {
				getListener().onSongInfoChanged((SongInfo) null);
			}
		}
		if (statusListener != null) {
			statusListener.onStatusChanged();
		}
		updatePlayerNotification();
	}

	public void selectPlayer(RemotePlayer player, boolean stop, boolean force) {
		// A different player is taken only when there is no current player, nothing is playing, or
		// stop is true. Calling again for the current player with force plays silence and then
		// reconnects.
		if (player != null && !player.equals(currentPlayer) && (currentPlayer == null || !isPlaying() || stop)) {
			if (playerSender != null && playerSender.isAlive()) {
				stopPlaybackThread();
			}
			currentPlayer = player;
			lastPlayer = player;
			refreshPlayerState();
			// Applies the new player's stored offset. setSpeakerOffset also writes it back to that
			// player and to preferences.
			setSpeakerOffset(player.getOffset());
			connectToPlayer();
			updateNotification(false);
		} else if (player != null && player.equals(currentPlayer) && force) {
			playTestTone();
			connectToPlayer();
		}
	}

	// plays a short burst of silence
	public void playTestTone() {
		// Writes twice the minimum buffer size of zeroed 16-bit mono samples at zero volume. It
		// lets the track run for about 300 ms and then releases it on its own thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				track.setStereoVolume(0, 0);
				byte[] silence = new byte[size * 2];
				track.write(silence, 0, size * 2);
				track.play();
				track.flush();
				try {
					sleep(300);
				} catch (InterruptedException e) {
				}
				track.release();
			}
		};
		t.start();
	}

	/**
	 * With notify, the player is also dropped from the known-players map. It is still kept as
	 * lastPlayer, so it is saved and retried after a restart.
	 */
	public void disconnectCurrentPlayer(boolean notify) {
		if (currentPlayer != null) {
			if (isPlaying()) {
				stopPlaybackThread();
			}
			if (notify) {
				removePlayer(currentPlayer.getUuid());
			}
			lastPlayer = currentPlayer;
			currentPlayer = null;
			refreshPlayerState();
			updateNotification(true);
		}
	}

	public void updateNotification(boolean cancel) {
		updatePlayerNotification();
		if (getListener() != null) {
			getListener().onPlayerChanged(currentPlayer, cancel);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// restore full volume
				setFocusMode(FocusMode.Full);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: stop playback
				stopPlaybackThread();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time: mute
				setFocusMode(FocusMode.Mute);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				setFocusMode(FocusMode.Duck);
				break;
		}

	}

	/**
	 * Answers discovery probes: each datagram received on the group port is answered with this
	 * speaker's uuid, sent to the sender's address. The 15 second receive timeout lets the loop
	 * check the interrupt flag even when no probes arrive.
	 */
	private void startHelloListener() {
		if (helloListenerThread == null || !helloListenerThread.isAlive()) {
			helloListenerThread = new Thread("HelloListener") {
				MulticastSocket ms;

				@Override
				public void interrupt() {
					if (ms != null) {
						ms.close();
					}
					super.interrupt();
				}

				@Override
				public void run() {
					try {
						ms = new MulticastSocket(33324);
						ms.setReceiveBufferSize(64);
						final String localAddress = getWifiAddress();
						ms.joinGroup(new InetSocketAddress("233.3.33.23", 33324),
								NetworkInterface.getByInetAddress(Inet4Address.getByName(localAddress)));
						ms.setSoTimeout(15000);
						DatagramPacket packet = new DatagramPacket(new byte[16], 16);
						while (!this.isInterrupted()) {
							try {
								ms.receive(packet);
								if (packet.getData() != null) {
									byte[] msg = uuid.getBytes();
									packet = new DatagramPacket(msg, msg.length, packet.getAddress(), 33323);
									ms.send(packet);
								}
							} catch (SocketTimeoutException e) {

							} catch (IOException e) {

							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (ms != null) {
							ms.close();
						}
					}
				};

			};
			helloListenerThread.start();
		}
	}

	/**
	 * Tries to reach the saved player, with a 50 ms connect timeout per attempt. The counter check
	 * fails after the first three failures (0, 1, 2) and matches on the fourth, so there are at
	 * most four attempts. On success the player goes through addPlayer, which may auto-select it.
	 */
	private void checkPreviousPlayer() {
		new Thread("CheckPrevPlayer") {
			@Override
			public void run() {
				if (lastPlayer != null) {
					int numberOfAttempts = 0;
					while (true) {
						// a socket is closed after a failed connect, so each attempt needs a new one
						Socket s = new Socket();
						try {
							s.connect(new InetSocketAddress(lastPlayer.getAddress(), 5353), 50);
							s.close();
							addPlayer(lastPlayer);
							break;
						} catch (IOException e) {
							if (numberOfAttempts++ == 3) {
								return;
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Passes the listener on to the playback thread, pushes the current play state, and then
	 * refreshes the song info and notification so a newly bound UI starts in step.
	 */
	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
		if (playbackThread != null) {
			playbackThread.setListener(this.listener);
		}
		if (this.listener != null) {
			this.listener.onPlayStateChanged(playState);
		}
		refreshPlayerState();
		updateNotification(true);
	}

	public PlayerListener getListener() {
		return listener;
	}

	/**
	 * A repeated state returns early with no callbacks. Listeners are called outside the lock, so
	 * a callback cannot hold up other state changes.
	 */
	public void setPlayState(PlayState state) {
		synchronized (playStateLock) {
			if (state == playState) {
				return;
			}
			playState = state;
		}

		if (listener != null) {
			listener.onPlayStateChanged(state);
		}
		playerNotifier.setPlayState(state);
	}

	public void clearListener() {
		if (playbackThread != null) {
			playbackThread.setListener((PlayerListener) null);
		}
		listener = null;
	}

	public PlayState getPlayState() {
		return playbackThread != null ? playbackThread.getPlayState() : PlayState.Stop;
	}

	/**
	 * @param manualPause
	 *            whether the playback was paused manually
	 */
	public void setManualPause(boolean manualPause) {
		this.manualPause = manualPause;
	}

	/**
	 * @return whether the playback was paused manually
	 */
	public boolean isManualPause() {
		return manualPause;
	}

	/**
	 * A player at this device's own Wi-Fi address is ignored. Entries at the same address under a
	 * different uuid are removed first, so one address maps to only one uuid.
	 */
	public void addPlayer(RemotePlayer rn) {
		String address = rn.getAddress();
		if (address.equals(getWifiAddress())) {
			Log.e("SoundSeeder", "Ignoring local player with ip " + address);
		} else {
			// remove potentially conflicting entries!
			for (Iterator<RemotePlayer> iterator = players.values().iterator(); iterator.hasNext();) {
				RemotePlayer player = iterator.next();
				if (player.getAddress().equals(address) && !player.getUuid().equals(rn.getUuid())) {
					iterator.remove();
				}
			}
			RemotePlayer oldValue = players.put(rn.getUuid(), rn);
			// Auto-selection happens when there is no current player, or when nothing is playing,
			// playback was not paused by hand, and this uuid is new to the map. The autoconnect
			// preference, which defaults to true, must also be on.
			if (currentPlayer == null || (!isPlaying() && isManualPause() == false && oldValue == null)) {
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoconnect", true)) {
					selectPlayer(rn, false, false);
				}
			}
			if (statusListener != null) {
				statusListener.onStatusChanged();
			}
		}
	}

	public ConcurrentHashMap<String, RemotePlayer> getPlayers() {
		return players;
	}

	/**
	 * @param statusListener
	 *            the statusListener to set
	 */
	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
		this.statusListener.onStatusChanged();
		updatePlayerNotification();
	}

	public RemotePlayer getPlayer(String uuid) {
		return players.get(uuid);
	}

	public void removePlayer(String uuid) {
		players.remove(uuid);
	}

	public int getVolume() {
		AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		return mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
	}

	public void volumeUp() {
		AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		int vol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// FLAG_SHOW_UI shows the system volume panel for each change made through these methods.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol + 1, AudioManager.FLAG_SHOW_UI);
	}

	public void volumeDown() {
		AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		int vol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, vol - 1, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * @param mode
	 *            the speakerMode to set
	 */
	public void setSpeakerMode(SpeakerMode mode, boolean updatePlayer) {
		if (speakerMode != mode && isPlaying() && updatePlayer && playerSender != null) {
			playerSender.sendCommand("$Psetch$", String.valueOf(mode.ordinal()));
		}
		speakerMode = mode;
		Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putString("speaker_mode", String.valueOf(mode.ordinal()));
		edit.apply();

	}

	/**
	 * The mode is stored even with no playback thread. A running thread gets it right away.
	 */
	void setFocusMode(FocusMode fm) {
		focusMode = fm;
		if (playbackThread != null) {
			playbackThread.setFocusMode(focusMode);
		}
	}

	/**
	 * @return the speakerMode
	 */
	public SpeakerMode getSpeakerMode() {
		return speakerMode;
	}

	private boolean isKeepAliveEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepalive", false);
	}

	/**
	 * @return the currentPlayer
	 */
	public RemotePlayer getCurrentPlayer() {
		return currentPlayer;
	}

    private void startWatchdog() {
		if (watchdogThread == null || !watchdogThread.isAlive()) {
			watchdogThread = new Thread("WlanWatchDog") {
				@Override
				public void run() {
					String prevAddress = null;
					int cycle = 0;
					while (!this.isInterrupted()) {
						if (!isPlaying()) {
							cycle++;
							String curAddress = getWifiAddress();
							// Idle-cycle trace: with prev null and cur set, services start. If cur
							// later becomes null or differs from prev, resources are released and
							// prev is reset, so the next cycle with an address starts services
							// again. Nothing here runs while isPlaying is true.
							boolean connectionLost = curAddress == null && prevAddress != null;
							boolean addressChanged = curAddress != null && prevAddress != null && !curAddress.equals(prevAddress);
							if (connectionLost || addressChanged) {
								releaseResources();
								prevAddress = null;
							} else if (prevAddress == null && curAddress != null) {
								startServices();
								prevAddress = curAddress;
							} else {
								prevAddress = curAddress;
							}
							// The counter counts only idle cycles and resets only when the poke
							// runs. The poke therefore happens at most every fifth idle cycle,
							// about every 10 seconds given the 2 second sleep.
							if (!autoConnectAllowed && !isManualPause() && (cycle % 5) == 0) {
								RemotePlayer currentPlayer = getCurrentPlayer();
								if (currentPlayer != null) {
									connectTcp(currentPlayer.getAddress());
								}

								cycle = 0;
							}
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			watchdogThread.start();
		}
    }

	/**
	 * Returns 0 when there is no playback thread.
	 */
	public long getPlaybackLatency() {
		return playbackThread != null ? playbackThread.getLatency() : 0;
	}

	/**
	 * Each argument replaces the next "$" in the message, in order. For example, "A $ and $" with
	 * "x" and "y" gives "A x and y". quoteReplacement keeps "$" or "\" inside an argument literal.
	 */
	public void showToast(int stringId, String... args) {
		String message = getString(stringId);
		if (message != null && args != null) {
			for (String arg : args) {
				try {
					message = message.replaceFirst("\\$", Matcher.quoteReplacement(arg));
				} catch (ArrayIndexOutOfBoundsException e) {
					// the argument count does not match
				}
			}
		}
		if (VersionCheck.prefersToast()) {
			postMessage(message, Toast.LENGTH_SHORT);
		} else {
			playerNotifier.showTicker(message);
		}
	}

	public void showMessage(String string) {
		if (VersionCheck.prefersToast()) {
			postMessage(string, Toast.LENGTH_SHORT);
		} else {
			playerNotifier.showTicker(string);
		}
	}

	/**
	 * The message is dropped when no UI listener is bound.
	 */
	public void postMessage(final String message, int duration) {
		if (listener != null) {
			listener.showMessage(message, duration);
		}
	}

	/**
	 * Bound clients get the service object itself, so they call its methods directly in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		public SpeakerService getService() {
			return SpeakerService.this;
		}
	}

	/**
	 * When more than 30 commands are waiting and no playback thread is alive, a new thread is
	 * started before the command is queued. notify wakes a single waiter in takeCommand.
	 */
	public void enqueueCommand(Command cmd) {
		synchronized (commandQueue) {
			if ((playbackThread == null || !playbackThread.isAlive()) && getQueueSize() > 30) {
				startPlaybackThread();
				commandQueue.add(cmd);
				commandQueue.notify();
			} else {
				commandQueue.add(cmd);
				commandQueue.notify();
			}
		}
	}

	public int getQueueSize() {
		return commandQueue.size();
	}

	/**
	 * Waits only once. If it wakes with the queue still empty, it returns null rather than waiting
	 * again. An interrupt during the wait surfaces as InterruptedException.
	 */
	public Command takeCommand() throws InterruptedException {
		synchronized (commandQueue) {
			if (commandQueue.isEmpty()) {
				commandQueue.wait();
			}
			return commandQueue.size() > 0 ? commandQueue.remove(0) : null;
		}
	}

	/**
	 * Dropping the queued commands also interrupts a live playback thread. Auto-connect is allowed
	 * again only when such a thread was running.
	 */
	public void clearQueue() {
		synchronized (commandQueue) {
			commandQueue.clear();
			if (playbackThread != null && playbackThread.isAlive()) {
				playbackThread.interrupt();
				autoConnectAllowed = true;
			}
		}
	}

	protected void syncPlayback() {
		if (playbackThread != null) {
			playbackThread.sync();
		}
	}

	/**
	 * @param offset
	 *            the speakerOffset to set
	 */
	public void setSpeakerOffset(Integer offset) {
		if (speakerOffset != null && offset != null && speakerOffset.intValue() != offset.intValue() && playerSender != null) {
			playerSender.sendCommand("$Poffm$", String.valueOf(offset));
		}
		speakerOffset = offset;
		if (currentPlayer != null) {
			currentPlayer.setOffset(offset);
		}
		Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (speakerOffset != null) {
			edit.putInt("speaker_offset", speakerOffset);
		}
		edit.apply();

	}

	/**
	 * Maps the preference index to a size: 0 gives 8192, 1 gives 32768, 2 (the default) gives
	 * 98304, 3 gives 262144 and 4 gives 1048576. Any other number gives 1024, and a non-numeric
	 * value makes parseInt throw.
	 */
	public int getBufferSize() {
		String prefValue = PreferenceManager.getDefaultSharedPreferences(this).getString("buffer_size",
				String.valueOf(2));
		int size = 1024;
		switch (Integer.parseInt(prefValue)) {
			case 0:
				size = 8192;
				break;
			case 1:
				size = 32768;
				break;
			case 2:
				size = 98304;
				break;
			case 3:
				size = 262144;
				break;
			case 4:
				size = 1048576;
				break;
			default:
				break;
		}
		return size;
	}

	/**
	 * Does nothing unless playing. Otherwise it stops both threads and reconnects 500 ms later on
	 * the handler's thread.
	 */
	public void resumeAfterDelay() {
		if (isPlaying()) {
			stopPlaybackThread();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectToPlayer();
				}
			}, 500);

		}
	}

}
