/*
 * Wraps a Library in p_2 values. createSingleComponent passes a fixed name and version to p_2.N
 * with Library.class. provideComponent hands its chain of p_2 calls a lambda that calls
 * resolveVersion.
 */
package version.registry;

import android.content.Context;

import z1.H_2;
import z1.i_2;
import z1.p_2;

public abstract class LibraryVersions {
  public static p_2 createSingleComponent(String libraryName, String version) {
    return p_2.N(Library.create(libraryName, version), Library.class);
  }
  
  @FunctionalInterface
  public static interface LibraryNameResolver {
    String resolve(Object context);
  }
  
  public static p_2 provideComponent(String libraryName, LibraryNameResolver libraryNameResolver) {
    return p_2.b(Library.class).C(H_2.t(Context.class)).R(container -> resolveVersion(libraryName, libraryNameResolver, container)).k();
  }
  
  /**
   * The container's z result for Context.class is cast to Context and passed to the resolver,
   * whose string becomes the version. A null result therefore makes Library.create throw.
   */
  public static Library resolveVersion(String libraryName, LibraryNameResolver libraryNameResolver, i_2 container) {
    Context context = (Context)container.z(Context.class);
    return Library.create(libraryName, libraryNameResolver.resolve(context));
  }
}
