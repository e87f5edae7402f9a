package ads;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Receives the advertising id, or null when it could not be read.
 */
public interface AdvertisingIdListener {
    void onAdvertisingIdLoaded(AdvertisingIdClient.Info idInfo);
}
