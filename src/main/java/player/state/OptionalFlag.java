/*
 * Holds one final Boolean, which may be true, false or null.
 */
package player.state;

public class OptionalFlag
{
    public final Boolean value;

    public OptionalFlag(Boolean value)
    {
        this.value = value;
    }

    public Boolean getValue()
    {
        return value;
    }
}
