package listener;

import android.view.View;

/**
 * The screen that owns a list adapter: the adapters report taps on their rows here, with the row's
 * position and view. Long presses and the row's action button are optional for a host.
 */
public interface AdapterHost {

    void onItemClick(int position, View view);

    default void onItemLongClick(int position, View view) {
    }

    default void onItemAction(int position, View view) {
    }
}
