package countdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;

/**
 * The one sleep timer of the process: counts down on the main looper, then stops playback.
 */
public class SleepTimerController {
    public static SleepTimerController instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable expiry = this::expire;
    /** elapsedRealtime at which playback stops; null while no timer runs. */
    public Long endMillis;

    public static synchronized SleepTimerController getInstance(Context context) {
        if (instance == null) {
            instance = new SleepTimerController();
        }
        return instance;
    }

    public void start(int hours, int minutes) {
        stop();
        long millis = (hours * 60L + minutes) * 60000L;
        endMillis = SystemClock.elapsedRealtime() + millis;
        handler.postDelayed(expiry, millis);
    }

    public void stop() {
        handler.removeCallbacks(expiry);
        endMillis = null;
    }

    public Long getRemainingMillis() {
        return endMillis == null ? null : Math.max(0, endMillis - SystemClock.elapsedRealtime());
    }

    public final void expire() {
        endMillis = null;
        PlayerServiceProxy.stopPlayer();
    }
}
