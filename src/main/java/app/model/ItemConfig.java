/*
 * Carries the display settings of one list item: text or string resource ids for title, label,
 * count and subtitle, an icon by resource id or URL, a help level, expansion and highlight flags,
 * a click listener and a child item list. Getters return fields exactly as stored, so getItems
 * hands back the same list the caller passed to setItems.
 */
package app.model;

import android.view.View;

import java.util.List;

/**
 * Settings for one list item. The id and title are fixed at construction. Everything else is
 * changed through setters, most of which return this so calls can be chained.
 */
public class ItemConfig
{
	/**
	 * Help level of the item; none is the value assigned to type by default.
	 */
	public static enum HelpLevel
	{
		help, info, none;
		/**
		 * Returns a new array in declaration order on each call.
		 */
		public static HelpLevel[] all()
		{
			return new HelpLevel[]
			{help, info, none};
		}

		private HelpLevel()
		{
		}
	}

	public String label;
	public int iconRes;
	public String subtitle;
	public String iconUrl;
	/**
	 * labelRes and iconRes stay 0 until their setters are called.
	 */
	public int labelRes;
	/**
	 * Defaults: no click listener, no count, type none, not highlighted and expandable.
	 */
	public View.OnClickListener clickListener = null;
	/**
	 * No initializer, so expanded starts false.
	 */
	public boolean expanded;
	public int countRes = 0;
	public final int id;
	public final int titleRes;
	/**
	 * Stays null until setItems is called.
	 */
	public List items;
	public ItemConfig.HelpLevel type = ItemConfig.HelpLevel.none;
	public boolean highlighted = false;
	public boolean expandable = true;

	public ItemConfig(int id, int titleRes)
	{
		this.id = id;
		this.titleRes = titleRes;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	/**
	 * Unlike the other setters this returns nothing, so it cannot be part of a chain.
	 */
	public void setSubtitle(String text)
	{
		this.subtitle = text;
	}

	public ItemConfig setType(ItemConfig.HelpLevel newType)
	{
		this.type = newType;
		return this;
	}

	public String getLabel()
	{
		return this.label;
	}

	public int getCountRes()
	{
		return this.countRes;
	}

	public ItemConfig setCountRes(int countRes)
	{
		this.countRes = countRes;
		return this;
	}

	public boolean isHighlighted()
	{
		return this.highlighted;
	}

	public boolean isExpandable()
	{
		return this.expandable;
	}

	public int getLabelRes()
	{
		return this.labelRes;
	}

	public String getIconUrl()
	{
		return this.iconUrl;
	}

	public ItemConfig setItems(List items)
	{
		this.items = items;
		return this;
	}

	public ItemConfig setOnClickListener(View.OnClickListener listener)
	{
		this.clickListener = listener;
		return this;
	}

	public boolean isExpanded()
	{
		return this.expanded;
	}

	public ItemConfig setIconUrl(String newValue)
	{
		this.iconUrl = newValue;
		return this;
	}

	public ItemConfig setExpanded(boolean shouldExpand)
	{
		this.expanded = shouldExpand;
		return this;
	}

	public ItemConfig setHighlighted(boolean shouldHighlight)
	{
		this.highlighted = shouldHighlight;
		return this;
	}

	public ItemConfig setIconRes(int iconResId)
	{
		this.iconRes = iconResId;
		return this;
	}

	public List getItems()
	{
		return this.items;
	}

	public ItemConfig setLabelRes(int labelResId)
	{
		this.labelRes = labelResId;
		return this;
	}

	public int getId()
	{
		return this.id;
	}

	public View.OnClickListener getOnClickListener()
	{
		return this.clickListener;
	}

	public ItemConfig setLabel(String newLabel)
	{
		this.label = newLabel;
		return this;
	}

	public int getIconRes()
	{
		return this.iconRes;
	}

	public int getTitleRes()
	{
		return this.titleRes;
	}

	public ItemConfig.HelpLevel getType()
	{
		return this.type;
	}
}
