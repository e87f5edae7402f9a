/*
 * Adapts a long-producing iterator to Iterator<Long>: next() boxes what nextLong returns.
 */
package iteration;

import java.util.Iterator;

public abstract class LongIteratorBase implements Iterator<Long> {

    public final Long next() {
        return nextLong();
    }

    public abstract long nextLong();
}
