/*
 * Exposes the COROUTINE_SUSPENDED enum constant as a plain Object marker value.
 */
package coroutine;

public abstract class CoroutineUtils extends CoroutineUtilsBase {

    public static final Object coroutineSuspended() {
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
