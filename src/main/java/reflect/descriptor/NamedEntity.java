/*
 * Descriptor element whose getName returns a SimpleName.
 */
package reflect.descriptor;

import names.SimpleName;

public interface NamedEntity extends DescriptorElement {

    SimpleName getName();
}
