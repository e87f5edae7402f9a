/*
 * Shows the list of known speakers and lets the user find more by multicast discovery or add one
 * by typing an IPv4 address. onResume binds to the player service and onPause unbinds.
 * onServiceConnected stores the service in the static PlayerServiceProxy.service, which the menu
 * actions, reward callbacks and SpeakerAddressThread then read, and registers the fragment with
 * EventBus until onPause. Rewarded-video caching runs through one Handler and refreshRunnable,
 * rescheduled from the ad callbacks and on service connection, and the adapter is told whether a
 * reward can be offered.
 */
package com.norrirex.android.soundseeder.player.ui;

import ads.AdBanner;

import android.content.ComponentName;
import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import app.streaming.DeviceUtils;

import app.adapter.SpeakerListAdapter;

import player.state.AudioOutput;
import player.state.PanelState;

import app.security.SecurityCheck;

import listener.AdapterHost;

import de.greenrobot.event.EventBus;

public class SpeakerMgmtFragment extends Fragment implements ServiceConnection, AdapterHost {

    /**
     * Created in onViewCreated. The reward callbacks, onResume, onPause and onDestroyView all use
     * it, so they assume the view has been created.
     */
    public SpeakerListAdapter adapter;

    /**
     * Binding returned by PlayerServiceProxy.bindService in onResume, set back to null after
     * unbinding in onPause.
     */
    public PlayerServiceProxy.ServiceBinding playerHandle;

    @BindView(R.id.speaker_mgmt_recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Package-visible so SpeakerAddressThread can hide it after its connect attempt.
     */
    @BindView(R.id.progress)
    ProgressBar mProgressBar;

    /**
     * Bound to the looper of the thread that constructs the fragment. It holds at most one pending
     * refreshRunnable, because every scheduling site removes the earlier callback first.
     */
    public final Handler handler = new Handler();

    public final Runnable refreshRunnable = this::refreshIfVisible;

    /**
     * Caches a new rewarded video only while the fragment is visible. A refresh that fires while
     * hidden does nothing and is not rescheduled.
     */
    private void refreshIfVisible() {
        if (isVisible()) cacheAds();
    }

    public SpeakerMgmtFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity!=null && activity.getSupportActionBar() != null) activity.getSupportActionBar().setSubtitle(R.string.fragment_multidevice_info);

        // Reward callbacks are installed only when the activity exists, no selected item is true
        // and the proxy reports ready; otherwise none are set here.
        if (activity!=null && !PlayerServiceProxy.getSelectedItems().contains(true) && PlayerServiceProxy.isReady())
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

                // Counts consecutive load failures and is reset to 0 by a successful load; it
                // scales the retry delay.
                public int failureCount = 0;

                @Override
                public void onRewardedVideoLoaded(boolean isPrecache) {
                    adapter.setRewardAvailable(true);
                    failureCount = 0;
                }

                @Override
                public void onRewardedVideoFailedToLoad() {
                    adapter.setRewardAvailable(false);

                    failureCount++;
                    handler.removeCallbacks(refreshRunnable);
                    // The retry delay grows linearly: the first failure waits 10 000 ms, the third
                    // 30 000 ms.
                    handler.postDelayed(refreshRunnable, failureCount*10000L);
                }

                @Override
                public void onRewardedVideoShown() {
                }

                @Override
                public void onRewardedVideoShowFailed() {
                }

