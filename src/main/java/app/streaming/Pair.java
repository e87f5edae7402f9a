/*
 * A mutable holder of two untyped values. of does the same as the constructor, and callers must
 * cast what they read back.
 */
package app.streaming;

public class Pair {

    public Object first;
    public Object second;

    public Pair(Object first, Object second) {

        this.first = first;
        this.second = second;
    }

    public static Pair of(Object first, Object second) {

        return new Pair(first, second);
    }

    //region Getters & setters

    public Object getFirst() {

        return first;
    }

    public void setFirst(Object first) {

        this.first = first;
    }

    public void setSecond(Object second) {

        this.second = second;
    }

    public Object getSecond() {

        return second;
    }

    //endregion
}
