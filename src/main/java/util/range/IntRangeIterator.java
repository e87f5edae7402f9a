/*
 * Steps through an int progression from first to last by step, counting up or down by the step's
 * sign.
 */
package util.range;

import java.util.NoSuchElementException;

import iteration.IntIteratorBase;

public final class IntRangeIterator extends IntIteratorBase {

    public final int step;

    public final int last;

    public boolean hasMore;

    public int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        // An empty range sets nextValue to last, so a first nextInt call takes the last branch and
        // throws.
        this.nextValue = this.hasMore ? first : last;
    }

    public boolean hasNext() {
        return hasMore;
    }

    public int nextInt() {
        int value = nextValue;
        // Stops only on an exact match, so last must equal first plus whole steps; for example, 1
        // to 7 by 3 yields 1, 4, 7.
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
