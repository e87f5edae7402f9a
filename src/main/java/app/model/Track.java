/*
 * Holds a track's key, title, artist and date added, built either with a list position or with a
 * file path; each constructor leaves the other field at 0 or null.
 */
package app.model;

public class Track
{
	public String key;
	public String title;
	public String path;
	public int position;
	public Long dateAdded;
	public String artist;

	public Track(String key, String title, int position, Long dateAdded, String artist)
	{
		this.key = key;
		this.title = title;
		this.position = position;
		this.dateAdded = dateAdded;
		this.artist = artist;
	}

	public Track(String relativePath, String name, String path, Long dateAdded, String artist)
	{
		this.key = relativePath;
		this.title = name;
		this.path = path;
		this.dateAdded = dateAdded;
		this.artist = artist;
	}
}
