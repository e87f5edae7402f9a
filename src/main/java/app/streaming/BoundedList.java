/*
 * LinkedList that holds at most maxSize elements, dropping the oldest from the head after every
 * add.
 */
package app.streaming;

import java.util.LinkedList;

public class BoundedList extends LinkedList {

    public int maxSize;

    public BoundedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(Object object) {
        super.add(object);
        // With maxSize 3, a fourth add removes the first element; with maxSize 0 each add empties
        // the list again.
        while (size() > maxSize) {
            super.remove(); // FIFO (First In First Out)
        }
        return true;
    }
}
