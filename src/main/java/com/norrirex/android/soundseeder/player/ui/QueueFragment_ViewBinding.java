/*
 * Connects QueueFragment to its layout: the constructor looks up the recycler view and coordinator
 * layout in the given view and stores them in the fragment's fields, and unbind sets them back to
 * null. A binding can be cleared once; a second unbind throws.
 */
package com.norrirex.android.soundseeder.player.ui;

import butterknife.internal.Utils;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.norrirex.android.soundseeder.player.R;

public class QueueFragment_ViewBinding implements Unbinder
{
	public QueueFragment target;

	@UiThread
	public QueueFragment_ViewBinding( QueueFragment target, View source )
	{
		this.target = target;

		// findRequiredViewAsType fails, naming the quoted field, if the id is missing or the view
		// has another type.
		target.recyclerView = Utils.findRequiredViewAsType( source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class );
		target.coordinatorLayout = Utils.findRequiredViewAsType( source, R.id.bottomList, "field 'coordinatorLayout'", CoordinatorLayout.class );
	}

	@Override
	@CallSuper
	public void unbind()
	{
		QueueFragment target = this.target;
		if ( target == null )
		{
			throw new IllegalStateException( "Bindings already cleared." );
		}
		this.target = null;

		target.recyclerView = null;
		target.coordinatorLayout = null;
	}
}
