package ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import reveal.RevealMenu;

/**
 * Opens and closes the menu items by moving them away from and back to a center point.
 */
public class ViewTransitionAnimator extends AnimationBase {

    public boolean active;

    /**
     * Creates a new instance.
     */
    public ViewTransitionAnimator() {
        super();
        // Starts inactive. Opening and closing both set it to true.
        setActive(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void animateOpen(Point point) {
        super.animateOpen(point);

        setActive(true);
        // Only the first item (i == 0) gets the whole-animation end listener. Every item runs for
        // 400 ms, so that single end stands for the group and is reported once.
        for (int i = 0; i < menu.getItems().size();
             i++) {
            animateItemOpening(point, (RevealMenu.RevealItem) menu.getItems()
                    .get(i), i == 0);
        }

        if ( menu.hasCenterView()) {
            animateCenter(point);
        }
    }

    /**
     * Animates center element for {@link #animateOpen(android.graphics.Point)}.
     *
     * @param point center point
     */
    public final void animateCenter(Point point) {
        final View view =  menu.getCenterView();
        // The center grows to 3.5 item sizes. With an item size of 40, the target is 140. A
        // 70-pixel-wide view then scales to 2.0. The view must be laid out: a width of 0 gives an
        // infinite scale.
        final float targetSize = 3.5f *  menu.getItemSize();
        view.setAlpha(1f);
        // Centers the view on the point. The width and height are halved with integer division.
        view.setX(point.x - view.getWidth() / 2);
        view.setY(point.y - view.getHeight() / 2);
        // The scale starts from zero, so the view grows out of the point.
        view.setScaleX(0);
        view.setScaleY(0);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, targetSize
                / view.getWidth());
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, targetSize
                / view.getHeight());
        final ObjectAnimator openHead = ObjectAnimator.ofPropertyValuesHolder(view,
                pvhX, pvhY);
        openHead.setDuration(400);
        openHead.setInterpolator(new AccelerateDecelerateInterpolator());
        openHead.start();
    }

    /* (non-Javadoc)
     * @see ui.animation.AnimationBase#isActive()
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Animates center element for {@link #animateClose(android.graphics.Point)}.
     */
    public final void animateCollapse() {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);
        final ObjectAnimator openHead = ObjectAnimator.ofPropertyValuesHolder(
                 menu.getCenterView(), pvhX, pvhY);
        // 480 ms, so the center shrinks for longer than the 400 ms item animations.
        openHead.setDuration(480);
        openHead.setInterpolator(new AccelerateDecelerateInterpolator());
        openHead.start();
    }

    /* (non-Javadoc)
     * @see ui.animation.AnimationBase#setActive(boolean)
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Animates an item back to the center point for {@link #animateClose(android.graphics.Point)}.
     *
     * @param point center point
     * @param item item to animate
     * @param removeLayout true to also add the listener for the end of the whole animation
     */
    public final void animateItemClosing(Point point, RevealMenu.RevealItem item,
            boolean removeLayout) {
        // The target is the negated opening offset. With item.x 300, point.x 200 and width 40,
        // opening goes to 120 and closing goes to -120.
        PropertyValuesHolder pvhX = PropertyValuesHolder
                .ofFloat(View.TRANSLATION_X,
					(float) -(item.x - point.x + item.width / 2f));
        PropertyValuesHolder pvhY = PropertyValuesHolder
                .ofFloat(View.TRANSLATION_Y,
					(float) -(item.y - point.y + item.height / 2f));
        // Closing ends at 180 degrees. Opening ends at 360.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION,
                180);
        final ObjectAnimator openHead = ObjectAnimator.ofPropertyValuesHolder(
                item.view, pvhX, pvhY, pvhR);
        openHead.setDuration(400);
        openHead.setInterpolator(new AccelerateDecelerateInterpolator());
        openHead.addListener(new ItemAnimationListener(
                item, AnimationState.CLOSING));
        // Only the item flagged here reports the end of the whole animation to the container and
        // the state listener.
        if (removeLayout) {
            openHead.addListener(new AnimationEndListener(getContainer(),
                    AnimationState.CLOSING, getStateListener()));
        }
        openHead.start();
    }

    /**
     * Animates an item to be visible for {@link #animateOpen(android.graphics.Point)}.
     *
     * @param point center point
     * @param item item to animate
     * @param removeLayout true to also add the listener for the end of the whole animation
     */
    public final void animateItemOpening(Point point, RevealMenu.RevealItem item,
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
        openHead.addListener(new ItemAnimationListener(item, AnimationState.OPENING));
        if (removeLayout) {
            openHead.addListener(new AnimationEndListener(
                    getContainer(), AnimationState.OPENING, getStateListener()));
        }
        openHead.start();
    }

    /**
     * Listener called on item animation end.
     */
    public class ItemAnimationListener implements Animator.AnimatorListener {

        public RevealMenu.RevealItem item;
        public AnimationState state;

        /**
         * Creates a new ItemAnimationListener.
         *
         * @param item animated item
         * @param state current animation state
         */
        public ItemAnimationListener(RevealMenu.RevealItem item,
                AnimationState state) {
            super();
            this.item = item;
            this.state = state;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Each item listener reports its item's end with the state it was created with.
            onItemAnimationEnd(item, state);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animation is finished like a completed one, so the item still reaches
            // its end state.
            onItemAnimationEnd(item, state);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /* (non-Javadoc)
     * @see ui.animation.AnimationBase#animateClose(android.graphics.Point)
     */
    @Override
    public void animateClose(Point origin) {

        super.animateOpen(origin);

        // Marked active again. The loop gives the end listener only to the first item, as in
        // animateOpen.
        setActive(true);
        for (int i = 0; i < menu.getItems().size();
                 i++) {
            animateItemClosing(origin, (RevealMenu.RevealItem) menu
                    .getItems().get(i), i == 0);
        }

        if ( menu.hasCenterView()) {
            animateCollapse();
        }
    }
}
