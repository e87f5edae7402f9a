/*
 * Lets callers switch lifecycle tracking on or off and push the current activity into the shared
 * ContextState.
 */
package com.appodeal.ads.context

import android.app.Activity

internal object ActivityController {

    /**
     * Taken from ContextStateHolder, so it shares the single lazily created state.
     */
    private val state: ContextState = ContextStateHolder.state

    @JvmName("setEnabled")
    internal fun setEnabled(enabled: Boolean) = state.setLifecycleEnabled(enabled)

    internal fun setActivity(activity: Activity) = state.updateActivity(activity)

}
