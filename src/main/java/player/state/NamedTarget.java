/*
 * Pairs a name with a ChannelMode target; both fields are public and mutable and each has a
 * getter.
 */
package player.state;

import app.playback.ChannelMode;

public class NamedTarget
{
    public String      name;
    public ChannelMode target;

    public NamedTarget(String name, ChannelMode target)
    {
        this.name = name;
        this.target = target;
    }

    public String getName()
    {
        return name;
    }

    public ChannelMode getTarget()
    {
        return target;
    }
}
