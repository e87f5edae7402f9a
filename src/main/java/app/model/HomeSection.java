package app.model;

import pages.PageSource;
import app.stations.AlphabeticListFragment;
import app.stations.CategoryListFragment;
import app.stations.CountryListFragment;
import app.stations.StationListFragment;

/**
 * Pages for the home screen. Each one pairs a fragment class with a title string resource.
 */
public enum HomeSection implements PageSource
{
	FAVORITES(StationListFragment.class, 2131952290), CATEGORIES(CategoryListFragment.class, 2131952291), COUNTRIES(CountryListFragment.class, 2131952289), ALPHABETIC_LIST(AlphabeticListFragment.class, 2131952288);
	/**
	 * Builds a new array on each call, in declaration order, so callers may change it freely.
	 */
	public static HomeSection[] all()
	{
		return new HomeSection[]
		{FAVORITES, CATEGORIES, COUNTRIES, ALPHABETIC_LIST};
	}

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
