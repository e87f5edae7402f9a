package analytics;

import android.os.Bundle;

/**
 * Logs events to the measurement SDK and registers listeners for event origins.
 */
public interface AnalyticsApi {

    /**
     * Log an event.
     *
     * @param origin the event origin
     * @param name  the event name
     * @param params the event parameters
     */
    void logEvent(String origin, String name, Bundle params);

    /**
     * Handle returned by {@link AnalyticsApi#registerListener}.
     */
    interface Registration {}

    /**
     * A callback that receives the events of a registered origin.
     */
    interface EventListener {
        /**
         * Wrapped in a per-origin handler by AnalyticsImpl, so only "fiam" and "clx" listeners are
         * kept.
         */
        void onEvent(int event, Bundle state);
    }

    /**
     * Registers a listener for the events of `origin`.
     *
     * @param origin        The origin whose events are listened for, e.g. "fiam".
     * @param eventListener A callback that will receive the events.
     * @return An instance of {@link Registration}, or null if the origin is not supported or
     * already has a listener.
     */
    Registration registerListener(String origin, EventListener eventListener);
}
