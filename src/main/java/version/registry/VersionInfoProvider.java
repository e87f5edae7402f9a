/*
 * Supplies a description of library versions as one string.
 */
package version.registry;

public interface VersionInfoProvider {
  String getVersionInfo();
}
