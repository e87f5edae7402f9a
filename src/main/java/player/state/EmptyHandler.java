/*
 * Class with no state or behavior, only an empty no-argument constructor.
 */
package player.state;

public class EmptyHandler
{
    public EmptyHandler()
    {

    }
}
