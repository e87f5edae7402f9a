package player.state;

/**
 * An event without data.
 */
public class ImportFinishedEvent
{
}
