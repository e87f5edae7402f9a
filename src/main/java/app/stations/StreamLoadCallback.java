/*
 * Handles the result of resolving a station URL from the edit dialog and updates that dialog's
 * views. Each view change is passed to `View.post`, which runs it on the UI thread. On success it
 * enables both buttons, shows the bitrate and MIME type, and then asks the song to resolve its
 * stream so the artist it reports can label the dialog. On failure it restores the load button and
 * shows the status text.
 */
package app.stations;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrirex.android.soundseeder.player.model.Song;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

class StreamLoadCallback implements Song.ResolveListener {
	private final StationListFragment owner;

	private final Button confirmButton;
	private final Button loadButton;
	private final MaterialProgressBar progressBar;
	private final TextView bitrateView;
	private final TextView mimeView;
	private final LinearLayout infoLayout;
	private final TextView labelView;
	private final TextView statusView;

	public StreamLoadCallback(final StationListFragment owner, final Button confirmButton, final Button loadButton, final MaterialProgressBar progressBar, final TextView bitrateView, final TextView mimeView, final LinearLayout infoLayout, final TextView labelView, final TextView statusView) {
		this.owner=owner;
		this.confirmButton=confirmButton;
		this.loadButton=loadButton;
		this.progressBar=progressBar;
		this.bitrateView=bitrateView;
		this.mimeView=mimeView;
		this.infoLayout=infoLayout;
		this.labelView=labelView;
		this.statusView=statusView;
	}

	@Override
	public void onResolved(final Song song) {
		confirmButton.post(() -> enableButton(confirmButton));
		loadButton.post(() -> enableButtonAgain(loadButton));
		// After this step, a second resolve runs whose error callback does nothing, so a failure
		// there only leaves the label as it was.
		progressBar.post(() -> showStreamInfo(bitrateView, song, mimeView, progressBar, infoLayout));
		song.resolveStream(new Song.ResolveListener() {
			public void onResolved(Song updated) { postSongInfo(progressBar, labelView, updated); }
			public void onError() { }
		});
	}

	@Override
	public void onError() {
		progressBar.post(() -> showLoadError(loadButton, statusView, progressBar, infoLayout));
	}

	private static void enableButton(final Button confirmButton) {
		confirmButton.setEnabled(true);
		confirmButton.setAlpha(1f);
	}

	private static void enableButtonAgain(final Button loadButton) {
		loadButton.setEnabled(true);
		loadButton.setAlpha(1f);
	}

	/**
	 * The raw bitrate is always shown. Above 1000 it is also divided by 1000 and stored in `album`
	 * with a " kbit/s" suffix; lower values leave `album` unchanged. An empty MIME type keeps the
	 * view's earlier text.
	 */
	private static void showStreamInfo(final TextView bitrateView, final Song song, final TextView mimeView, final MaterialProgressBar progressBar, final LinearLayout infoLayout) {
		bitrateView.setText(song.bitrate + "");
		if (song.bitrate > 1000) {
			song.album = (song.bitrate / 1000) + " kbit/s";
		}
		if (!TextUtils.isEmpty(song.mimeType)) {
			mimeView.setText(song.mimeType);
		}
		progressBar.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Lets the user try another URL: the info block is hidden and the status text is shown.
	 */
	private static void showLoadError(final Button loadButton, final TextView statusView, final MaterialProgressBar progressBar, final LinearLayout infoLayout) {
		loadButton.setEnabled(true);
		loadButton.setAlpha(1f);
		statusView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		infoLayout.setVisibility(View.GONE);
	}

	/**
	 * Posts the update because this runs from the `resolveStream` callback.
	 */
	private static void postSongInfo(final MaterialProgressBar progressBar, final TextView labelView, final Song song) {
		progressBar.post(() -> showStreamTitle(song, labelView));
	}

	private static void showStreamTitle(final Song song, final TextView labelView) {
		// An empty artist keeps whatever the label already shows.
		if (!TextUtils.isEmpty(song.artist)) {
			labelView.setText(song.artist);
		}
	}
}
