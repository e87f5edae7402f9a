/*
 * Holds the state shared by list entries: label text, image resource, type, ids, an enabled flag
 * and a view slot, with -1 meaning no id or image.
 */
package ui.widget;

import android.view.View;

public abstract class BaseItem implements Item {
    public String text;
    public int imageRes = -1;
    public int type = 0;
    public int tagId = -1;
    public int viewId = -1;
    public boolean enabled = true;
    public View view;

    @Override
    public int getId() {
        return viewId;
    }

    @Override
    public Item setId(int id) {
        // Returns this, so setId can be chained onto a constructor call.
        viewId = id;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
