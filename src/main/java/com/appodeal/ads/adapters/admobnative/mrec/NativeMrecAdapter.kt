/*
 * Loads an AdMob native ad through AdLoader and shows it as an MREC. It follows the same path as
 * the native banner adapter and uses the same banner layout, but it reports the bound view with no
 * size. load builds the loader from the network params' key and request. The native-ad callback
 * stores the ad and view for onDestroy, and NativeMrecListener sends clicks and load failures to
 * the callback.
 */
package com.appodeal.ads.adapters.admobnative.mrec

import android.view.LayoutInflater
import com.appodeal.ads.adapters.admob.R
import com.appodeal.ads.adapters.admob.unified.UnifiedAdmobNetwork
import com.appodeal.ads.adapters.admob.unified.UnifiedAdmobRequestParams
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedMrec
import com.appodeal.ads.unified.UnifiedMrecCallback
import com.appodeal.ads.unified.UnifiedMrecParams
import com.appodeal.ads.utils.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class NativeMrecAdapter : UnifiedMrec<UnifiedAdmobRequestParams>() {

    /**
     * Filled only when an ad is delivered and emptied by onDestroy.
     */
    private var adView: NativeAdView? = null
    private var nativeAd: NativeAd? = null

    override fun load(
        contextProvider: ContextProvider,
        params: UnifiedMrecParams,
        networkParams: UnifiedAdmobRequestParams,
        callback: UnifiedMrecCallback,
    ) {
        val context = contextProvider.applicationContext
        // Requests one image and asks the SDK to fetch image assets instead of returning their
        // URLs.
        val options = NativeAdOptions.Builder()
            .setReturnUrlsForImageAssets(false)
            .setRequestMultipleImages(false)

        val adLoader = AdLoader.Builder(context, networkParams.key)
            .forNativeAd { loadedNativeAd ->
                try {
                    nativeAd = loadedNativeAd
                    adView =
                        LayoutInflater.from(context).inflate(R.layout.apd_admob_banner, null)
                                // When the layout root is not a NativeAdView this yields null;
                                // binding is skipped and onAdLoaded gets null.
                                as? NativeAdView
                    adView?.let { NativeMrecAdBinder.bind(it, loadedNativeAd) }
                    // No size is passed, unlike the banner path, so sizing is left to the
                    // callback's receiver.
                    callback.onAdLoaded(adView)
                } catch (exception: Exception) {
                    Log.log(exception)
                    callback.onAdLoadFailed(LoadingError.InternalError)
                }
            }
            .withAdListener(NativeMrecListener(callback))
            .withNativeAdOptions(options.build())
            .build()
        val request: AdRequest = networkParams.request
        // Asynchronous; nothing is reported from load itself.
        adLoader.loadAd(request)
    }

    override fun onDestroy() {
        // The ad goes first, then the view, and both references are nulled so a second call is a
        // no-op.
        nativeAd?.destroy()
        nativeAd = null
        adView?.destroy()
        adView?.removeAllViews()
        adView = null
    }

    class NativeMrecListener(
        private val callback: UnifiedMrecCallback,
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()
            callback.onAdClicked()
        }

        override fun onAdOpened() {
            super.onAdOpened()
            // An opened ad counts as a click as well.
            callback.onAdClicked()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            // Prints AdMob's message and code, then reports the mapped error.
            callback.printError(error.message, error.code)
            callback.onAdLoadFailed(UnifiedAdmobNetwork.mapError(error))
        }
    }
}
