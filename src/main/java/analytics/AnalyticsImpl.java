/*
 * Sends analytics events to a measurement SDK once they pass the EventValidator checks, and keeps
 * an event handler for each origin that has a listener. getInstance lazily builds one shared
 * AnalyticsImpl around an SDK obtained from the context and a bundle, so callers share the same
 * listeners map. registerListener wraps the caller's callback in a FiamEventHandler or
 * ClxEventHandler bound to that same SDK and stores it under its origin, refusing an origin that
 * already has one. logEvent validates, lets EventValidator prepare the params and forwards them.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzdf;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import core.DataCollectionEvent;
import core.LibraryManager;

import app.async.TaskDispatcher;

import connector.ClxEventHandler;
import connector.EventValidator;
import connector.FiamEventHandler;

/**
 * Forwards validated events to the measurement SDK and keeps one listener per origin.
 */
public class AnalyticsImpl implements AnalyticsApi {

    /**
     * Volatile, so the unlocked read in getInstance sees a fully built instance that another
     * thread published inside the lock.
     */
    public static volatile AnalyticsApi instance;

    public final AppMeasurementSdk measurementSdk;
    /**
     * Keyed by origin, e.g. "fiam" to its FiamEventHandler; being a ConcurrentHashMap it rejects
     * null keys and values.
     */
    public final Map listeners;

    public AnalyticsImpl(AppMeasurementSdk measurementSdk) {
        Preconditions.checkNotNull(measurementSdk);

        this.measurementSdk = measurementSdk;

        listeners = new ConcurrentHashMap();
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static AnalyticsApi getInstance(
            LibraryManager libraryManager,
            Context context,
            TaskDispatcher dispatcher) {

        Preconditions.checkNotNull(libraryManager);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(dispatcher);
        Preconditions.checkNotNull(context.getApplicationContext());

        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (AnalyticsImpl.class) {
                if (instance == null) {
                    // Stays empty unless libraryManager reports the default instance, in which
                    // case it carries the data collection default to the SDK.
                    Bundle bundle = new Bundle(1);
                    if (libraryManager.isDefaultInstance()) {
                        dispatcher.execute(
                                DataCollectionEvent.class,
                                Runnable::run,
                                event -> {
                                    throw null;
                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled", libraryManager.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new AnalyticsImpl(
                                    zzdf.zza(
                                            context,
                                            null,
                                            null,
                                            null,
                                            bundle).zzb());
                }
            }
        }
        return instance;
    }

    @Override
    public AnalyticsApi.Registration registerListener(
            String origin, AnalyticsApi.EventListener eventListener) {
        Preconditions.checkNotNull(eventListener);
        if (!EventValidator.isValidOrigin(origin)) {
            // Invalid origin. Skip registration.
            return null;
        }
        if (hasListener(origin)) {
            // Listener already registered.
            return null;
        }
        // Only "fiam" and "clx" get a handler; any other origin that passed validation leaves
        // listener null and is refused below.
        Object listener = null;
        if ("fiam".equals(origin)) {
            listener = new FiamEventHandler(measurementSdk, eventListener);
        } else if ("clx".equals(origin)) {
            listener = new ClxEventHandler(measurementSdk, eventListener);
        }
        if (listener == null) {
            // Unsupported origin. Skip registration.
            return null;
        }
        listeners.put(origin, listener);
        // The handle carries no state; the handler itself lives on in listeners under its origin.
        return new AnalyticsApi.Registration() {};
    }

    public final boolean hasListener(String origin) {
        // An empty origin counts as having no listener.
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }

    /**
     * Sends the event to AppMeasurement if it is valid.
     */
    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params becomes an empty Bundle, so the validators and prepareParams always have
        // an object to read.
        if (params == null) {
            params = new Bundle();
        }

        // Simple sanity checks first.
        if (!EventValidator.isValidOrigin(origin)) {
            return;
        }

        if (!EventValidator.isValidEvent(name, params)) {
            return;
        }

        if (!EventValidator.isValidOriginEvent(origin, name, params)) {
            return;
        }

        // Runs only after all three checks pass; prepareParams returns nothing, so whatever it
        // adjusts is done in params itself before the SDK receives it.
        EventValidator.prepareParams(origin, name, params);

        measurementSdk.logEvent(origin, name, params);
    }
}
