/*
 * A disabled placeholder entry of type 2 whose view is built once and then reused.
 */
package ui.widget;

import android.content.Context;
import android.view.View;

import views.CustomItemView;

public class SpacerItem extends BaseItem {

    public SpacerItem() {
        super();
        this.type = 2;
        setId(-1);
        this.enabled = false;
    }

    @Override
    public View createView(Context context) {
        // Later calls return this cached view, whatever context they pass.
        if (view == null)
            view = new CustomItemView(context);
        return view;
    }

}
