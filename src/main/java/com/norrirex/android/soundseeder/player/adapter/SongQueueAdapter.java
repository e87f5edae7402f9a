/*
 * Backs the play-queue list: one row per Song, a single placeholder row when the queue is empty,
 * and a separate layout for the row whose id matches playingId. Row ids are Song.hashCode()
 * values, and rebuildIndex keeps songsById and positionsById in step with songs after each change
 * so findPositionForId can map an id back to a row. Swiping removes a row with a Snackbar undo,
 * long-pressing a song row starts a drag, and each queue mutation posts a QueueRefreshEvent on the
 * default EventBus.
 */
package com.norrirex.android.soundseeder.player.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.playback.TransportCommand;

import app.media.AlbumArtLoader;

import dragdrop.DraggableAdapter;
import dragdrop.DraggableAdapter.DraggableViewHolder;
import dragdrop.ItemDragShadowBuilder;

import de.greenrobot.event.EventBus;

import player.state.QueueRefreshEvent;

import listener.AdapterHost;

public class SongQueueAdapter extends DraggableAdapter {

    /**
     * Tag put on the placeholder row; its click listener hands it to listener.onItemClick so the
     * host can tell it apart from a song position.
     */
    public static final Integer EMPTY_TAG = -0xA;

    /**
     * Song hash code -> Song, refilled together with positionsById; songs with equal hash codes
     * collapse into one entry.
     */
    public SparseArrayCompat<Song> songsById = new SparseArrayCompat<>();
    // Song hash code -> position in the queue
    public SparseArrayCompat<Integer> positionsById = new SparseArrayCompat<>();

    public RecyclerView recyclerView;
    public CoordinatorLayout coordinatorLayout;
    public List<Song> songs = new ArrayList<>(0);
    public long playingId = 0;
    public final AdapterHost listener;
    public TransportCommand playbackState = TransportCommand.Stop;

    public SongQueueAdapter(CoordinatorLayout coordinatorLayout, RecyclerView recyclerView, List<Song> songs, AdapterHost listener) {
        super(recyclerView);
        this.recyclerView = recyclerView;
        this.coordinatorLayout = coordinatorLayout;
        // The caller's list is kept by reference, so removals, undos and moves made here change
        // that list too.
        this.songs = songs;
        this.listener = listener;
        songsById.clear();
        rebuildIndex();

        // Only horizontal swipes are enabled; drag directions are 0 because reordering goes
        // through MainViewHolder's long-click drag instead.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                List<Song> songs = SongQueueAdapter.this.songs;
                // With an empty queue the only row is the placeholder, and returning 0 keeps it
                // from being swiped.
                if(songs.isEmpty()){
                    return 0;
                }
                return ItemTouchHelper.Callback.makeMovementFlags(
                        0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                if(!SongQueueAdapter.this.songs.isEmpty()
                        && (direction == ItemTouchHelper.RIGHT || direction == ItemTouchHelper.LEFT)){
                    // Delete this item only if we're not processing the empty view.
                    removeWithUndo(viewHolder);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void setPlayingPosition(final int playingPosition) {
        long newPlayingId = getItemId(playingPosition);
        if (playingId != newPlayingId) {
            // The old row is looked up before playingId changes; both rows are notified because
            // their view type flips between 1 and 2 and needs a different layout.
            int playingPositionOld = findPositionForId(this.playingId);
            this.playingId = newPlayingId;
            notifyItemChanged(playingPositionOld);
        }
        notifyItemChanged(playingPosition);
    }

    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
        // Remove then insert at the target index: moving row 1 to row 3 in [A,B,C,D] gives
        // [A,C,D,B].
        this.songs.add(toPosition, this.songs.remove(fromPosition));

        // The move notification is posted to the current thread's Looper, so it runs after this
        // call returns rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SongQueueAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }
        });

        EventBus.getDefault().post(new QueueRefreshEvent());
        rebuildIndex();
        return true;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
        // Rebuilding after notifyDataSetChanged still comes before the rebind, which RecyclerView
        // does on a later layout pass.
        rebuildIndex();
    }

