/*
 * Accepts listeners, which are handed a Provider through onValue.
 */
package callbacks;

public interface ProviderRegistry {

    void register(Listener listener);

    interface Listener {

        void onValue(Provider provider);

    }

}
