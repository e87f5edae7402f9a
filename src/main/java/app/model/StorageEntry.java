/*
 * Describes a storage folder by name, full path, parent path and volume name, with the volume
 * defaulting to "0", and strips the external storage root from the path for display.
 */
package app.model;

import android.os.Environment;

public class StorageEntry
{
	public String name;
	public String fullPath;
	public static String storageRoot = Environment.getExternalStorageDirectory().toString();
	public String volume = "0";
	public String parent;

	public StorageEntry(String name, String fullPath, String parentPath, String volumeName)
	{
		this.name = name;
		this.fullPath = fullPath;
		this.volume = volumeName != null ? volumeName : "0";
		this.parent = parentPath;
	}

	public String getRelativePath()
	{
		String relativePath = this.fullPath;
		// A null path is returned as null; a path outside the root is returned unchanged.
		if(relativePath != null && relativePath.startsWith(storageRoot))
			relativePath = relativePath.substring(storageRoot.length());
		return relativePath;
	}
}
