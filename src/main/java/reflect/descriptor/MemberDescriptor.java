/*
 * Member contract exposing visibility plus external, abstract and final flags.
 */
package reflect.descriptor;

import modifiers.Visibility;

public interface MemberDescriptor extends DescriptorElement {

    boolean isExternal();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();
}
