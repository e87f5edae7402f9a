package player.state;

/**
 * Asks the play queue to send its items to the media session again.
 */
public class QueueRefreshEvent
{
}
