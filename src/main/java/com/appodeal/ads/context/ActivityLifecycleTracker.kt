/*
 * Listens to application activity and configuration callbacks. It keeps the holder's weak
 * reference pointing at the resumed activity and publishes every pause, destroy, resume and
 * configuration change as an ActivityProvider.State.
 */
package com.appodeal.ads.context

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import com.appodeal.ads.modules.common.internal.context.ActivityProvider
import java.lang.ref.WeakReference

internal class ActivityLifecycleTracker constructor(
    private val activityHolder: ActivityHolder
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // Clears only when the reference still names this activity. The old activity's destroy can
        // come after a newer one has resumed, and then the newer reference stays in place.
        if (activityHolder.activityReference?.get() == activity) {
            activityHolder.activityReference = null
        }

        // Publishes the state even when the reference belonged to another activity.
        activityHolder.state.update(ActivityProvider.State.Destroyed(WeakReference(activity)))
    }

    override fun onActivityPaused(activity: Activity) {
        // Same check as in onActivityDestroyed, so a pause only empties a reference that names
        // this activity.
        if (activityHolder.activityReference?.get() == activity) {
            activityHolder.activityReference = null
        }

        activityHolder.state.update(ActivityProvider.State.Paused(WeakReference(activity)))
    }

    override fun onActivityResumed(activity: Activity) {
        // One weak reference is shared by the holder and the Resumed state, so neither keeps the
        // activity alive.
        val activityWeakReference = WeakReference(activity)
        activityHolder.activityReference = activityWeakReference

        activityHolder.state.update(ActivityProvider.State.Resumed(activityWeakReference))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        activityHolder.state.update(ActivityProvider.State.ConfigurationChanged(newConfig))
    }

    override fun onLowMemory() = Unit
}
