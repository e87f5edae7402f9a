/*
 * Binds speaker mode's list of found players into two-line rows for a RecyclerView. At bind time
 * it reads PlaybackService.instance to tell which row is the connected station while that station
 * plays. The list is held by reference, so changes to it show only after the owner notifies the
 * adapter. Each click hands the player's id and the clicked view back to the fragment.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerModeListPlayersFragment;

import java.util.List;

import app.device.Device2;
import app.net.PlaybackService;

/**
 * The players that speaker mode found, one row each: the name, and the address or that it plays
 * here. Players too old to play for this speaker are dimmed. A click hands the player's id to the
 * fragment.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    public final List<Device2> players;
    public final SpeakerModeListPlayersFragment fragment;

    public DeviceListAdapter(List<Device2> players, SpeakerModeListPlayersFragment fragment) {
        this.players = players;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Device2 player = players.get(position);
        PlaybackService speaker = PlaybackService.instance;
        // With no PlaybackService instance the row counts as not playing. Device2 equality is by
        // id, so a newer record of the connected station still matches.
        boolean playing = speaker != null && player.equals(speaker.getConnectedStation()) && speaker.isPlaying();
        holder.name.setText(player.getName());
        holder.state.setText(playing ? fragment.getString(R.string.station_playing_here) : player.getIpAddress());
        // Below version 130 the row is drawn at half opacity, but it still takes clicks.
        holder.itemView.setAlpha(player.isSupported() ? 1f : 0.5f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onPlayerClicked(player.getId(), view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView state;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            state = itemView.findViewById(android.R.id.text2);
        }
    }
}
