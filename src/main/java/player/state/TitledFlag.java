/*
 * Pairs a title with an enabled flag; the constructor takes the title first, although enabled is
 * declared first.
 */
package player.state;

public class TitledFlag
{
    public boolean enabled;
    public String  title;

    public TitledFlag(String title, boolean enabled)
    {
        this.title = title;
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getTitle()
    {
        return title;
    }
}
