/*
 * Lists the four home screen pages, each pairing the fragment class that shows it with the string
 * resource for its title, and serves both through the PageSource methods. all() builds a new array
 * in declaration order on every call, so changing one result does not affect other callers.
 */
package app.model;

import pages.PageSource;
import app.stations.AlphabeticListFragment;
import app.stations.CategoryListFragment;
import app.stations.CountryListFragment;
import app.stations.StationListFragment;
import com.norrirex.android.soundseeder.player.R;

public enum HomeSection implements PageSource
{
	FAVORITES(StationListFragment.class, R.string.title_section_favorites), CATEGORIES(CategoryListFragment.class, R.string.title_section_categories), COUNTRIES(CountryListFragment.class, R.string.title_section_countries), ALPHABETIC_LIST(AlphabeticListFragment.class, R.string.title_section_alphabetic);
	public static HomeSection[] all()
	{
		return new HomeSection[]
		{FAVORITES, CATEGORIES, COUNTRIES, ALPHABETIC_LIST};
	}

	/**
	 * Public and not final, so reassigning either field changes it for every user of that
	 * constant.
	 */
	public Class fragmentClass;
	public int titleResId;

	HomeSection(Class cls, int res)
	{
		this.fragmentClass = cls;
		this.titleResId = res;
	}

	@Override
	public Class getFragmentClass()
	{
		return this.fragmentClass;
	}

	@Override
	public int getTitleResId()
	{
		return this.titleResId;
	}
}
