// Stand-in for the Appodeal ads SDK (not served): only the members the app calls. It shows no ad
// and reports every ad as not loaded.
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {

    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static int bannerViewId;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    private Appodeal() {
    }

    public static void setBannerViewId(int viewId) {
        bannerViewId = viewId;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    /** Nothing is shown: returns false. */
    public static boolean show(int adTypes) {
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
    }

    /** No ad can be loaded: a rewarded-video request is answered with a failed load. */
    public static void cache(Activity activity, int adTypes) {
        if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
        }
    }

    public static void destroy(int adTypes) {
        if ((adTypes & REWARDED_VIDEO) != 0) {
            rewardedVideoCallbacks = null;
        }
    }
}
