/*
 * Assigns the five view fields of ALibraryFragment from the inflated layout and clears them again
 * in unbind. Every lookup is required, and the constructor keeps the target so that unbind can
 * null those fields later.
 */
package com.norrirex.android.soundseeder.player.ui.libraries;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.soundseeder.player.R;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

public class ALibraryFragment_ViewBinding implements Unbinder {
	public ALibraryFragment target;

	@UiThread
	public ALibraryFragment_ViewBinding(ALibraryFragment target, View source) {
		this.target = target;

		target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_list_tv, "field 'mEmptyView'", TextView.class);
		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
		target.dragScrollBar = Utils.findRequiredViewAsType(source, R.id.fastScroller, "field 'dragScrollBar'", DragScrollBar.class);
		target.mIsLoadingProgressBar = Utils.findRequiredViewAsType(source, R.id.isLoadingProgress, "field 'mIsLoadingProgressBar'", ProgressBar.class);
		target.mAddFab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mAddFab'", FloatingActionButton.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		ALibraryFragment target = this.target;
		// A second unbind finds the target already cleared and throws instead of silently doing
		// nothing.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		// The target reference is dropped before the fields are cleared, so this binding no longer
		// holds the fragment.
		this.target = null;

		target.mEmptyView = null;
		target.recyclerView = null;
		target.dragScrollBar = null;
		target.mIsLoadingProgressBar = null;
		target.mAddFab = null;
	}
}
