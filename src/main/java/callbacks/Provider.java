/*
 * Supplies a value on demand through get.
 */
package callbacks;

public interface Provider {

    Object get();

}
