/*
 * Loads an AdMob native ad through AdLoader and shows it as a banner. load builds the loader from
 * the key and request in the network params. The native-ad callback stores the ad, inflates and
 * binds the view and reports it with a size. NativeBannerListener sends clicks and load failures
 * to the same callback. onDestroy releases whatever the load stored.
 */
package com.appodeal.ads.adapters.admobnative.banner

import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.appodeal.ads.adapters.admob.R
import com.appodeal.ads.adapters.admob.unified.UnifiedAdmobNetwork
import com.appodeal.ads.adapters.admob.unified.UnifiedAdmobRequestParams
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedBanner
import com.appodeal.ads.unified.UnifiedBannerCallback
import com.appodeal.ads.unified.UnifiedBannerParams
import com.appodeal.ads.utils.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class NativeBannerAdapter : UnifiedBanner<UnifiedAdmobRequestParams>() {

    /**
     * Both fields are set only inside the native-ad callback and cleared by onDestroy, so they
     * stay null until an ad arrives.
     */
    private var adView: NativeAdView? = null
    private var nativeAd: NativeAd? = null

    override fun load(
        contextProvider: ContextProvider,
        params: UnifiedBannerParams,
        networkParams: UnifiedAdmobRequestParams,
        callback: UnifiedBannerCallback,
    ) {
        val context = contextProvider.applicationContext
        // Requests a single image and asks the SDK to fetch image assets itself rather than hand
        // back only their URLs.
        val options = NativeAdOptions.Builder()
            .setReturnUrlsForImageAssets(false)
            .setRequestMultipleImages(false)

        val adLoader = AdLoader.Builder(context, networkParams.key)
            .forNativeAd { loadedNativeAd ->
                try {
                    nativeAd = loadedNativeAd
                    adView =
                        LayoutInflater.from(context).inflate(R.layout.apd_admob_banner, null)
                                // If the inflated root is not a NativeAdView, the safe cast gives
                                // null, binding is skipped and onAdLoaded still receives a null
                                // view.
                                as? NativeAdView
                    adView?.let { NativeBannerAdBinder.bind(it, loadedNativeAd) }

                    // Leaderboard placements get a fixed 728 by 90 size. Otherwise the width is
                    // MATCH_PARENT (-1), which fills the container, and the height is 50.
                    val (width, height) = if (params.needLeaderBoard(context)) 728 to 90 else MATCH_PARENT to 50

                    callback.onAdLoaded(adView, width, height)
                } catch (exception: Exception) {
                    Log.log(exception)
                    callback.onAdLoadFailed(LoadingError.InternalError)
                }
            }
            .withAdListener(NativeBannerListener(callback))
            .withNativeAdOptions(options.build())
            .build()
        val request: AdRequest = networkParams.request
        // Returns at once; the result arrives later through forNativeAd or through the listener.
        adLoader.loadAd(request)
    }

    override fun onDestroy() {
        // Destroys the ad before the view and nulls both, so a repeated call finds nothing left to
        // release.
        nativeAd?.destroy()
        nativeAd = null
        adView?.destroy()
        adView?.removeAllViews()
        adView = null
    }

    class NativeBannerListener(
        private val callback: UnifiedBannerCallback,
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()
            callback.onAdClicked()
        }

        /**
         * Opening the ad is also reported as a click, so both AdMob events end in onAdClicked.
         */
        override fun onAdOpened() {
            super.onAdOpened()
            callback.onAdClicked()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            // Logs AdMob's raw message and code before mapping the error to the SDK's own loading
            // error.
            callback.printError(error.message, error.code)
            callback.onAdLoadFailed(UnifiedAdmobNetwork.mapError(error))
        }
    }
}
