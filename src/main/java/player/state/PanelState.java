/*
 * Lists the panel states Expanded, Collapsed and Dragging; getAll returns them in order.
 */
package player.state;

public enum PanelState
{
    Expanded,
    Collapsed,
    Dragging;

    public static PanelState[] getAll()
    {
        return values();
    }
}
