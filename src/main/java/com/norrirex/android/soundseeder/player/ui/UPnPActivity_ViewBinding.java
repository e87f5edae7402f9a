/*
 * Copies the UPnP activity's list views out of an inflated view tree into the activity's fields.
 * The superclass constructor runs first and binds the fields shared with the base activity, then
 * this class binds the six list-specific views, each by required id lookup.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.turingtechnologies.materialscrollbar.DragScrollBar;
import com.norrirex.android.soundseeder.player.R;

public class UPnPActivity_ViewBinding extends ASoundSeederActivity_ViewBinding {
	public UPnPActivity target;

	@UiThread
	public UPnPActivity_ViewBinding(UPnPActivity target, View source) {
		// The base binding must run before the fields below are set, because Java requires the
		// super call first and the shared fields come from there.
		super(target, source);

		this.target = target;

		target.mListLayoutView = Utils.findRequiredViewAsType(source, R.id.list_layout, "field 'mListLayoutView'", RelativeLayout.class);
		target.mListEmptyView = Utils.findRequiredViewAsType(source, R.id.listing_empty, "field 'mListEmptyView'", TextView.class);
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		// The progress view is looked up as a plain View with no type cast, so any view class
		// under that id is accepted.
		target.mLoadItemsProgressView = Utils.findRequiredView(source, R.id.loadItems_progress, "field 'mLoadItemsProgressView'");
		target.mWifi_warning = Utils.findRequiredViewAsType(source, R.id.wifi_warning, "field 'mWifi_warning'", TextView.class);
		target.dragScrollBar = Utils.findRequiredViewAsType(source, R.id.fastScroller, "field 'dragScrollBar'", DragScrollBar.class);
	}
}
