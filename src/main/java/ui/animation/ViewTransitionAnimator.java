package ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.animation.MenuAnimationHandler;

/**
 * Opens and closes the menu items by moving them away from and back to a center point.
 */
public class ViewTransitionAnimator extends MenuAnimationHandler {

    public boolean active;

    /**
     * Creates a new instance.
     */
    public ViewTransitionAnimator() {
        super();
        // Starts inactive. Opening and closing both set it to true.
        setAnimating(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void animateMenuOpening(Point point) {
        super.animateMenuOpening(point);

        setAnimating(true);
        // Only the first item (i == 0) gets the whole-animation end listener. Every item runs for
        // 400 ms, so that single end stands for the group and is reported once.
        for (int i = 0; i < menu.getSubActionItems().size();
             i++) {
            animateItemOpening(point, menu.getSubActionItems()
                    .get(i), i == 0);
        }

    }

    /* (non-Javadoc)
     * @see MenuAnimationHandler#isAnimating()
     */
    @Override
    public boolean isAnimating() {
        return active;
    }

    /* (non-Javadoc)
     * @see MenuAnimationHandler#setAnimating(boolean)
     */
    @Override
    public void setAnimating(boolean active) {
        this.active = active;
    }

    /**
     * Animates an item back to the center point for {@link #animateMenuClosing(android.graphics.Point)}.
     *
     * @param point center point
     * @param item item to animate
     * @param removeLayout true to also add the listener for the end of the whole animation
     */
    public final void animateItemClosing(Point point, FloatingActionMenu.Item item,
            boolean removeLayout) {
        // The target is the negated opening offset. With item.x 300, point.x 200 and width 40,
        // opening goes to 120 and closing goes to -120.
        PropertyValuesHolder pvhX = PropertyValuesHolder
                .ofFloat(View.TRANSLATION_X,
					-(item.x - point.x + item.width / 2f));
        PropertyValuesHolder pvhY = PropertyValuesHolder
                .ofFloat(View.TRANSLATION_Y,
					-(item.y - point.y + item.height / 2f));
        // Closing ends at 180 degrees. Opening ends at 360.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION,
                180);
        final ObjectAnimator openHead = ObjectAnimator.ofPropertyValuesHolder(
                item.view, pvhX, pvhY, pvhR);
        openHead.setDuration(400);
        openHead.setInterpolator(new AccelerateDecelerateInterpolator());
        openHead.addListener(new ItemAnimationListener(
                item, ActionType.CLOSING));
        // Only the item flagged here reports the end of the whole animation to the container and
        // the state listener.
        if (removeLayout) {
            openHead.addListener(new LastAnimationListener());
        }
        openHead.start();
    }

    /**
     * Animates an item to be visible for {@link #animateMenuOpening(android.graphics.Point)}.
     *
     * @param point center point
     * @param item item to animate
     * @param removeLayout true to also add the listener for the end of the whole animation
     */
    public final void animateItemOpening(Point point, FloatingActionMenu.Item item,
            boolean removeLayout) {
        item.view.setAlpha(1f);
        // Starts at a half turn, so opening spins each item 180 degrees up to 360.
        item.view.setRotation(180);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
                View.TRANSLATION_X, item.x - point.x + item.width / 2);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y, item.y - point.y + item.height / 2);
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(
                View.ROTATION, 360);
        final ObjectAnimator openHead = ObjectAnimator.ofPropertyValuesHolder(
                item.view, pvhX, pvhY, pvhR);
        openHead.setDuration(400);
        openHead.setInterpolator(new AccelerateDecelerateInterpolator());
        openHead.addListener(new ItemAnimationListener(item, ActionType.OPENING));
        if (removeLayout) {
            openHead.addListener(new LastAnimationListener());
        }
        openHead.start();
    }

    /**
     * Listener called on item animation end.
     */
    public class ItemAnimationListener implements Animator.AnimatorListener {

        public FloatingActionMenu.Item item;
        public ActionType state;

        /**
         * Creates a new ItemAnimationListener.
         *
         * @param item animated item
         * @param state current animation state
         */
        public ItemAnimationListener(FloatingActionMenu.Item item,
                ActionType state) {
            super();
            this.item = item;
            this.state = state;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Each item listener reports its item's end with the state it was created with.
            restoreSubActionViewAfterAnimation(item, state);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animation is finished like a completed one, so the item still reaches
            // its end state.
            restoreSubActionViewAfterAnimation(item, state);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /* (non-Javadoc)
     * @see MenuAnimationHandler#animateMenuClosing(android.graphics.Point)
     */
    @Override
    public void animateMenuClosing(Point origin) {

        super.animateMenuOpening(origin);

        // Marked active again. The loop gives the end listener only to the first item, as in
        // animateMenuOpening.
        setAnimating(true);
        for (int i = 0; i < menu.getSubActionItems().size();
                 i++) {
            animateItemClosing(origin, menu
                    .getSubActionItems().get(i), i == 0);
        }
    }
}
