/*
 * Each repeat mode carries an int code; all has ordinal 1 but code 2, so use getCode rather than
 * ordinal.
 */
package player.state;

public enum RepeatMode
{
    off(0),
    all(2),
    one(1);

    public final int code;

    RepeatMode(int code)
    {
        this.code = code;
    }

    public static RepeatMode[] getAll()
    {
        return values();
    }

    public int getCode()
    {
        return code;
    }
}
