/*
 * Names three coroutine states; CoroutineUtils returns COROUTINE_SUSPENDED as a marker.
 */
package coroutine;

public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;
}
