package com.google.firebase.crashlytics;

import android.util.Log;

/*
 * Stand-in for Firebase Crashlytics (not served): recordException writes the exception to the
 * log instead of sending a report.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e("CrashReport", "recorded exception", throwable);
    }
}
