package version.registry;

import java.util.Iterator;
import java.util.Set;

import z1.H_2;
import z1.i_2;
import z1.p_2;

public class VersionInfoComponent implements VersionInfoProvider {
  public final String versionInfo;
  
  public final VersionRegistry registry;
  
  public VersionInfoComponent(Set<Library> libraries, VersionRegistry registry) {
    this.versionInfo = buildVersionString(libraries);
    this.registry = registry;
  }
  
  public static VersionInfoProvider create(i_2 container) {
    return new VersionInfoComponent(container.F(Library.class), VersionRegistry.getInstance());
  }
  
  /**
   * Writes name/version pairs separated by single spaces, with none trailing; order follows set
   * iteration. {a 1, b 2} gives "a/1 b/2", and an empty set gives an empty string.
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
  
  public static p_2 createProvider() {
    return p_2.k(VersionInfoProvider.class).C(H_2.b(Library.class)).R(container -> create(container)).k();
  }
  
  @Override
  public String getVersionInfo() {
    // The text built in the constructor is fixed, but registry entries are read on every call; an
    // empty registry adds no separator.
    Set<Library> libraries = this.registry.getLibraries();
    if (libraries.isEmpty())
      return this.versionInfo; 
    return this.versionInfo + ' ' + buildVersionString(libraries);
  }
}
