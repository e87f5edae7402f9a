/*
 * Named descriptor that also exposes its ClassifierType.
 */
package reflect.descriptor;

public interface ReceiverDescriptor extends NamedDescriptor {

    ClassifierType getType();
}
