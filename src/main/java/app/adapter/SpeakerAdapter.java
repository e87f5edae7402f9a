/*
 * Shows a local RemoteVolume in row 0, followed by the devices of an ArrayMap, each with a name, a
 * volume seek bar and a power toggle. Device calls are moved off the calling thread onto an
 * 8-thread pool: remote polling start and stop, volume writes, and connect or disconnect. List
 * refreshes are posted to uiHandler as delayed REFRESH messages. When the audio output is the
 * speaker, only the local row is listed. Detaching from the RecyclerView shuts the pool down, and
 * every submission after that is skipped by isShutdown checks.
 */
package app.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.media.RemoteVolume;
import app.playback.ViewAnimations;
import player.state.AudioOutput;
import player.state.IndexValue;
import s4.Device;
import s4.DeviceControl;

/**
 * A RecyclerView adapter listing the local speaker followed by the connected devices
 */
public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

    /**
     * Row i, for i of 1 or more, shows devices.valueAt(i - 1), so row order follows the map's
     * index order.
     */
    public final ArrayMap<Long, Device> devices;

    public final RemoteVolume localDevice;

    /**
     * Message code for uiHandler; this handler acts on no other code.
     */
    private static final int REFRESH = 100;

    /**
     * Shared by polling, the seek listeners and the toggle listeners of every row.
     */
    public final ExecutorService executor;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The adapter must
     * therefore be built on the main thread for notifyDataSetChanged to run there.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH) {
                notifyDataSetChanged();
            }
        }
    };

    public SpeakerAdapter(RemoteVolume localDevice, ArrayMap<Long, Device> devices) {
        this.devices = devices;
        this.localDevice=localDevice;
        executor = Executors.newFixedThreadPool(8);
    }

    /**
     * Runs on the executor and polls only connected devices. An exception from one device does not
     * stop the remaining devices.
     */
    private void stopDevices() {
        if (devices != null) {
            for (Device device : devices.values()) {
                try {
                    if (device.isConnected()) {
                        device.stopPolling();
                    }
                } catch (Exception e) {
                }
            }
        }
    }


    public void stopPolling() {
        // The local device is handled directly on the calling thread, and only when it is
        // connected or the output is the speaker. Remote devices go to the pool below.
        if (localDevice.isConnected() ||AudioOutput.speaker== PlayerServiceProxy.getAudioOutput()){
            localDevice.stopPolling();
        }
        if (!executor.isShutdown()) {
            executor.execute(this::stopDevices);
        }


        // The list is redrawn 20 ms later so the rows pick up the changed state.
        scheduleRefresh(20);
    }

    public final void scheduleRefresh(long delay) {
        // Each call posts a separate message. Calls are not merged, so a burst of calls produces
        // one redraw per call.
        uiHandler.sendEmptyMessageDelayed(REFRESH, delay);
    }

    /**
     * Mirrors stopDevices: only connected devices start, and an exception skips only that device.
     */
    private void startDevices() {
        if (devices != null) {
            for (Device device : devices.values()) {
                try {
                    if (device.isConnected()) {
                        device.startPolling();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void startPolling() {
        // Same conditions and ordering as stopPolling, with polling started instead.
        if (localDevice.isConnected() ||AudioOutput.speaker==PlayerServiceProxy.getAudioOutput()) {
            localDevice.startPolling();
        }
        if (!executor.isShutdown()) {
            executor.execute(this::startDevices);
        }
        scheduleRefresh(20);
    }

    @Override
    public void onBindViewHolder(@NonNull SpeakerViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(@NonNull SpeakerViewHolder holder, int position) {
        // Position 0 is always the local device. For example, position 3 shows devices.valueAt(2).
        Device device = position==0?localDevice : devices.valueAt(position - 1);
        holder.title.setText(device.getName());
        holder.seekBar.setMax(device.getMaxVolume());
        holder.powerButton.setOnClickListener(new ToggleClickListener(device));
        // With speaker output, the seek bar is always live, and the toggle icon follows whether
        // the speaker engine is playing rather than the device's connection.
        if (AudioOutput.speaker==PlayerServiceProxy.getAudioOutput()){
            holder.seekBar.setOnProgressChangeListener(new SeekListener(device));
            holder.seekBar.setEnabled(true);
            holder.seekBar.setNumericTransformer(holder.seekBar.getNumericTransformer());
            if (PlayerServiceProxy.getSpeakerEngine().isPlaying()){
                holder.powerButton.setImageResource(R.drawable.ic_toggle_on);
            }else{
                holder.powerButton.setImageResource(R.drawable.ic_toggle_off);
            }
        } else {
            // Otherwise the connection state decides both whether the bar is enabled and which
            // toggle icon is shown.
            if (device.isConnected()) {
                holder.seekBar.setOnProgressChangeListener(new SeekListener(device));
                holder.seekBar.setEnabled(true);
                holder.seekBar.setNumericTransformer(holder.seekBar.getNumericTransformer());
                holder.powerButton.setImageResource(R.drawable.ic_toggle_on);
            } else {
                holder.seekBar.setEnabled(false);
                holder.powerButton.setImageResource(R.drawable.ic_toggle_off);
            }
        }
        // Set on every bind. SeekListener ignores changes that are not from the user, so this call
        // does not send a volume back to the device.
        holder.seekBar.setProgress(device.getVolume());

    }

    @Override
    public int getItemCount() {
        // With speaker output, only the local row is shown. Otherwise there is one row per device
        // plus the local one; for example, 3 devices give 4 rows.
        return  AudioOutput.speaker==PlayerServiceProxy.getAudioOutput()?1:devices.size() + 1;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // shutdownNow interrupts running tasks and drops queued ones. This includes a toggle
        // sleeping in runToggle.
        executor.shutdownNow();
    }

    @NonNull
    @Override
    public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_speaker, parent, false);
        return new SpeakerViewHolder(view);
    }

    public static class SpeakerViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public DiscreteSeekBar seekBar;

        public FloatingActionButton powerButton;

        public SpeakerViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            seekBar = itemView.findViewById(R.id.seekBar);
            powerButton = itemView.findViewById(R.id.powerButton);
        }
    }


    /**
     * Created fresh for each bind, so it writes to whichever device the row currently shows.
     */
    public class SeekListener implements DiscreteSeekBar.OnProgressChangeListener {

        public Device device;

        /**
         * Written on the UI thread in setVolumeAsync and read on a pool thread in applyVolume,
         * hence volatile.
         */
        private volatile int pendingVolume;

        public SeekListener(Device device) {
            this.device = device;
        }

        private synchronized void applyVolume(int val) {
            try {
                device.setVolume(pendingVolume);
            } catch (IOException e) {
                // A failed write is only logged. The device keeps its old volume until the next
                // change.
                e.printStackTrace();
            }
        }

        /**
         * Each change queues a separate task. Tasks run one at a time and send the latest value, so
         * the device ends at the last bar position.
         */
        public final void setVolumeAsync(int val) {
            // Skipped when there is no device or the pool has been shut down.
            if (device != null && !getExecutor(SpeakerAdapter.this).isShutdown()) {
                pendingVolume = val;
                getExecutor(SpeakerAdapter.this).execute(() -> applyVolume(val));
            }
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            // Touch start and stop post IndexValue 0 and 2 on the default EventBus, bracketing a
            // drag for any subscribers.
            EventBus.getDefault().post(new IndexValue(0));
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            EventBus.getDefault().post(new IndexValue(2));
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int val, boolean isFromUser) {
            // Only changes made by the user's drag reach the device.
            if (isFromUser) {
                setVolumeAsync(val);
            }
        }
    }

    public class ToggleClickListener implements View.OnClickListener {

        public Device device;

        public ToggleClickListener(Device device) {
            this.device = device;
        }


        // Connects the device, or disconnects it and tells the speaker to stop after a short pause
        private void runToggle(DeviceControl device) {
            try {
                // Checks the connection on the field but acts through the parameter.
                // toggleInBackground passes the same object, cast to DeviceControl.
                if (!this.device.isConnected()) {
                    device.connect();
                } else {
                    device.disconnect();
                    // The 1.5 s pause occupies a pool thread. If shutdownNow interrupts it,
                    // the speaker is not told to disconnect.
                    Thread.sleep(1500);
                    device.sendDisconnect();
                }
            } catch (Exception ignore) {
            }
        }

        public final void toggleInBackground() {
            if (device != null) {
                // The cast requires every Device bound here to also implement DeviceControl.
                // Otherwise a ClassCastException is thrown on the UI thread.
                DeviceControl dc = (DeviceControl) device;
                if (!getExecutor(SpeakerAdapter.this).isShutdown()) {
                    getExecutor(SpeakerAdapter.this).execute(() -> runToggle(dc));
                }
            }
        }

        @Override
        public void onClick(View v) {
            // IndexValue(2) is posted before choosing the action. A network device is toggled in
            // the background with a pulse animation. With speaker output, playback is toggled and
            // the list refreshes after 2000 ms. Otherwise the mute state is flipped.
            EventBus.getDefault().post(new IndexValue(2));
            if (device.isNetworkDevice()) {
                toggleInBackground();
                ViewAnimations.pulseAlpha(v,300,10);
            } else if (AudioOutput.speaker == PlayerServiceProxy.getAudioOutput()) {
                PlayerServiceProxy.togglePlay();
                scheduleRefreshFrom(SpeakerAdapter.this, 2000);
            } else {
                // Reached for non-network devices when the output is not the speaker, so the
                // device must be a RemoteVolume.
                RemoteVolume rv = (RemoteVolume) device;
                rv.setMuted(!rv.isMuted());
            }
        }
    }

    /**
     * Static forwarder equal to calling adapter.scheduleRefresh(ms). Inner listeners use it.
     */
    public static void scheduleRefreshFrom(SpeakerAdapter adapter, long ms) {
        adapter.scheduleRefresh(ms);
    }

    /**
     * Static accessor for the pool, used by both listener classes.
     */
    public static ExecutorService getExecutor(SpeakerAdapter adapter) {
        return adapter.executor;
    }


}
