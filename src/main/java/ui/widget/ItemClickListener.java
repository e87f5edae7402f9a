/*
 * Callback that receives a view and an int position when an item is clicked.
 */
package ui.widget;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
