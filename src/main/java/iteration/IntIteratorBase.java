/*
 * Adapts an int-producing iterator to Iterator<Integer>: next() boxes what nextInt returns.
 */
package iteration;

import java.util.Iterator;

public abstract class IntIteratorBase implements Iterator<Integer> {

    public final Integer next() {
        return nextInt();
    }

    public abstract int nextInt();
}
