// Stand-in for MaterialScrollBar's AlphabetIndicator (not served), under the name the code
// imports: the drag bubble shows the section letter that the list's adapter (an ItemSectioner)
// gives for the row at the handle.
package resources;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ItemSectioner;

import com.turingtechnologies.materialscrollbar.Indicator;

public class ScrollIndicator extends Indicator {

    public ScrollIndicator(Context context) {
        super(context);
    }

    @Override
    public String getTextElement(int position, RecyclerView.Adapter adapter) {
        Character section = ((ItemSectioner) adapter).getSectionChar(position);
        return section != null ? section.toString() : "";
    }
}
