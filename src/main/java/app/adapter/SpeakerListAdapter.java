package app.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.appodeal.ads.Appodeal;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;

import de.greenrobot.event.EventBus;

import app.media.RemoteVolume;
import player.state.TitledFlag;
import s4.Device;

/**
 * The speakers screen's list: the rows of SpeakerAdapter (this device, then the speakers), kept
 * current while the screen is resumed, and a last row that shows a rewarded video for more free
 * speaker time while one is ready.
 */
public class SpeakerListAdapter extends SpeakerAdapter {

    public boolean rewardAvailable;

    public SpeakerListAdapter(RemoteVolume localDevice, ArrayMap<Long, Device> devices, ASoundSeederActivity activity) {
        super(localDevice, devices);
    }

    public void setRewardAvailable(boolean available) {
        rewardAvailable = available;
        notifyDataSetChanged();
    }

    /** A speaker connected or dropped. */
    public void onEventMainThread(TitledFlag flag) {
        notifyDataSetChanged();
    }

    public void resume() {
        EventBus.getDefault().register(this);
        startPolling();
    }

    public void pause() {
        EventBus.getDefault().unregister(this);
        stopPolling();
    }

    public void destroy() {
        executor.shutdownNow();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (rewardAvailable ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull SpeakerViewHolder holder, int position) {
        boolean reward = position == super.getItemCount();
        holder.seekBar.setVisibility(reward ? View.GONE : View.VISIBLE);
        if (!reward) {
            bindItem(holder, position);
            return;
        }
        holder.title.setText(R.string.speaker_reward_offer);
        holder.powerButton.setImageResource(R.drawable.ic_toggle_off);
        holder.powerButton.setOnClickListener(v -> Appodeal.show(Appodeal.REWARDED_VIDEO));
    }
}
