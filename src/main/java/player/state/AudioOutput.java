/*
 * Lists the five audio output choices; getAll returns them in declaration order.
 */
package player.state;

public enum AudioOutput
{
    music,
    radio,
    external,
    speaker,
    dmr;

    public static AudioOutput[] getAll()
    {
        return values();
    }
}
