/*
 * Pairs two public, mutable long values, start and end, each read back through its own getter.
 */
package player.state;

public class LongRange
{
    public long start;
    public long end;

    public LongRange(long start, long end)
    {
        this.start = start;
        this.end = end;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

}
