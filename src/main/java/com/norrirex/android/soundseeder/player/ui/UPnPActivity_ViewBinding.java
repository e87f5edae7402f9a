package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.turingtechnologies.materialscrollbar.DragScrollBar;

/**
 * The superclass binding runs first, then this class assigns the list, empty-text, progress, Wi-Fi
 * warning and scroll-bar views on the same target. The progress view is looked up without a type.
 */
public class UPnPActivity_ViewBinding extends ASoundSeederActivity_ViewBinding {
	public UPnPActivity target;

	@UiThread
	public UPnPActivity_ViewBinding(UPnPActivity target, View source) {
		super(target, source);

		this.target = target;

		target.mListLayoutView = Utils.findRequiredViewAsType(source, 2131362341, "field 'mListLayoutView'", RelativeLayout.class);
		target.mListEmptyView = Utils.findRequiredViewAsType(source, 2131362181, "field 'mListEmptyView'", TextView.class);
		target.mRecyclerView = Utils.findRequiredViewAsType(source, 2131362340, "field 'mRecyclerView'", RecyclerView.class);
		target.mLoadItemsProgressView = Utils.findRequiredView(source, 2131362342, "field 'mLoadItemsProgressView'");
		target.mWifi_warning = Utils.findRequiredViewAsType(source, 2131363307, "field 'mWifi_warning'", TextView.class);
		target.dragScrollBar = Utils.findRequiredViewAsType(source, 2131362159, "field 'dragScrollBar'", DragScrollBar.class);
	}
}
