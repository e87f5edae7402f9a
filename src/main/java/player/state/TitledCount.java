/*
 * Pairs a title with an int count; both fields are final, so neither changes after construction.
 */
package player.state;

public class TitledCount
{
    public final String title;
    public final int    count;

    public TitledCount(String title, int count)
    {
        this.title = title;
        this.count = count;
    }

    public String getTitle()
    {
        return title;
    }

    public int getCount()
    {
        return count;
    }
}
