/*
 * Steps through a long progression from first to last by step, counting up or down by the step's
 * sign.
 */
package util.range;

import java.util.NoSuchElementException;

import iteration.LongIteratorBase;

public final class LongRangeIterator extends LongIteratorBase {

    public final long step;

    public final long last;

    public boolean hasMore;

    public long nextValue;

    public LongRangeIterator(long first, long last, long step) {
        this.step = step;
        this.last = last;
        // Empty when first lies past last in the step's direction, for example first 5, last 1,
        // step 1.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = this.hasMore ? first : last;
    }

    public boolean hasNext() {
        return hasMore;
    }

    public long nextLong() {
        long value = nextValue;
        // Stops only when nextValue equals last, so last must be reachable from first in whole
        // steps; a second call at last throws.
        if (value == last) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            nextValue += step;
        }

        return value;
    }
}
