/*
 * Three commands, each carrying a fixed int code: Play 3, Pause 2, Stop 1.
 */
package app.playback;

public enum TransportCommand
{
    Play(3),
    Pause(2),
    Stop(1);

    public final int value;

    private TransportCommand(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
