/*
 * Named smoothing levels, each with a fixed numeric factor that getFactor returns.
 */
package app.playback;

public enum SmoothingLevel
{

    Off(0),
    Low(30),
    Medium(15),
    High(6),
    Extreme(2);

    public double factor;

    SmoothingLevel(final double newFactor)
    {
        factor = newFactor;
    }

    public double getFactor()
    {
        return factor;
    }
}
