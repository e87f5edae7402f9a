package anim;

/** The animation AnimationHelper plays by default. */
public final class AnimationResources {
    public static final int defaultAnimation = android.R.anim.fade_in;
}
