/*
 * Name and version pair of a library; create returns a LibraryVersion.
 */
package version.registry;

public abstract class Library {
  public static Library create(String libraryName, String version) {
    return new LibraryVersion(libraryName, version);
  }
  
  public abstract String getLibraryName();
  
  public abstract String getVersion();
}
