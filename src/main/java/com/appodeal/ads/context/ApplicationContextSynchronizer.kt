/*
 * Sends the application context from the ContextProvider synchronizer into the shared lazy
 * ApplicationContextHolder instance.
 */
package com.appodeal.ads.context

import android.content.Context
import com.appodeal.ads.modules.common.internal.context.ContextProvider

internal object ApplicationContextSynchronizer : ContextProvider.Synchronizer {

    /**
     * Reading this forces creation of the shared holder.
     */
    private val contextHolder = ApplicationContextHolder.contextHolder

    override fun setApplicationContext(applicationContext: Context) {
        contextHolder.setApplicationContext(applicationContext)
    }
}
