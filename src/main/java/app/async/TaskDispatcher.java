package app.async;

import java.util.concurrent.Executor;

public interface TaskDispatcher
{

    /**
     * Implementations get the task class, the executor to run it on and the callback for its
     * result.
     */
    void execute(Class aClass, Executor singleThreadExecutor, ResultCallback resultCallback);
}
