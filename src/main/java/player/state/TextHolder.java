/*
 * Holds one public, mutable String, also returned by getText.
 */
package player.state;

public class TextHolder
{
    public String text;

    public TextHolder(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
