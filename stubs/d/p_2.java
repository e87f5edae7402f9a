package d;

/*
 * Stand-in for Amplify's MaximumCountRule (see J.e_2): the prompt is allowed while the event
 * happened fewer times than the maximum.
 */
public class p_2 implements EventRule<Integer> {
    public final int maximumCount;

    public p_2(int maximumCount) {
        this.maximumCount = maximumCount;
    }

    @Override
    public boolean allows(Integer count) {
        return count < maximumCount;
    }
}
