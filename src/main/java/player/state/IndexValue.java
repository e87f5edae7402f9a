/*
 * Holds one final int set at construction and read back through getValue.
 */
package player.state;

public class IndexValue
{
    public final int value;

    public IndexValue(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
