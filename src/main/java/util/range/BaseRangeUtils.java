/*
 * Declares an empty abstract base class with no members yet.
 */
package util.range;

public abstract class BaseRangeUtils {
}
