/*
 * Declares a single callback for receiving a ViewStyle.
 */
package logging;

public interface StyleTarget {
    void setStyle(ViewStyle styleAttrs);
}
