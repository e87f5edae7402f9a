package app.streaming;

public class Pair2 {

    public Object first;
    public Object second;

    public Pair2(Object first, Object second) {

        this.first = first;
        this.second = second;
    }

    public static Pair2 of(Object first, Object second) {

        return new Pair2(first, second);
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
