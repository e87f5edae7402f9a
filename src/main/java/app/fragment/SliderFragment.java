/*
 * Collects the views found in a newly created view hierarchy into the public values list, then
 * passes each reported float to ViewHelper.applyFloat with that list; until onViewCreated runs,
 * the list is empty.
 */
package app.fragment;

import android.os.Bundle;
import android.view.View;

import base.BaseFragment;
import views.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class SliderFragment extends BaseFragment implements ValueListener
{
	public final List values = new ArrayList();

	@Override
	public void onValueChanged(float value)
	{
		ViewHelper.applyFloat(this.values, value);
	}

	@Override
	public void onViewCreated(View view, Bundle savedState)
	{
		List foundViews = ViewHelper.findMatchingViews(view);
		// Replaces the views gathered from any earlier view hierarchy.
		this.values.clear();
		this.values.addAll(foundViews);
	}
}