                @Override
                public void onRewardedVideoFinished(double amount, String s) {

                    // Credits the reward to the service's global counter first, so the delay
                    // computed below already includes it.
                    PlayerServiceProxy.service.advanceGlobalCounter(900L);

                    Context context = getContext();
                    if (context != null)
                        Toast.makeText(context, R.string.reward_message, Toast.LENGTH_LONG).show();

                    adapter.setRewardAvailable(false);
                    handler.removeCallbacks(refreshRunnable);
                    // Same delay rule as in onRewardedVideoExpired and onServiceConnected: if
                    // counter + 200 exceeds 240, meaning the counter is above 40, wait counter ×
                    // 400 ms, otherwise reload at once. A counter of 50 gives 20 000 ms, a counter
                    // of 40 gives 0.
                    handler.postDelayed(refreshRunnable, PlayerServiceProxy.service.getGlobalCounter()+200L>240L
                            ? PlayerServiceProxy.service.getGlobalCounter()*400L
                            : 0);
                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {
                }

                @Override
                public void onRewardedVideoExpired() {
                    adapter.setRewardAvailable(false);
                    handler.removeCallbacks(refreshRunnable);
                    // This callback checks the service for null and schedules nothing when it is
                    // missing.
                    if (PlayerServiceProxy.service!=null) {
                        handler.postDelayed(refreshRunnable, PlayerServiceProxy.service.getGlobalCounter() + 200L > 240L
                                ? PlayerServiceProxy.service.getGlobalCounter() * 400L
                                : 0);

                    }
                }

                @Override
                public void onRewardedVideoClicked() {
                }
            });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment across configuration changes
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The multi-device menu is inflated only while the audio output is not the speaker output.
        if(AudioOutput.speaker !=PlayerServiceProxy.getAudioOutput()) menuInflater.inflate(R.menu.menu_fragment_multidevice, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speaker_mgmt, container, false);
        // Fills mRecyclerView and mProgressBar through SpeakerMgmtFragment_ViewBinding; both
        // fields are null before this call.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter created in onViewCreated before the rewarded-video module is torn
        // down.
        adapter.destroy();
        // rewarded video
        Appodeal.destroy(128);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be an ASoundSeederActivity. The adapter gets the local device and
        // the proxy's speaker map.
        adapter = new SpeakerListAdapter(PlayerServiceProxy.getLocalDevice(), PlayerServiceProxy.getSpeakerMap(), (ASoundSeederActivity) getActivity());
        mRecyclerView.setAdapter(adapter);

        /*
         * use a linear layout manager
         */
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        // A zero change duration makes item updates redraw at once instead of animating.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
    }

	@Override
	public void onItemClick(int position, View itemView) {
	}
	
	@Override
	public void onItemLongClick(int v, View longClickView ) {
	}

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // This registration pairs with the unregister in onPause, so events arrive only between a
        // service connection and the next pause.
        EventBus.getDefault().register(this);

        // Publishes the bound service statically so the address thread, the reward callbacks and
        // the menu actions can reach it.
        PlayerServiceProxy.service = ((PlayerService.LocalBinder)service).getService();

        // Without a local IP address no hello is sent, and the host activity shows its network
        // warning instead.
        if(PlayerServiceProxy.service.getLocalIpAddress()!=null)
            PlayerServiceProxy.service.sendMulticastHello();
        else if (getActivity()!=null)
            ((ASoundSeederActivity) getActivity()).showNetworkWarning();

        // Ad refresh is scheduled only when no pending flag is true and the security check allows
        // it.
        if (!PlayerServiceProxy.service.getPendingFlags().contains(true) &&
                SecurityCheck.getInstance().isAllowed()) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, PlayerServiceProxy.service.getGlobalCounter() + 200L > 240L
                    ? PlayerServiceProxy.service.getGlobalCounter() * 400L
                    : 0);

        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name. Only the
     * Collapsed state is handled: the banner is shown when the pending-flag list is empty and
     * hidden otherwise. This test is for an empty list, unlike the true-entry test in
     * onServiceConnected.
     */
    public void onEventMainThread(PanelState actionId) {
        switch(actionId) {
            case Collapsed:
                FragmentActivity activity = getActivity();
                if (activity!=null) {
                    if (PlayerServiceProxy.service.getPendingFlags().isEmpty()) {
                        Appodeal.setBannerViewId(R.id.appodealSlidingBannerView);
                        AdBanner.show();
                    } else
                        // banner view
                        Appodeal.hide(activity, 64);

                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		String address;

		// Handle item selection
        switch (item.getItemId()) {
            case R.id.fab_button:

                connectToPlayer();

                return true;
			case R.id.item_demo_mode:
				address = PlayerServiceProxy.service.getLocalIpAddress();
				if (address!=null && address.contains(".")) {
					address = address.substring(0, address.lastIndexOf(".")+1);
					showAddressDialog(address, false);
				} else {
					((ASoundSeederActivity)getActivity()).showNetworkWarning();
				}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void connectToPlayer() {

        if (PlayerServiceProxy.getLocalIpAddress()==null) {
        	((ASoundSeederActivity) getActivity()).showNetworkWarning();
        } else {
            // Discovery sends one multicast hello and shows the progress bar for a fixed 2000 ms,
            // whether or not any speaker answers.
            mProgressBar.setVisibility(View.VISIBLE);
            PlayerServiceProxy.service.sendMulticastHello();
            new Handler().postDelayed(this::hideProgress, 2000);
        }
    }

    /**
     * applyAddress reopens this dialog with info=true and the rejected text so the user can
     * correct it. Nothing is shown once the fragment is no longer added.
     */
    public final void showAddressDialog(String default_address, boolean info) {
		final AlertDialog.Builder altBldr = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom );
		altBldr.setTitle(getString(R.string.menu_add_device));
		if (info) {
			altBldr.setMessage(getString(R.string.dialog_enter_invalid_ipaddress));
		} else {
			altBldr.setMessage(R.string.dialog_enter_ipaddress);
		}
		
		final EditText address = new EditText(getActivity());
		address.setInputType(InputType.TYPE_CLASS_PHONE);
		address.setText(default_address);
		// Places the cursor after the pre-filled text so typing appends to it.
		address.setSelection(default_address.length());
		// Adds 20 dp of padding on the left and right, converted to pixels for this device.
		altBldr.setView(address, DeviceUtils.dpToPx(20.0f, getResources()), 0,
				DeviceUtils.dpToPx(20.0f, getResources()), 0);
		altBldr.setPositiveButton(android.R.string.ok, (dialog, which)
				-> applyAddress(address, dialog, which));
		altBldr.setNegativeButton(android.R.string.cancel, (dialog, which) -> onDialogCancel(dialog, which));
		if (isAdded()) altBldr.show();
	}

    public static void onDialogCancel(DialogInterface dialog, int which) {
    }

    private void applyAddress(EditText address, DialogInterface dialog, int which) {
        String addressString = address.getText().toString();
		// cheap validation
		if (!addressString.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
			showAddressDialog(addressString, true);
			return;
		}
		// split drops trailing empty strings, so "192.168.1." yields 3 parts and is rejected; only
		// exactly four groups get through.
		String[] octets = addressString.split("\\.");
		if (octets.length != 4) {
			showAddressDialog(addressString, true);
			return;
		}
		for (int i = 0; i < octets.length; i++) {
			// Each group has at most three digits, so parsing cannot overflow, and a value such as
			// 300 is rejected.
			if (Integer.valueOf(octets[i]) > 255) {
				showAddressDialog(addressString, true);
				return;
			}
		}
		mProgressBar.setVisibility(View.VISIBLE);
		// The connect and ping run off the UI thread, and the thread hides the progress bar when
		// it is done.
		new SpeakerAddressThread(this, addressString).start();
    }

    private void hideProgress() {
		mProgressBar.setVisibility(View.GONE);
    }

    @Override
	public void onResume() {
		super.onResume();

        // The binding is renewed on every resume and released in onPause. onServiceConnected then
        // performs the EventBus registration and the discovery hello.
        playerHandle = PlayerServiceProxy.bindService(getActivity(), SpeakerMgmtFragment.this);

		adapter.resume();
    }

	@Override
	public void onPause() {
		super.onPause();

        adapter.pause();

        PlayerServiceProxy.unbind(playerHandle);
        playerHandle = null;

        // Cancels any pending ad refresh so it cannot fire while the fragment is paused.
        handler.removeCallbacks(refreshRunnable);
        EventBus.getDefault().unregister(this);
	}

    /**
     * Does nothing when the fragment has no activity.
     */
    public final void cacheAds() {
        FragmentActivity activity = getActivity();
        // rewarded video
        if (activity!=null) Appodeal.cache(activity, 128);
    }

    /**
     * Layout manager whose only change is to swallow IndexOutOfBoundsException from a layout pass,
     * so that pass is abandoned instead of crashing the app.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {}
        }
    }
    
}
