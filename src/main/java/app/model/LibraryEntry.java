/*
 * Holds one library entry's title, subtitle, path and date added under a parent folder id; a null
 * folder id becomes "-1".
 */
package app.model;

public class LibraryEntry
{
	public Long dateAdded;
	public String parentId;
	public String title;
	public String subtitle;
	public String path;
	public String id;

	public LibraryEntry(String folderId, String title, String subtitle, String path, Long dateAdded)
	{
		this.parentId = folderId != null ? folderId : "-1";
		this.title = title;
		this.subtitle = subtitle;
		this.path = path;
		this.dateAdded = dateAdded;
	}
}
