/*
 * Lists network stations in speaker mode and lets the user pick one or add one by IP address.
 * onResume binds to PlayerService through PlayerServiceProxy. Once onServiceConnected stores the
 * service, the fragment registers on the EventBus and starts discovery through refreshPlayers.
 * onPause unbinds and unregisters, so the service and events are used only between connection and
 * pause. Discovery results arrive as CacheHolder events that merge into the players list shared
 * with the adapter, and a disconnect event clears that list. A tapped station is selected through
 * PlaybackService, and a typed address is checked and then pinged and connected on a worker
 * thread.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import de.greenrobot.event.EventBus;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrirex.android.soundseeder.R;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;

import app.net.PlaybackService;

import adapters.DeviceListAdapter;

import app.device.Device2;

import app.streaming.DeviceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.playback.TransportCommand;

import player.state.CacheHolder;
import player.state.AudioOutput;
import player.state.ConnectionEvent;

public class SpeakerModeListPlayersFragment extends Fragment implements ServiceConnection {

	@BindView(R.id.recycler_view)
	RecyclerView mRecyclerView;
	@BindView(R.id.empty_progress_bar)
	ProgressBar mProgressBar;

	public DeviceListAdapter adapter;
	public PlayerServiceProxy.ServiceBinding playerListener;
	public PlayerService playerService;
	/**
	 * The same list object the adapter is built with; event handlers change it in place and then
	 * call notifyDataSetChanged, so replacing it would leave the adapter showing the old list.
	 */
	public List<Device2> players = new ArrayList<>(0);

	public final void refreshPlayers() {
		// Needs playerService to be set. Without a local IP only a warning is shown; otherwise a
		// hello is sent, and the spinner hides after a fixed 2000 ms whether or not any station
		// has answered.
		if (PlayerServiceProxy.getLocalIpAddress() == null) {
			ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
			activity.showNetworkWarning();
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			PlaybackService.getInstance(playerService).sendHello();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
				}
			}, 2000);
		}
	}

	/**
	 * the user clicks on a speaker
	 */
	public void onPlayerClicked(String playerId, View view) {
		PlaybackService speakerPlayer = PlaybackService.getInstance(playerService);
		Device2 player = speakerPlayer.getStation(playerId);
		// Ids unknown to PlaybackService are ignored.
		if (player == null) {
			return;
		}
		if (!player.isSupported()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
			builder.setTitle(R.string.unknown_station_title).setMessage(getString(R.string.unknown_station_text, player.getName()))
					.setPositiveButton(android.R.string.ok, null).show();
		} else {

			// The output switch is posted on the EventBus, and only when audio is not already
			// going to the speaker, before the station is selected.
			if (playerService.getAudioOutput() != AudioOutput.speaker)
				EventBus.getDefault().post(AudioOutput.speaker);

			speakerPlayer.selectStation(player, true, true);
			}

	}

	/**
	 * Used from the OK listener to show the dialog again with the rejected text and the
	 * invalid-address message.
	 */
	public static void reopenAddressDialog(SpeakerModeListPlayersFragment fragment, final String address, final boolean validAddr) {
		fragment.showAddressDialog(address, validAddr);
	}
	public final void showAddressDialog(final String address, final boolean showValidationHint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

		builder.setTitle(getString(R.string.ip_address_title));
		if (showValidationHint)		{
			builder.setMessage(getString(R.string.invalid_ip_address_text));
		}else{
			builder.setMessage(R.string.ip_address_text);
		}
		// Set up the input
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setText(address);
		// Puts the cursor after the prefilled text; address must not be null.
		input.setSelection(address.length());
		builder.setView(input, DeviceUtils.dpToPx(20.0F, getResources()), 0, DeviceUtils.dpToPx(20.0F, getResources()), 0);

		// Set up the buttons
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String text = input.getText().toString();
				if(!text.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
					reopenAddressDialog(SpeakerModeListPlayersFragment.this, text, true);
					return;
				} else {
					String[] array = text.split("\\.");
					if(array.length != 4) {
						reopenAddressDialog(SpeakerModeListPlayersFragment.this, text, true);
						return;
					}
					for(int i =0; i<array.length; i++) {
						if(Integer.valueOf(array[i]) > 255) {
							reopenAddressDialog(SpeakerModeListPlayersFragment.this, text, true);
							return;
						}
					}
				}
				mProgressBar.setVisibility(View.VISIBLE);
				// pingHost and then connectSpeaker run on a worker thread; hiding the spinner and
				// refreshing the list are posted back to the UI thread through mProgressBar.
				new Thread() {
					public void run() {
						PlaybackService sp = PlaybackService.getInstance(SpeakerModeListPlayersFragment.getPlayerService(SpeakerModeListPlayersFragment.this));
						sp.pingHost(text);
						SpeakerModeListPlayersFragment.getPlayerService(SpeakerModeListPlayersFragment.this).connectSpeaker(text);
						mProgressBar.post(new Runnable() {
							@Override
							public void run() {
								mProgressBar.setVisibility(View.GONE);
								getAdapter(SpeakerModeListPlayersFragment.this).notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// When the fragment is no longer attached, the dialog, including a reopened one, is
		// silently dropped.
		if (isAdded()) {
			builder.show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The play_audio menu is added only while audio goes to the speaker; speakerlist is always
		// added.
		if (AudioOutput.speaker == PlayerServiceProxy.getAudioOutput())
			inflater.inflate(R.menu.play_audio, menu);
		inflater.inflate(R.menu.speakerlist, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_list, container, false);
		ButterKnife.bind(this, view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new DeviceListAdapter(players, this);
		mRecyclerView.setAdapter(adapter);
		return view;
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(TransportCommand evt) {
		// Any transport change redraws the rows.
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(CacheHolder holder) {
		// Supported devices move to the top, others keep their position
		for (Device2 device2 : (Collection<Device2>) holder.getCache().values()) {
			// Example: with players [A, B, C], a supported C is removed at 2 and inserted at 0,
			// giving [C, A, B]; an unsupported B goes back at 1; an unknown unsupported D is
			// appended. When several supported devices arrive, the last one iterated ends up
			// first. Matching uses Device2.equals.
			int pos = players.indexOf(device2);
			if(pos >= 0) {
				players.remove(pos);
				if(device2.isSupported())
					players.add(0, device2);
				else
					players.add(pos, device2);
			} else {
				if(device2.isSupported())
					players.add(0, device2);
				else
					players.add(device2);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(ConnectionEvent evt) {
		// A disconnect empties the list; any other connection event only redraws it.
		if (evt == ConnectionEvent.disconnect) {
			players.clear();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_enter_ip:
				String localIp = playerService.getLocalIpAddress();
				if(localIp != null && localIp.contains(".")) {
					String hint = localIp.substring(0, localIp.lastIndexOf(".") + 1);
					showAddressDialog(hint, false);
				} else {
					ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
					activity.showNetworkWarning();
				}
				break;
			case R.id.action_settings:
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				DialogFragment diag;
				// An earlier settings dialog with the same tag is removed in the same transaction;
				// if the fragment isn't visible, show is skipped and the transaction is never
				// committed.
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("settingsDiag");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				diag = new SpeakerSettingsDialog();
				// Show the dialog.
				if (isVisible()) {
					diag.show(ft, "settingsDiag");
				}
				break;
			case R.id.action_refresh:
				refreshPlayers();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding and unregistering here stop service calls and EventBus events while paused;
		// binding is redone on resume and registration after the next connection.
		PlayerServiceProxy.unbind(playerListener);
		playerListener = null;

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the binding happens here; the rest of the setup waits for onServiceConnected.
		playerListener = PlayerServiceProxy.bindService(getActivity(), this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		playerService = ((PlayerService.LocalBinder) binder).getService();

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setSubtitle(R.string.app_name_speaker_mode);
		}

		// Registration comes after playerService is set, so the event handlers and refreshPlayers
		// can use it.
		EventBus.getDefault().register(this);
		refreshPlayers();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * Static accessors used by the worker thread and the posted Runnable in showAddressDialog.
	 */
	public static PlayerService getPlayerService(SpeakerModeListPlayersFragment speakerModeListPlayersFragment) {
		return speakerModeListPlayersFragment.playerService;
	}

	public static DeviceListAdapter getAdapter(SpeakerModeListPlayersFragment speakerModeListPlayersFragment) {
		return speakerModeListPlayersFragment.adapter;
	}
}
