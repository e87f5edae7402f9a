package player.state;

/**
 * Posted when the app closes, so the parts that run in the background let go.
 */
public class StopEvent
{
}
