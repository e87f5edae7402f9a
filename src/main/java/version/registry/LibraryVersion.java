/*
 * Immutable Library value that rejects a null name or version with NullPointerException. It prints
 * both fields and compares equal to any Library that reports the same name and version.
 */
package version.registry;

public final class LibraryVersion extends Library {
  public final String libraryName;
  
  public final String version;
  
  public LibraryVersion(String libraryName, String version) {
    if (libraryName == null)
      throw new NullPointerException("Null libraryName"); 
    this.libraryName = libraryName;
    if (version == null)
      throw new NullPointerException("Null version"); 
    this.version = version;
  }
  
  @Override
  public String getLibraryName() {
    return this.libraryName;
  }
  
  @Override
  public String getVersion() {
    return this.version;
  }
  
  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
  }
  
  @Override
  public boolean equals(Object object) {
    if (object == this)
      return true; 
    if (object instanceof Library) {
      Library that = (Library)object;
      return (this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion()));
    } 
    return false;
  }
  
  @Override
  public int hashCode() {
    // Mixes the name hash with a constant and a multiplier, then XORs in the version hash, so
    // equal names and versions give equal hashes.
    int h = (this.libraryName.hashCode() ^ 0xF4243) * 1000003;
    h ^= this.version.hashCode();
    return h;
  }
}
