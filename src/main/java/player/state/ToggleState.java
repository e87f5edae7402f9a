/*
 * Two-state switch whose codes, 0 for off and 1 for on, match declaration order.
 */
package player.state;

public enum ToggleState
{
    off(0),
    on(1);

    public final int code;

    ToggleState(int code)
    {
        this.code = code;
    }

    public static ToggleState[] getAll()
    {
        return values();
    }

    public int getCode()
    {
        return code;
    }
}
