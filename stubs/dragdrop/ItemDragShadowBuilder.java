// Stand-in for DragSortAdapter's shadow builder (com.makeramen:dragsortadapter, not served): the dragged
// row's own image, held at the point where it was touched.
package dragdrop;

import android.graphics.Point;
import android.view.View;

public class ItemDragShadowBuilder extends View.DragShadowBuilder {
    private final Point touchPoint;

    public ItemDragShadowBuilder(View view, Point touchPoint) {
        super(view);
        this.touchPoint = touchPoint;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        outShadowTouchPoint.set(touchPoint.x, touchPoint.y);
    }
}