    public final void removeWithUndo(@NonNull final RecyclerView.ViewHolder viewHolder) {
        if (songs.isEmpty()){
            return;
        }

        // Position and song are captured now so the undo action can put the same song back at the
        // same index.
        final int position = viewHolder.getAdapterPosition();
        final Song song = songs.get(position);

        Snackbar snackBar = Snackbar.make(coordinatorLayout, R.string.removed_track_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songs.add(position, song);
                        rebuildIndex();
                        // Size 1 after undo means the placeholder row 0 has become this song's
                        // row, so the item count stays 1 and the row is changed rather than
                        // inserted.
                        if (songs.size() == 1) {
                            notifyItemChanged(position);
                        } else {
                            notifyItemInserted(position);
                        }
                        recyclerView.scrollToPosition(position);
                        EventBus.getDefault().post(new QueueRefreshEvent());
                    }
                });

        TextView snackText = snackBar.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);
        snackBar.show();

        songs.remove(position);
        rebuildIndex();
        // An empty queue keeps an item count of 1 (the placeholder), so row 0 changes instead.
        if (songs.isEmpty()) {
            notifyItemChanged(position);
        } else {
            notifyItemRemoved(position);
        }
        EventBus.getDefault().post(new QueueRefreshEvent());
    }

    public void setPlaybackState(TransportCommand state) {
        // Rebinds every row because only bindSongViewHolder starts or stops the equalizer on the
        // playing row.
        playbackState = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty queue still reports one row, the placeholder of view type 3.
        if (songs.size() == 0) {
            return 1;
        }
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are Song hash codes widened to long; any position outside the list, including row 0
        // of an empty queue, gives -1.
        return songs == null || songs.size() <= position || position < 0 ? -1 : songs.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 3 placeholder, 2 the song whose id equals playingId, 1 any other song;
        // comparing ids keeps the playing layout on the same song after moves.
        if (position == 0 && songs.size() == 0) {
            return 3;
        }

        if (getItemId(position) == playingId) {
            return 2;
        }

        return 1;
    }

    public final void rebuildIndex() {
        // Both maps are cleared and refilled from songs in order, so this must run after every
        // change to songs. For duplicate hash codes the later index wins, e.g. the same song at
        // rows 1 and 4 maps to 4.
        songsById.clear();
        positionsById.clear();

        int i = 0;
        for (Song song : songs) {
            songsById.put(song.hashCode(), song);
            positionsById.put(song.hashCode(), i);
            ++i;
        }
    }

    @Override
    public DraggableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick((Integer) v.getTag(), v);
                }
            });
            return new EmptyViewHolder(this, view);
        }

        // Holders are reused only within a view type, so a change of playingId has to be notified
        // for a row to switch between these two layouts.
        final View view = viewType == 2 ?
                inflater.inflate(R.layout.dynamic_item_song_playing, parent, false) :
                inflater.inflate(R.layout.dynamic_item_song, parent, false);

        MainViewHolder holder = new MainViewHolder(this, view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the row position written by bindSongViewHolder, so the listener gets
                // the position as of the last bind.
                listener.onItemClick((Integer) v.getTag(), v);
            }
        });

        view.setOnLongClickListener(holder);

        return holder;
    }

    @Override
    public int findPositionForId(long id) {
        // Narrows the long id back to the int hash code key; unknown ids return -1.
        Integer positionForId = positionsById.get((int) id);
        return positionForId != null ? positionForId : -1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder abstract_holder, int position) {
        bindSongViewHolder((DraggableViewHolder) abstract_holder, position);
    }

    public void bindSongViewHolder(DraggableViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == 2) {
            MainViewHolder mvHolder = (MainViewHolder) holder;
            // Only the playing row animates, and only while playbackState is Play; any other state
            // stops the bars.
            if (TransportCommand.Play == playbackState){
                mvHolder.equalizerView.animateBars();
            } else {
                mvHolder.equalizerView.stopBars();
            }
        }

        if (itemViewType == 2 || itemViewType == 1) {
            MainViewHolder mvHolder = (MainViewHolder) holder;
            Song song = songs.get(position);

            mvHolder.mDurationText.setText(song.formatDuration(mvHolder.mDurationText.getContext()));
            mvHolder.mLineOne.setText(song.title);
            mvHolder.mLineTwo.setText(song.artist);

            mvHolder.itemView.setTag(position);

            // mImage is an optional binding, so rows whose layout lacks the image view skip the
            // art load.
            if (mvHolder.mImage != null) {
                Picasso
                        .get()
                        .load(AlbumArtLoader.songArtUri(song))
                        .placeholder(R.drawable.ic_default_album_art)
                        .into(mvHolder.mImage);
            }

            // INVISIBLE keeps the container's space, so row height stays the same for the song
            // matching getPlayingId().
            mvHolder.container.setVisibility(getPlayingId() == song.hashCode() ? View.INVISIBLE : View.VISIBLE);
            mvHolder.container.postInvalidate();
        }

        // The position and empty-list checks repeat getItemViewType's type-3 case so the
        // EmptyViewHolder cast matches the row.
        if (itemViewType == 3 && position == 0 && songs.isEmpty()) {
            EmptyViewHolder eHolder = (EmptyViewHolder) holder;
            eHolder.getMessageText().setText(R.string.empty_queue);
            eHolder.getIconView().setImageResource(R.drawable.ic_play_arrow);
            eHolder.getIconView().setVisibility(View.VISIBLE);
            eHolder.itemView.setTag(EMPTY_TAG);
        }
    }

    @Override
    public void onPlayingChanged() {
        super.onPlayingChanged();

        // Passes the playing song's current queue index, or -1 when playingId is not in
        // positionsById.
        PlayerServiceProxy.setUpcomingIndex(findPositionForId(playingId));
    }

    /**
     * Song row holder whose views are filled by SongQueueAdapter$MainViewHolder_ViewBinding;
     * mImage and equalizerView may stay null.
     */
    public static class MainViewHolder extends DraggableViewHolder implements View.OnLongClickListener {

        @BindView(R.id.song_player_image)
        @Nullable
        ImageView mImage;

        @BindView(R.id.duration)
        TextView mDurationText;

        @BindView(R.id.line_one)
        TextView mLineOne;

        @BindView(R.id.line_two)
        TextView mLineTwo;

        @BindView(R.id.container)
        ViewGroup container;

        @BindView(R.id.equalizer_view)
        @Nullable
        EqualizerView equalizerView;

        public MainViewHolder(DraggableAdapter adapter, final View v) {
            super(adapter, v);
            ButterKnife.bind(this, v);
        }

        @Override
        public boolean onLongClick(View v) {
            startDrag();
            return true;
        }

        @Override
        public View.DragShadowBuilder createDragShadow(View v, Point touchPoint) {
            return new ItemDragShadowBuilder(v, touchPoint);
        }
    }

    public class EmptyViewHolder extends DraggableViewHolder {

        public final TextView messageText;
        public final ImageView iconView;

        public EmptyViewHolder(DraggableAdapter adapter, View view) {
            super(adapter, view);
            messageText = view.findViewById(R.id.line_one);
            iconView = view.findViewById(R.id.message_icon);
        }

        public TextView getMessageText() {
            return messageText;
        }

        public ImageView getIconView() {
            return iconView;
        }
    }
}
