package app.async;

/**
 * Receives the result of a task once it has been run.
 */
public interface ResultCallback
{
    void onResult(TaskResult task);
}
