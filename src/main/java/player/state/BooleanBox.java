/*
 * Holds one final Boolean reference, which may be null.
 */
package player.state;

public class BooleanBox
{
    public final Boolean value;

    public BooleanBox(Boolean value)
    {
        this.value = value;
    }

    public Boolean getValue()
    {
        return value;
    }
}
