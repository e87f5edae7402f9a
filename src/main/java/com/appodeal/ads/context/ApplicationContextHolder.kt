/*
 * Creates the application context holder lazily, once, on first access.
 */
package com.appodeal.ads.context

internal object ApplicationContextHolder {

    private val contextLazy = lazy { ApplicationContextHolderImpl(0) }

    val contextHolder: ApplicationContextHolderImpl get() = contextLazy.value
}
