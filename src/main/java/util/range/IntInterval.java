/*
 * A step-1 int range ending at the given last; Companion.empty gives first 1 and last 0, so first
 * exceeds last.
 */
package util.range;

public final class IntInterval extends IntSteppedRange {

    public static final Companion Companion = new Companion();

    public IntInterval(int first, int last) {
        super(first, last, 1);
    }

    public static final class Companion {
        public IntInterval empty() {
            return new IntInterval(1, 0);
        }
    }
}
