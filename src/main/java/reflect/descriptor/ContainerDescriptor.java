/*
 * Named descriptor that also exposes an ordered List of its members.
 */
package reflect.descriptor;

import java.util.List;

public interface ContainerDescriptor extends NamedDescriptor {

    List getMembers();
}
