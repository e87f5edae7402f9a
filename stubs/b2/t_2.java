package b2;

import android.util.Log;

/*
 * Stand-in for Firebase Crashlytics (not served): recordException (k) writes the exception to the
 * log instead of sending a report.
 */
public class t_2 {
    private static final t_2 instance = new t_2();

    /** getInstance */
    public static t_2 z() {
        return instance;
    }

    /** recordException */
    public void k(Throwable throwable) {
        Log.e("CrashReport", "recorded exception", throwable);
    }
}
