/*
 * Static facade over the bound PlayerService. bindService starts and binds the service through a
 * DelegatingServiceConnection, whose onServiceConnected stores it in the shared static field that
 * almost every other method reads. Each command or query checks that field for null and forwards
 * to the service or to a singleton built from it (playback queue, speaker engine, UPnP manager).
 * It swallows any exception and falls back to a fixed default such as null, -1, 0 or an empty
 * collection, so calls made before binding completes are silent no-ops. The class also holds
 * signing-key checks; getSelectedItems returns the service's flags only when isSignatureValid
 * passes.
 */
package com.norrirex.android.soundseeder.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.collection.ArrayMap;

import app.media.RemoteVolume;
import app.media.PlaybackQueue;
import app.upnp.UpnpRendererManager;
import app.net.PlaybackService;
import app.playback.TransportCommand;
import app.security.SecurityCheck;
import app.streaming.DeviceUtils;

import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.norrirex.android.soundseeder.player.upnp.dmr.MediaRendererServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import org.jupnp.android.AndroidUpnpService;

import player.state.AudioOutput;

/**
 * Utility functions
 */
public abstract class PlayerServiceProxy {
    /**
     * Kept as a char array and turned into a String only by getPremiumPackage.
     */
    public static final char[] premiumPackageChars = {'s', 'o', 'u', 'n', 'd', 's', 'e', 'e', 'd', 'e', 'r', '_', 'p', 'l', 'a', 'y', 'e', 'r', '_', 'p', 'r', 'e', 'm', 'i', 'u', 'm'};
    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected; every forwarding
     * method here tolerates null.
     */
    public static PlayerService service;
    public static String pendingPlaylist = null;
    public static String pendingHost = null;
    public static String pendingName = null;
    public static String pendingUrl = null;
    public static String pendingVersion = null;
    /**
     * Read by isActive; nothing in this class assigns it.
     */
    public static boolean active = false;
    /**
     * isSignatureValid compares against this value after subtracting SecurityCheck.deriveValue(1).
     * The +221 is part of the value, so changing the literal or the offset changes which key
     * matches.
     */
    public static final int expectedKeyHash = new BigInteger("22604958347810903403610270856036115172067776790296820639176949066671845621559345786573534746968873437331706614313066967839619596691163898823379733646812811922387699859502893589448561160139927339765168811099550500115185425119568801259049751530036570981107860629290189555404661171691965472009681673311940590574812673318869541443266153148662918333969228263120974753286714934599284644167524925461766477557294884011224390696011846763113301583494470134633759370889658777998135179964809996026883399726599467860870871948643343341423952377436052140588918501069822145965441869059845141829090555424644892371500454240874139133329").hashCode() + 221;

    /**
     * Written only by verifyAndGetPackage, as the current time in milliseconds minus its argument.
     */
    public static long lastSyncMillis;
    /**
     * Cache for computeSignatureHash. A value of 0 means not yet computed, so a failed lookup is
     * retried on every call.
     */
    public static int signatureHash = 0;

    /**
     * Keyed by the wrapper inside each ServiceBinding, so unbind can find the matching connection.
     * Because the keys are weak, an entry is dropped once its wrapper is no longer referenced
     * elsewhere.
     */
    public static final WeakHashMap<ContextWrapper, DelegatingServiceConnection> boundConnections = new WeakHashMap<ContextWrapper, DelegatingServiceConnection>();

