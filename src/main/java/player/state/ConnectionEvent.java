/*
 * Names the two connection events; getAll returns connect then disconnect.
 */
package player.state;

public enum ConnectionEvent
{
    connect,
    disconnect;

    public static ConnectionEvent[] getAll()
    {
        return values();
    }
}
