package app.async;

/**
 * The result that a ResultCallback receives.
 */
public interface TaskResult
{
}
