/*
 * Holds one final int set at construction and read back through getValue.
 */
package player.state;

public class CounterValue
{
    public final int value;

    public CounterValue(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
