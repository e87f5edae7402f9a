/*
 * Collects the ValueListener views inside a view tree and pushes one float value to each of them.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import app.fragment.ValueListener;

public abstract class ViewHelper {

    /**
     * Calls each listener in list order with the same value; an empty list does nothing.
     */
    public static void applyFloat(List<ValueListener> targets, float value){
        if (!targets.isEmpty()) {
            for (ValueListener valueListener : targets) {
                valueListener.onValueChanged(value);
            }
        }
    }

    public static List<ValueListener> findMatchingViews(View view){
        List<ValueListener> matchingViews = new LinkedList<>();

        LinkedList<View> viewsToTraverse = new LinkedList<>();
        viewsToTraverse.add(view);

        while (!viewsToTraverse.isEmpty()){
            // Breadth-first walk over the queue; a matching view is collected, but its own
            // children are not searched even if it is also a ViewGroup.
            View nextView = viewsToTraverse.remove();
            if (nextView instanceof ValueListener) {
                ValueListener match = (ValueListener ) nextView;
                matchingViews.add(match);
            } else if(nextView instanceof ViewGroup){
                ViewGroup nextViewGroup = (ViewGroup) nextView;
                // Children are queued from last to first, so siblings come out in reverse index
                // order, e.g. children 0, 1, 2 are visited as 2, 1, 0.
                for (int i=nextViewGroup.getChildCount() - 1; i >= 0; i--) {
                    viewsToTraverse.add(nextViewGroup.getChildAt(i));
                }
            }
        }

        return matchingViews;
    }

}
