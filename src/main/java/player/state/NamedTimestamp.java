/*
 * Pairs a name with a long timestamp; only the name has a getter.
 */
package player.state;

public class NamedTimestamp
{
    public String name;
    public long timestamp;

    public NamedTimestamp(String name, long timestamp)
    {
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName()
    {
        return name;
    }
}
