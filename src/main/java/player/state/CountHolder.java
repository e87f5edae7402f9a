/*
 * Holds a public, mutable int count that is also read through getCount.
 */
package player.state;

public class CountHolder
{
    public int count;

    public CountHolder(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }
}
