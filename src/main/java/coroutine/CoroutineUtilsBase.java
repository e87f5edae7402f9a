/*
 * Declares an empty abstract base class with no members.
 */
package coroutine;

public abstract class CoroutineUtilsBase {
}
