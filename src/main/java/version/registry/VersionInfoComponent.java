/*
 * Produces a space-separated list of name/version entries. The libraries given to the constructor
 * are formatted once, and the registry's libraries are appended on each getVersionInfo call.
 */
package version.registry;

import java.util.Iterator;
import java.util.Set;

public class VersionInfoComponent implements VersionInfoProvider {
  public final String versionInfo;
  
  public final VersionRegistry registry;
  
  public VersionInfoComponent(Set<Library> libraries, VersionRegistry registry) {
    this.versionInfo = buildVersionString(libraries);
    this.registry = registry;
  }
  
  /**
   * Entries follow the set's iteration order. For example, a 1.0 and b 2.0 give a/1.0 b/2.0, and
   * an empty set gives an empty string.
   */
  public static String buildVersionString(Set<Library> libraries) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<Library> iterator = libraries.iterator(); iterator.hasNext(); ) {
      Library library = iterator.next();
      sb.append(library.getLibraryName()).append('/').append(library.getVersion());
      if (iterator.hasNext())
        sb.append(' '); 
    } 
    return sb.toString();
  }
  
  @Override
  public String getVersionInfo() {
    Set<Library> libraries = this.registry.getLibraries();
    if (libraries.isEmpty())
      return this.versionInfo; 
    return this.versionInfo + ' ' + buildVersionString(libraries);
  }
}
