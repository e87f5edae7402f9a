/*
 * Holds the data of one row in a nested list: a nesting level, title, summary, key, icon path and
 * expanded flag, all public and mutable. The shorter constructors delegate to the six-argument
 * one, which sets expanded to false and the other omitted strings to null.
 */
package app.model;

public class DetailItem
{
	public String icon;
	public String title;
	public int level;
	public String summary;
	public String key;
	public Boolean expanded;

	/**
	 * Only the depth is given; the item starts untitled, collapsed and without summary, key or
	 * icon.
	 */
	public DetailItem(int depth)
	{
		this(depth, null, Boolean.valueOf(false), null, null, null);
	}

	public DetailItem(int level, String title, Boolean expanded, String summary, String note, String imagePath)
	{
		this.level = level;
		this.title = title;
		this.expanded = expanded;
		this.summary = summary;
		// The note argument is stored as key, which getKey returns.
		this.key = note;
		this.icon = imagePath;
	}

	@SuppressWarnings("UnusedDeclaration")
	public DetailItem(int level, String summary, String key)
	{
		this(level, null, Boolean.valueOf(false), summary, key, null);
	}

	public String getIcon()
	{
		return this.icon;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setLevel(int depth)
	{
		this.level = depth;
	}

	public String getSummary()
	{
		return this.summary;
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@SuppressWarnings("UnusedDeclaration")
	public String getKey()
	{
		return this.key;
	}
}
