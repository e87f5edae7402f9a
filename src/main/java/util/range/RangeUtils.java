/*
 * Static min, max and clamp helpers for int and long, plus builders for an int interval with an
 * exclusive upper bound and a descending int progression.
 */
package util.range;

public abstract class RangeUtils extends BaseRangeUtils {
    public static final long maxLong(long a, long b) {
        return a >= b ? a : b;
    }

    public static final long minLong(long a, long b) {
        return a <= b ? a : b;
    }

    public static final long coerceInLong(long value, long minimumValue, long maximumValue) {
        // An equal minimum and maximum is allowed and pins every value to that bound; only a
        // reversed pair throws.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " +
                            maximumValue + " is less than minimum " + minimumValue + '.');
        }
        // For example, coerceInLong(15, 0, 10) gives 10 and coerceInLong(-3, 0, 10) gives 0.
        return value < minimumValue ? minimumValue : (value > maximumValue ? maximumValue : value);
    }

    public static final int coerceInInt(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue + " is less " +
                            "than minimum " + minimumValue + '.');
        }
        return value < minimumValue ? minimumValue : (value > maximumValue ? maximumValue : value);
    }

    public static final int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    public static final IntInterval untilInt(int $this$until, int to) {
        // When to is Integer.MIN_VALUE, to - 1 would wrap to Integer.MAX_VALUE, so that case
        // returns the empty interval; untilInt(0, 3) builds 0 to 2.
        if (to <= Integer.MIN_VALUE) {
            return IntInterval.Companion.empty();
        }
        return new IntInterval($this$until, to - 1);
    }

    public static final IntSteppedRange downToInt(int $this$downTo, int to) {
        // A step of -1 makes the progression count down from the receiver toward to.
        return IntSteppedRange.Companion.fromBounds($this$downTo, to, -1);
    }

    public static final int maxInt(int a, int b) {
        return a >= b ? a : b;
    }
}
