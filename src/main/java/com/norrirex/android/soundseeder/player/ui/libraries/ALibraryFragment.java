/*
 * Base fragment for the library lists. It inflates a shared recycler layout, binds its views with
 * ButterKnife, and asks subclasses for the layout manager, adapter, empty-list text, query
 * handling and item selection. Between onStart and onStop it is registered on the default EventBus
 * as sticky. Search text events and import-finished events are both routed into onQueryChanged. It
 * can also play a circular reveal on first layout and launch activities with shared-element
 * transitions.
 */
package com.norrirex.android.soundseeder.player.ui.libraries;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.soundseeder.player.R;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import de.greenrobot.event.EventBus;

import app.adapter.BaseItemAdapter;

import listener.AdapterHost;

import resources.ScrollIndicator;

import player.state.ImportFinishedEvent;
import player.state.TextHolder;

import app.streaming.DeviceUtils;

import java.util.ArrayList;

public abstract class ALibraryFragment extends Fragment implements AdapterHost {
	/**
	 * Public, mutable keys; the import-finished handler resets initQueryKey to this same value.
	 */
	public String initTypeKey = "initType";
	public String initQueryKey = "initQuery";
	@BindView(R.id.empty_list_tv)
	TextView mEmptyView;
	@BindView(R.id.recyclerView)
	RecyclerView recyclerView;
	@BindView(R.id.fastScroller)
	DragScrollBar dragScrollBar;
	@BindView(R.id.isLoadingProgress)
	ProgressBar mIsLoadingProgressBar;

	@BindView(R.id.fab)
	protected FloatingActionButton mAddFab;

    public abstract RecyclerView.LayoutManager createLayoutManager();

    /**
     * The progress bar is bound only in onCreateView, so this must not be called before the view
     * exists.
     */
    public void setLoading(boolean loading) {
        mIsLoadingProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public abstract BaseItemAdapter createAdapter();

    public int getEmptyTextResId() {
        return R.string.no_songs_found;
    }

    public abstract void onQueryChanged(@Nullable String s);

    /**
     * Clicks reported by the adapter host are forwarded unchanged to the subclass hook.
     */
    @Override
    public void onItemClick(int position, View v) {
        onItemSelected(position, v);
    }

    /**
     * With a null clickedView the activity starts with a null options bundle and no transition.
     */
    public void startActivityWithTransition(View clickedView, Intent intent) {
        Bundle bundle = null;
        //Only do the sophisticated stuff if we have a view
        if (clickedView != null) {
            View clickedImage = clickedView.findViewById(R.id.artwork_image_view);
            View appbar = this.getActivity().findViewById(R.id.appbar);
            // Holds at most three shared elements: the artwork, the app bar and, when present, the
            // status bar background.
            ArrayList<Pair<View, String>> elements = new ArrayList<Pair<View, String>>(3);
            elements.add(Pair.create(clickedImage, getString(R.string.transition_largeArtwork)));
            elements.add(Pair.create(appbar, getString(R.string.transition_toolbar)));
            View statusBar = this.getActivity().findViewById(android.R.id.statusBarBackground);
            //Status bar does not always exist
            if (statusBar != null) {
                elements.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            }

            // The array is sized to the list, so it holds 2 or 3 pairs depending on whether the
            // status bar was found.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.getActivity(), elements.toArray(new Pair[elements.size()]));
            bundle = options.toBundle();
        }
        ContextCompat.startActivity(this.getActivity(), intent, bundle);

    }

    public abstract void onItemSelected(int position, View v);

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView.LayoutManager lm = createLayoutManager();
		View view = inflater.inflate(R.layout.activity_recyclerview, container, false);
		// Binding must come before any of the annotated fields are used below.
		ButterKnife.bind(this, view);

		// The reveal needs both this flag and a "cx" argument; revealOnLayout checks the argument.
		if (DeviceUtils.isFlagEnabled()) {
			revealOnLayout(view);
		}

		recyclerView.setLayoutManager(lm);
		BaseItemAdapter adapter = createAdapter();
		recyclerView.setAdapter(adapter);

		dragScrollBar.setRecyclerView(recyclerView);
		// The section indicator is attached only when the adapter says it exposes a section index.
		if (adapter.showsSectionIndex()) {
			ScrollIndicator sc = new ScrollIndicator(this.getActivity());
			dragScrollBar.setIndicator(sc, true);
		}
		// Only the text is set here; updateEmptyView decides whether the empty view is shown.
		mEmptyView.setText(getEmptyTextResId());
		return view;
	}

	/**
	 * EventBus delivers this on the main thread; because registration is sticky, the last posted
	 * search text arrives as soon as onStart registers.
	 */
	public void onEventMainThread(TextHolder name) {
		onQueryChanged(name.getText());
	}


	public void onEventMainThread(ImportFinishedEvent event) {
		initQueryKey = "initQuery";
		// After an import, the subclass is asked to reload with a null query.
		onQueryChanged(null);

	}

	@Override
	public void onResume() {
		// Options menu participation is turned off on each resume.
		setHasOptionsMenu(false);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sticky in both cases, so a list gets the search text posted before it started (its first
		// load). onStop unregisters and is final, so subclasses cannot skip it.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public final void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}


	/**
	 * The listener removes itself on the first layout change, so the reveal runs once. Its radius
	 * is hypot(right, bottom): for right 1080 and bottom 1920 that is about 2202. A missing "cy"
	 * reads as 0.
	 */
	public final void revealOnLayout(final View view) {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("cx")) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        view.removeOnLayoutChangeListener(this);
                        // The reveal animator can only start on a view attached to a window, so a
                        // detached view skips the animation.
                        if (ViewCompat.isAttachedToWindow(view)) {
                            // Circular reveal starting at the given center point
                            Animator animator = ViewAnimationUtils.createCircularReveal(view, arguments.getInt("cx"),
                                    arguments.getInt("cy"), 0.0F, (int) Math.hypot(right, bottom));
                            animator.setInterpolator(new DecelerateInterpolator(2.0F));
                            animator.setDuration(1000L);
                            animator.start();
                        }
                    }
                });
                // Returning true consumes every touch that reaches the root view itself.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
		}
	}

    public void updateEmptyView(int dataCount) {
        // Only an exact count of zero shows the empty view; any other value hides it.
        if (dataCount == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
