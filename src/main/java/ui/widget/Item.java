/*
 * Contract for list entries: build a view, carry an id and report whether it is enabled.
 */
package ui.widget;

import android.content.Context;
import android.view.View;

public interface Item {
    View createView(Context context);

    int getId();
    Item setId(int id);

    boolean isEnabled();
}
