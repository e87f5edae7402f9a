/*
 * Process-wide, lazily created holder of a Library set. getInstance uses double-checked locking on
 * the volatile field, so only one instance is created.
 */
package version.registry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VersionRegistry {
  public static volatile VersionRegistry instance;
  
  public final Set<Library> libraries = new HashSet<>();
  
  public static VersionRegistry getInstance() {
    VersionRegistry result = instance;
    if (result == null)
      synchronized (VersionRegistry.class) {
        result = instance;
        if (result == null)
          instance = result = new VersionRegistry();
      }  
    return result;
  }
  
  /**
   * Returns a read-only view under the set's lock; the view still reflects later changes to the
   * set.
   */
  public Set<Library> getLibraries() {
    synchronized (this.libraries) {
      return Collections.unmodifiableSet(this.libraries);
    } 
  }
}
