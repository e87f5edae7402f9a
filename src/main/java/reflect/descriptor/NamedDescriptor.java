/*
 * Root contract for anything that returns a SimpleName; it extends no other interface.
 */
package reflect.descriptor;

import names.SimpleName;

public interface NamedDescriptor {

    SimpleName getName();
}
