/*
 * Builds a fixed list of six navigation rows and routes a click on each to a fragment, an activity
 * or a dialog. entry turns a title and icon into a non-expandable row, and onItemClick matches the
 * clicked id against the same title resources. The host must be an ASoundSeederActivity, since
 * onResume and onItemClick cast to it.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpandableSectionAdapter;
import app.model.ItemConfig;
import app.ui.fragment.DirectoryFragment;
import app.ui.fragment.LibraryFragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import countdown.TimerDialogFragment;

import com.norrirex.android.soundseeder.player.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import listener.AdapterHost;
import player.state.AudioOutput;

/**
 * The home list of PlayerMainActivity (and of its drawer): the sources the app plays from, speaker
 * mode and the settings. Each row's id is its title resource.
 */
public class MainNavigationFragment extends Fragment implements AdapterHost {

    RecyclerView mRecyclerView;
    public Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_navigation, container, false);
        // The Unbinder kept here is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        ArrayList<ItemConfig> entries = new ArrayList<>();
        entries.add(entry(R.string.nav_library, R.drawable.ic_nav_library));
        entries.add(entry(R.string.nav_radio, R.drawable.ic_nav_radio));
        entries.add(entry(R.string.nav_upnp, R.drawable.ic_nav_upnp));
        entries.add(entry(R.string.nav_speaker_mode, R.drawable.ic_nav_speaker_mode));
        entries.add(entry(R.string.nav_sleep_timer, R.drawable.ic_nav_sleep_timer));
        entries.add(entry(R.string.nav_settings, R.drawable.ic_nav_settings));
        ExpandableSectionAdapter adapter = new ExpandableSectionAdapter(entries, this);
        adapter.setSelectedIndex(-1);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(adapter);
        return view;
    }

    private static ItemConfig entry(int title, int icon) {
        ItemConfig item = new ItemConfig(title, title).setIconRes(icon);
        // a plain row: nothing to expand
        item.expandable = false;
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
        // As the main content the list is the home screen, where the drawer (holding the same
        // list) is not needed.
        if ("maincontentfragment".equals(getTag())) {
            activity.setTitle(R.string.app_name);
            activity.setDrawerEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings once the view is gone, so they do not point at destroyed
        // views.
        unbinder.unbind();
    }

    @Override
    public void onItemClick(int id, View view) {
        ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
        // A click arriving after the fragment has detached does nothing.
        if (activity == null) {
            return;
        }
        // Closes the panel, the volume overlay and the drawer before navigating, so the new
        // content is not hidden behind them.
        activity.collapseViews(true);
        // The library and radio rows require the host to be PlayerMainActivity; each opens its
        // fragment through showFragmentWhenResumed.
        if (id == R.string.nav_library) {
            ((PlayerMainActivity) activity).showFragmentWhenResumed(new LibraryFragment());
        } else if (id == R.string.nav_radio) {
            ((PlayerMainActivity) activity).showFragmentWhenResumed(new DirectoryFragment());
        } else if (id == R.string.nav_upnp) {
            startActivity(new Intent(activity, UPnPActivity.class));
        } else if (id == R.string.nav_speaker_mode) {
            // Speaker mode: the output becomes the speaker, which starts the speaker engine.
            EventBus.getDefault().post(AudioOutput.speaker);
            // The same devices screen that the speakers menu item opens, here with type players.
            startActivity(new Intent(activity, SoundSeederDevicesActivity.class).putExtra("type", "players"));
        } else if (id == R.string.nav_sleep_timer) {
            // The sleep timer dialog is shown on the activity's fragment manager.
            new TimerDialogFragment().show(activity.getSupportFragmentManager(), "SleepTimerDialog");
        } else if (id == R.string.nav_settings) {
            startActivity(new Intent(activity, SettingsActivity.class));
        }
    }
}
