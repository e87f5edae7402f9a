/*
 * Classifier type that exposes another ClassifierType as its delegate.
 */
package reflect.descriptor;

public interface DelegatingType extends ClassifierType {

    ClassifierType getDelegate();
}