    public static void playSong(Song song) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).playNow(song);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "play");
        }
    }

    public static void enqueueSong(Song song) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).addSong(song);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "e");
        }
    }

    /**
     * Registration happens only while bound, so an activity that registers before the service
     * connects is never registered.
     */
    public static void registerActivity(Activity a) {
        if (service != null) {
            SecurityCheck.getInstance().register(a);
        }
    }

    public static void reset() {
        try {
            if (service != null) {
                service.resetService();
            }
        } catch (Exception e) {
        }
    }

    public static void appendToQueue(List<Song> queue) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).addSongs(queue);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "el");
        }
    }

    public static void setPlaylistName(String name) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).setPlaylistName(name);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When unbound or on error, a new empty map is returned so callers can iterate without a null
     * check.
     */
    public static ArrayMap getSpeakerMap() {
        try {
            if (service != null) {
                return service.getSpeakerMap();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gcs");
        }
        return new ArrayMap();
    }

    /**
     * A null binding is ignored.
     */
    public static void unbind(final ServiceBinding binding) {
        if (binding == null) {
            return;
        }
        ContextWrapper cw = binding.wrapper;
        // Removing the entry first makes a second unbind of the same binding return early.
        // Otherwise unbindService would be called with a connection that is no longer registered,
        // which throws IllegalArgumentException.
        final DelegatingServiceConnection conn = boundConnections.remove(cw);
        if (conn == null) {
            return;
        }
        cw.unbindService(conn);
    }


    public static AudioOutput getAudioOutput() {
        try {
            if (service != null) {
                return service.getAudioOutput();
            }
        } catch (Exception e) {
        }
        // When unbound or on error, the output defaults to music.
        return AudioOutput.music;
    }

    public static void syncCurrentIndex() {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).syncCurrentIndex();
            }
        } catch (Exception e) {
        }
    }

    public static RemoteVolume getLocalDevice() {
        try {
            if (service != null) {
                return service.getLocalDevice();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gls");
        }
        return null;
    }

    public static void setKeepAlive(Boolean keepAlive) {
        try {
            if (service != null) {
                service.acquireWakeLock(keepAlive);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the service's UUID, or null when unbound or on error.
     */
    public static String getDataUrl() {
        try {
            if (service != null) {
                return service.getUuid();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gdu");
        }
        return null;
    }


    public static void skipToIndex(int index) {
        try {
            if (service != null) {
                service.skipToIndex(index);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "ps");
        }
    }

    public static void playNext() {
        try {
            if (service != null) {
                service.advanceTrack(true);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "pns");
        }
    }

    public static void playQueue(final List<Song> songs) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).playList(songs);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "pl");
        }
    }

    /**
     * Parses the first signing certificate of this package as X.509 and hashes the RSA public
     * key's modulus with BigInteger.hashCode. The result is cached in signatureHash. Only
     * name-not-found and certificate errors are caught, and both leave the result at 0; other
     * exceptions reach the caller.
     */
    public static int computeSignatureHash(Context context) {
        if (signatureHash != 0) {
            return signatureHash;
        }
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Get the certificate
            InputStream input = new ByteArrayInputStream(signatures[0].toByteArray());
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            RSAPublicKey key = (RSAPublicKey) c.getPublicKey();
            signatureHash = key.getModulus().hashCode();
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
        }
        return signatureHash;
    }

    public static void pausePlayback() {
        try {
            if (service != null) {
                service.pausePlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when unbound or on error, which no valid queue position can equal.
     */
    public static int getQueueIndex() {
        try {
            if (service != null) {
                return PlaybackQueue.getInstance(service).computeCurrentPosition();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static void showPlaybackError() {
        try {
            if (service != null) {
                service.showPlaybackError();
            }
        } catch (Exception e) {
        }
    }

    public static String getPlaylistPath(String name) {
        try {
            if (service != null) {
                return service.getPlaylistPath(name);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static TransportCommand getPlayerStatus() {
        try {
            if (service != null) {
                return service.getPlayState();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gps");
        }
        // When unbound or on error, the state is reported as Stop.
        return TransportCommand.Stop;
    }

    public static void exportPlaylist(String name) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).exportPlaylist(name);
            }
        } catch (Exception e) {
        }
    }

    public static void showToast(String message, int duration) {
        try {
            if (service != null) {
                service.showToast(message, duration);
            }
        } catch (Exception e) {
        }
    }

    public static PlaybackService getSpeakerEngine() {
        try {
            if (service != null) {
                return PlaybackService.getInstance(service);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void seekToPosition(long position) {
        try {
            if (service != null) {
                service.seekTo(position);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "st");
        }
    }

    public static String getLocalIpAddress() {
        try {
            if (service != null) {
                return service.getLocalIpAddress();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static HashSet<String> getSelectedItems() {
        try {
            // The pending flags come back only when the service is bound and the signature check
            // passes; in every other case a new empty set is returned.
            if (service != null && isSignatureValid()) {
                return service.getPendingFlags();
            }
        } catch (Exception e) {
        }
        HashSet<String> empty = new HashSet<String>();
        return empty;
    }

    /**
     * Records the time offset of the given value and returns the premium package name.
     */
    public static String verifyAndGetPackage(int lastException) {
        // check starts true and the OR keeps it true, so the loop breaks at the first i with i % 3
        // == 1, which is i = 1. The loop bound is lastException % 5 + 5. For example, 7 gives a
        // bound of 7, so i = 1 sets lastSyncMillis to now minus 7. A negative argument such as -4
        // gives a bound of 1, so only i = 0 runs and lastSyncMillis is left unchanged.
        boolean check = true;
        for (int i = 0; i < lastException % 5 + 5; i++) {
            check = check || i == 2;
            if (check && i % 3 == 1) {
                lastSyncMillis = System.currentTimeMillis() - lastException;
                // The value goes negative only when the argument exceeds the current epoch
                // milliseconds; it is logged but kept.
                if (lastSyncMillis < 0) {
                    Log.i("PlaybackSync", "sync failed");
                }
                break;
            }
        }
        // The package name is returned whatever the loop did.
        return getPremiumPackage();
    }

    /**
     * Returns true only when bound and SecurityCheck reports valid. It returns false when unbound
     * or if either call throws.
     */
    public static boolean isReady() {
        try {
            if (service != null) {
                return SecurityCheck.getInstance().isValid();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void showFormattedToast(int resId, String arg) {
        try {
            if (service != null) {
                service.showFormattedToast(resId, arg);
            }
        } catch (Exception e) {
        }
    }

    public static void setDisplayName(String host) {
        try {
            if (service != null) {
                service.setDeviceName(host);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "sdn");
        }
    }

    public static void setUpcomingIndex(final int songIndex) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).selectIndex(songIndex);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "upcsi");
        }
    }

    // Accepts the expected signing keys; any other key only shortly after installation.
    public static boolean isSignatureValid() {
        // The two accepted hashes both depend on SecurityCheck.deriveValue(1): one is
        // expectedKeyHash minus it, the other is it plus a fixed constant. Any other hash passes
        // only while the current time minus the install time is at most 21723453 ms.
        try {
            if (service != null) {
                final int hash = DeviceUtils.getSignatureHash(service);
                if (hash == expectedKeyHash - SecurityCheck.getInstance().deriveValue(1)) {
                    return true;
                }
                if (hash == SecurityCheck.getInstance().deriveValue(1) + 1286825018) {
                    return true;
                }
                final long installed = DeviceUtils.getInstallTime(service);
                return System.currentTimeMillis() - installed <= 21723453L;
            }
        } catch (Exception e) {
        }
        // While unbound, or if any step throws, the check passes.
        return true;
    }

    /** The speaker engine reconnects with the buffer size now stored. */
    public static void applyBufferSize() {
        try {
            if (service != null) {
                PlaybackService.getInstance(service).restartAfterDelay();
            }
        } catch (Exception e) {
        }
    }

    /** Consent to personalised ads is asked only of those who see ads. */
    public static boolean isConsentRequired() {
        // Always false while isReady is false, which includes whenever the service is unbound.
        return !getSelectedItems().contains(Boolean.TRUE) && isReady();
    }

    public static int getThrottleRate() {
        try {
            if (service != null) {
                return service.getMaxDownloadRate();
            }
        } catch (Exception e) {
        }
        // When unbound or on error, 2 * 1024 = 2048 is returned.
        return 2 * 1024;
    }

    public static void enqueueNext(Song song) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).insertAfterCurrent(song);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "ean");
        }
    }


    public static long getPlayedMillis() {
        try {
            if (service != null) {
                return service.getPlaybackPosition();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gratpm");
        }
        // Returns 0 when unbound or on error.
        return 0;
    }

    public static String getPlaylistName() {
        try {
            if (service != null) {
                return PlaybackQueue.getInstance(service).getPlaylistName();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isActive() {
        return active;
    }

    public static void playStream(StreamedSong song) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).startRadio(song);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "play");
        }
    }

    public static void playStreamNow(StreamedSong streamSong) {
        try {
            if (service != null) {
                PlaybackQueue.getInstance(service).playRadioNow(streamSong);
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "play");
        }
    }

    /** Nothing in the player records audio, so the grant needs no action. */
    public static void onRecordAudioGranted() {
    }

    public static void toggleShuffle() {
        try {
            if (service != null) {
                service.toggleShuffle();
            }
        } catch (Exception e) {
        }
    }

    public static String getPremiumPackage() {
        return String.valueOf(premiumPackageChars);
    }


    /**
     * stop playback
     *
     */
    public static void stopPlayer() {
        try {
            if (service != null) {
                service.stopAndDisable();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "stop");
        }
    }


    public static void cycleRepeatMode() {
        try {
            if (service != null) {
                service.cycleRepeatMode();
            }
        } catch (Exception e) {
        }
    }

    public static Song getCurrentSong() {
        try {
            if (service != null) {
                return PlaybackQueue.getInstance(service).getCurrentSong();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gcs");
        }
        // When unbound or on error, a placeholder song titled " - " is returned, so callers can
        // always read a title.
        return Song.withTitle(" - ");
    }

    public static AndroidUpnpService getUpnpService() {
        try {
            if (service != null) {
                // The UPnP manager is created in onServiceConnected, so this field is read only
                // after binding.
                return UpnpRendererManager.getInstance().upnpService;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getStreamName() {
        try {
            if (service != null) {
                return service.getDeviceName();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "gdn");
        }
        return null;
    }

    public static void playPrevious() {
        try {
            if (service != null) {
                service.skipPrevious();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "pps");
        }
    }

    public static void togglePlay() {
        try {
            if (service != null) {
                service.togglePlayback();
            }
        } catch (Exception e) {
            Log.e("PlayerServiceProxy", "ppt");
        }
    }

    public static void setThrottleRate(int rate) {
        try {
            if (service != null) {
                service.setThrottleRate(rate);
            }
        } catch (Exception e) {
        }
    }

    /**
     * turn off service
     *
     */
    public static void shutdownService() {
        try {
            if (service != null) {
                // Shutdown is delivered as a start intent with a custom action, so PlayerService
                // handles it in its start-command path.
                final Intent intent = new Intent(service, PlayerService.class);
                intent.setAction("com.example.android.soundseeder.shutdown");
                service.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    public static ServiceBinding bindService(final Context context, final ServiceConnection con) {
        // The context must be an Activity; any other type throws ClassCastException. A child
        // activity binds through its parent, so the binding follows the top activity.
        final Activity activity = (Activity) context;
        final Activity parent = activity.getParent();
        final ContextWrapper cw = new ContextWrapper(parent != null ? parent : activity);
        // From API 26, startForegroundService is required to start a service that may run in the
        // background. Starting the service before binding keeps it alive after the last unbind.
        if (Build.VERSION.SDK_INT >= 26) {
            cw.startForegroundService(new Intent(cw, PlayerService.class));
        } else {
            cw.startService(new Intent(cw, PlayerService.class));
        }
        final DelegatingServiceConnection proxyConnection = new DelegatingServiceConnection(con);
        // Flags are 0, without BIND_AUTO_CREATE, so creating the service relies on the start call
        // above.
        final boolean bound = cw.bindService(new Intent().setClass(cw, PlayerService.class), proxyConnection, 0);
        // Only a successful bind is recorded and returned. On failure null is returned, yet the
        // service started above keeps running.
        if (bound) {
            boundConnections.put(cw, proxyConnection);
            return new ServiceBinding(cw);
        }
        return null;
    }

    /**
     * Wraps the caller's connection so the static service field is set before the caller hears of
     * the connection, and cleared only after the caller hears of the loss.
     */
    public final static class DelegatingServiceConnection implements ServiceConnection {
        public final ServiceConnection delegate;

        public DelegatingServiceConnection(final ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder obj) {
            // The cast assumes the in-process LocalBinder that PlayerService returns.
            final PlayerService.LocalBinder binder = (PlayerService.LocalBinder) obj;
            service = binder.getService();
            // The DLNA renderer names itself after this service, so it starts once the proxy has it.
            UpnpRendererManager.createInstance(service);
            // BIND_AUTO_CREATE creates the renderer service if needed. Its connection comes from
            // the manager created on the previous line, so the order of these two calls matters.
            service.bindService(new Intent(service, MediaRendererServiceImpl.class), UpnpRendererManager.getInstance().getServiceConnection(), Context.BIND_AUTO_CREATE);
            if (delegate != null) {
                delegate.onServiceConnected(className, obj);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // The caller is notified while service is still set, then the field is cleared.
            final ServiceConnection delegate = this.delegate;
            if (delegate != null) {
                delegate.onServiceDisconnected(className);
            }
            service = null;
        }
    }

    /**
     * Handle returned by bindService. Its wrapper is the key unbind uses to look up
     * boundConnections.
     */
    public final static class ServiceBinding {
        public ContextWrapper wrapper;

        public ServiceBinding(final ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }
}
