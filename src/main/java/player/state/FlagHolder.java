/*
 * Holds a public, mutable boolean flag that is also read through getFlag.
 */
package player.state;

public class FlagHolder
{
    public boolean flag;

    public FlagHolder(boolean flag)
    {
        this.flag = flag;
    }

    public boolean getFlag()
    {
        return flag;
    }
}
