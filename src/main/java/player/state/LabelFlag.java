/*
 * Pairs a label with a selected flag; both fields are public and mutable, and each has a getter.
 */
package player.state;

public class LabelFlag
{
    public String  label;
    public boolean selected;

    public LabelFlag(String label, boolean selected)
    {
        this.label = label;
        this.selected = selected;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public String getLabel()
    {
        return label;
    }
}
