package app.async;

/**
 * The publisher that DataCollectionConfig is given and keeps.
 */
public interface DependencyProvider
{
}
