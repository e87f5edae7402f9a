/*
 * Class with no fields or methods beyond an empty no-argument constructor.
 */
package player.state;

public class EmptyPlaceholder
{
    public EmptyPlaceholder()
    {

    }
}
