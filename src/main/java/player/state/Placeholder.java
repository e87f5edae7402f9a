/*
 * Class with no fields or methods beyond an empty constructor.
 */
package player.state;

public class Placeholder
{
    public Placeholder()
    {
    }
}
