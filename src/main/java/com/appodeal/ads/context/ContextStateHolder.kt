/*
 * Creates one ContextState with ProviderConstants on first access and shares it.
 */
package com.appodeal.ads.context

internal object ContextStateHolder {

    private val stateLazy = lazy { ContextState(ProviderConstants) }

    val state: ContextState get() = stateLazy.value
}
