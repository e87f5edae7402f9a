/*
 * Holds a media item's title, path, artist, album and genre with its parent folder id, which falls
 * back to "-1" when null.
 */
package app.model;

public class MediaEntry
{
	public String parentId;
	public String title;
	public String path;
	public String artist;
	public String album;
	public String genre;

	public MediaEntry(String folderId, String title, String path, String artist, String album, String genre)
	{
		this.parentId = "-1";
		if(folderId != null)
			this.parentId = folderId;
		this.title = title;
		this.path = path;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
