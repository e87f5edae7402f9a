/*
 * Click listener that captures a StationListFragment, a set of widgets, a StreamedSong array and a
 * Context when it is built. Each click forwards all of them, plus the clicked view, to
 * StationListFragment.loadStream. The fields are final, so the captured references stay the same
 * for the listener's whole life.
 */
package app.stations;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrirex.android.soundseeder.player.model.StreamedSong;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class StreamClickListener implements android.view.View.OnClickListener {
    public final StationListFragment fragment;
    public final Button button;
    public final TextView view;
    public final MaterialProgressBar progressBar;
    public final EditText editText;
    /**
     * Only the array reference is stored, so element changes made elsewhere before the click are
     * seen by loadStream.
     */
    public final StreamedSong[] array;
    public final EditText editText2;
    public final Context context;
    public final Button button2;
    public final TextView view2;
    public final TextView view3;
    public final LinearLayout linearLayout;
    public final TextView view4;

    public StreamClickListener(StationListFragment fragment, Button button, TextView view, MaterialProgressBar progressBar, EditText editText, StreamedSong[] array, EditText editText2, Context context, Button button2, TextView view2, TextView view3, LinearLayout linearLayout, TextView view4) {

        this.fragment = fragment;
        this.button = button;
        this.view = view;
        this.progressBar = progressBar;
        this.editText = editText;
        this.array = array;
        this.editText2 = editText2;
        this.context = context;
        this.button2 = button2;
        this.view2 = view2;
        this.view3 = view3;
        this.linearLayout = linearLayout;
        this.view4 = view4;
    }

    @Override
    public final void onClick(View v) {
        // The argument order must match loadStream's parameters, and the compiler would not catch
        // two swapped EditTexts or TextViews.
        StationListFragment.loadStream(fragment, button, view, progressBar, editText, array, editText2, context, button2, view2, view3, linearLayout, view4, v);
    }
}
