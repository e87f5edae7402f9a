package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Static helpers that show a view's tooltip as a short Toast on long press.
 */
public abstract class TooltipUtils {

    /**
     * Shows a tooltip-like Toast when the user long-presses a view.
     *
     * @param view The view which has a long-click listener attached. The
     *            view must have a content description of the tooltip message.
     */
    public static void attachDescriptionTooltip(View view) {
        // This replaces any long-click listener already set on the view.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence tooltip = view.getContentDescription();
                // Returning false for an empty description leaves the long press unconsumed, so
                // other handling can still run.
                return showTooltipOnLongClick(view, tooltip);
            }
        });
    }

    /**
     * Shows nothing and returns false for a null or empty tooltip; otherwise centres the Toast
     * horizontally on the view.
     */
    public static boolean showTooltip(View view, CharSequence tooltip) {
        if (TextUtils.isEmpty(tooltip)) {
            return false;
        }

        // get the location of the view and window visible rect
        int[] screenPos = new int[2]; // origin is device display
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        // calculate the view's center location on the screen
        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // Example: a view at x=100 with width 60 gives midX=130.
        final int midX = screenPos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // set yOffset to 48dp of pixels (dependent on density of screen)
        final int yOffset = (int) (48 * context.getResources().getDisplayMetrics().density);

        // display the text Toast on the screen
        Toast toast = Toast.makeText(context, tooltip, Toast.LENGTH_SHORT);

        // When the view's top is within yOffset of the screen top, the Toast goes below the view,
        // since placing it above would leave the screen.
        if (screenPos[1] < yOffset) {
            // if near the top of the screen, show toast below
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + height);
        } else {
            // show near the long pressed item
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - yOffset);
        }

        toast.show();
        return true;
    }

    public static void attachResourceTooltip(View view, final int resourceID) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The string is looked up on every long press, not once when the listener is
                // attached.
                CharSequence tooltip = view.getContext().getString(resourceID);
                return showTooltipOnLongClick(view, tooltip);
            }
        });
    }

    /**
     * Shows a tooltip-like Toast for a long-pressed view. Returns false if the tooltip is
     * empty or null.
     *
     * @param view The view which has a long-click listener attached.
     */
    public static boolean showTooltipOnLongClick(View view, CharSequence tooltip) {
        return showTooltip(view, tooltip);
    }
}
