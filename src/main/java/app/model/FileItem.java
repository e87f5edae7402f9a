/*
 * Wraps a file path with a type code and modification time, and turns it into display strings
 * relative to the external storage root.
 */
package app.model;

import android.os.Environment;

import java.io.File;

public class FileItem
{
	/**
	 * Read once when the class loads; the comparisons below depend on it.
	 */
	public static String storageRoot = Environment.getExternalStorageDirectory().toString();
	public String path;
	public int type;
	public Long dateModified;

	public FileItem(String path, int type, Long when)
	{
		this.path = path;
		this.type = type;
		this.dateModified = when;
	}

	public String getRelativePath()
	{
		if(this.path.equals(storageRoot))
			return "/";
		String result = this.path;
		// Example: with root /storage/x, the path /storage/x/Music gives /Music; a path outside
		// the root comes back unchanged.
		if(result.startsWith(storageRoot))
			result = result.substring(storageRoot.length());
		return result;
	}

	public String getDisplayName()
	{
		String displayName = "-";
		// The root itself shows as "-"; otherwise the text after the last separator is used, so a
		// path ending in a separator gives an empty name.
		if(!this.path.equals(storageRoot))
			displayName = this.path.substring(this.path.lastIndexOf(File.separator) + 1);
		return displayName;
	}
}
