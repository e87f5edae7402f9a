package ads;

import com.appodeal.ads.Appodeal;

/**
 * Shows the banner ad in the view last named by Appodeal.setBannerViewId. The screens call it
 * under both names.
 */
public final class AdBanner {

    private AdBanner() {
    }

    public static void show() {
        Appodeal.show(Appodeal.BANNER_VIEW);
    }

    public static void showBanner() {
        show();
    }
}
