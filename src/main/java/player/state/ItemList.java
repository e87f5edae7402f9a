/*
 * Holds a final reference to a raw List; the list is stored as given, not copied.
 */
package player.state;

import java.util.List;

public class ItemList
{
    public final List items;

    public ItemList(List items)
    {
        this.items = items;
    }

    public List getItems()
    {
        return items;
    }
}
