package util.range;

public class IntSteppedRange {

    public static final Companion Companion = new Companion();

    public final int first;

    public final int last;

    public final int step;

    public IntSteppedRange(int first, int end, int step) {
        this.first = first;
        this.step = step;
        // last is the last value reached from first in whole steps, not beyond end.
        this.last = step > 0 ? (first >= end ? end : end - Math.floorMod(end - first, step))
                : (first <= end ? end : end + Math.floorMod(first - end, -step));
    }

    public static final class Companion {
        public IntSteppedRange fromBounds(int first, int end, int step) {
            return new IntSteppedRange(first, end, step);
        }
    }
}
