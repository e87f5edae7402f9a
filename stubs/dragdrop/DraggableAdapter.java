// Stand-in for DragSortAdapter (com.makeramen:dragsortadapter, built on the old support library and not
// served): a row whose holder calls startDrag() is dragged with the platform's drag and drop over the
// RecyclerView, the rows move under it (onItemMove), and onPlayingChanged() follows the drop.
// getPlayingId() = getDraggingId(), onPlayingChanged() = onDrop().
package dragdrop;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DraggableAdapter<VH extends DraggableAdapter.DraggableViewHolder> extends RecyclerView.Adapter<VH> {

    public long draggingId = RecyclerView.NO_ID;

    public DraggableAdapter(final RecyclerView recyclerView) {
        recyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    View under = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    int from = findPositionForId(draggingId);
                    int to = under == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(under);
                    if (from >= 0 && to >= 0 && from != to) {
                        onItemMove(from, to);
                    }
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && draggingId != RecyclerView.NO_ID) {
                    int dropped = findPositionForId(draggingId);
                    draggingId = RecyclerView.NO_ID;
                    notifyItemChanged(dropped);
                    onPlayingChanged();
                }
                return true;
            }
        });
    }

    /** The id of the row being dragged (hidden while its shadow moves), or RecyclerView.NO_ID. */
    public long getPlayingId() {
        return draggingId;
    }

    /** The adapter position of the row with this id, or -1. */
    public abstract int findPositionForId(long id);

    /** Moves a row while it is dragged; true when it moved. */
    public abstract boolean onItemMove(int fromPosition, int toPosition);

    /** Called once a dragged row is dropped. */
    public void onPlayingChanged() {
    }

    public static class DraggableViewHolder extends RecyclerView.ViewHolder {
        public final DraggableAdapter<?> adapter;

        public DraggableViewHolder(DraggableAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        public final void startDrag() {
            adapter.draggingId = adapter.getItemId(getAdapterPosition());
            Point touch = new Point(itemView.getWidth() / 2, itemView.getHeight() / 2);
            itemView.startDragAndDrop(null, createDragShadow(itemView, touch), null, 0);
            adapter.notifyItemChanged(getAdapterPosition());
        }

        public View.DragShadowBuilder createDragShadow(View v, Point touchPoint) {
            return new ItemDragShadowBuilder(v, touchPoint);
        }
    }
}
