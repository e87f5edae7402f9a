package app.security;

import android.app.Activity;

/*
 * Stand-in for the Google Play billing and licence client behind SecurityCheck, which is not
 * served. Billing is not rebuilt: the store is reachable (isValid, isAllowed) but sells nothing, so
 * no purchase is ever added and the player stays unpaid.
 */
public class SecurityCheck {
    public static SecurityCheck instance;

    public static synchronized SecurityCheck getInstance() {
        if (instance == null) {
            instance = new SecurityCheck();
        }
        return instance;
    }

    /** The store's part of the signing-key check; this stand-in holds no key material. */
    public static int computeCheck(int value) {
        return 0;
    }

    public int deriveValue(int value) {
        return computeCheck(value);
    }

    /** Would open the store's purchase flow; there is no store, so nothing is bought. */
    public void register(Activity activity) {
    }

    public boolean isValid() {
        return true;
    }

    public boolean isAllowed() {
        return isValid();
    }
}
