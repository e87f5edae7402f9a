/*
 * Shows the song now playing in an expandable panel: artwork, duration, elapsed time, a circular
 * seek arc and a favorite toggle. onResume binds to the player service. Once connected, the
 * fragment registers on EventBus and as the service's position listener, and onPause unregisters
 * and unbinds. Song changes arrive as SongPosition events and go through updateSong. Periodic
 * AudioTrack notifications post progressUpdater to refresh the time text and progress. The
 * panelExpanded flag, set by PanelState events, decides whether the arc or the activity's seek bar
 * gets progress, and whether the time text and spinning artwork are updated at all.
 */
package com.norrirex.android.soundseeder.player.ui;

import ads.AdBanner;

import de.greenrobot.event.EventBus;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.database.StationDatabase;
import app.library.MediaLibraryDb;
import app.media.AlbumArtLoader;
import app.playback.AspectRatioScaleTransformation;
import app.playback.TransportCommand;
import app.playback.ViewAnimations;
import app.streaming.DeviceUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appodeal.ads.Appodeal;
import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.player.model.StreamedSong;
import com.triggertrap.seekarc.SeekArc;

import com.squareup.picasso.Picasso;

import player.state.AudioOutput;
import player.state.BooleanBox;
import player.state.FlagHolder;
import player.state.LongRange;
import player.state.OptionalFlag;
import player.state.PanelState;
import player.state.SongPosition;

public class SongViewFragment extends Fragment implements
        ServiceConnection, AudioTrack.OnPlaybackPositionUpdateListener, SeekArc.OnSeekArcChangeListener {

	@BindView(R.id.imageviewArtWork)
	ImageView mArtWorkIV;
	@BindView(R.id.textviewSongDuration)
	TextView mSongDurationTV;
	@BindView(R.id.textviewSongTimeTick)
	TextView mSongTimeTickTV;
	@BindView(R.id.textviewLineOne)
	TextView mSongLineOne;
	@BindView(R.id.textviewLineTwo)
	TextView mSongLineTwo;
	@BindView(R.id.progressBarSong)
	SeekArc mSongProgressBar;

	@BindView(R.id.imageviewMuted)
	View mImageViewMuted;
	@BindView(R.id.textviewDeviceName)
	TextView mTextViewMode;
	@BindView(R.id.imageButtonFavorite)
	MaterialFavoriteButton mButtonFavorite;

	/**
	 * Seek bar from the host activity's layout, looked up in onCreateView. It gets progress while
	 * the panel is collapsed, and its max is the scale used for arc positions too.
	 */
	public SeekBar seekBar;
	/**
	 * Cleared while the user drags the arc, so progressUpdater does not overwrite the thumb or the
	 * preview time.
	 */
	public boolean allowProgressUpdate = true;
	public int placeholderResId = R.drawable.ic_album_white_24dp;
	public Song currentSong;
	public PlayerService playerService;
	/**
	 * Last TransportCommand received over EventBus; progressUpdater reads it to decide whether the
	 * artwork should start spinning.
	 */
	public TransportCommand playbackState = TransportCommand.Stop;
	public boolean favoriteEnabled = true;
	public boolean panelExpanded;
	public boolean animationEnabled = true;
	public PlayerServiceProxy.ServiceBinding playbackConnection;
	/**
	 * Seconds field of the last time written, starting at -1 so the first call always writes;
	 * showElapsedTime skips the text update while this value is unchanged.
	 */
	public int lastTickSecond = -1;

	/**
	 * Resets both the view angle and the accumulated rotationOffset before loading, so a new cover
	 * starts upright. The placeholder shows until the 1:1 transformed art arrives.
	 */
	private void loadArtwork(Picasso loader, Song aSong) {
		mArtWorkIV.setRotation(0);
		rotationOffset = 0;
		loader.load(AlbumArtLoader.songArtUri(aSong))
				.placeholder(placeholderResId)
				.transform(new AspectRatioScaleTransformation(1, 1))
				.into(mArtWorkIV);
	}

	/**
	 * Runs on the UI thread because it is posted to the time view. It reads the played
	 * milliseconds from the proxy. Unless the user is dragging, it refreshes the time text and
	 * puts progress on the arc when expanded or on the activity's seek bar when collapsed.
	 */
	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			try {
				long elapsedTime = PlayerServiceProxy.getPlayedMillis();
				if (allowProgressUpdate) {
					showElapsedTime(elapsedTime);
					// Duration -1 marks unknown length, which gets no progress. computePercent
					// maps elapsed time onto 0..max of the seek bar, and the same value is applied
					// to the arc, so both share that scale.
					if(currentSong != null && currentSong.duration != -1L) {
						int progress = DeviceUtils.computePercent(elapsedTime, currentSong.duration, getSeekBar().getMax());
						if(isPanelExpanded()) {
							mSongProgressBar.setProgress(progress);
						} else {
							getSeekBar().setProgress(progress);
						}
					}
					EventBus.getDefault().post(new OptionalFlag(false));
				}

				// Spinning starts only when the panel is expanded, the animate preference is on,
				// the state is Play, no animation is already running and some time has played.
				if (isPanelExpanded()) {
					if (animationEnabled && TransportCommand.Play == getPlaybackState()) {
						if (mArtWorkIV != null && mArtWorkIV.getAnimation() == null && elapsedTime > 0) {
							EventBus.getDefault().post(new OptionalFlag(false));
							mArtWorkIV.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A song counts as the same track when its URI is null or equal to the current one, its media
	 * id equals the current id (or both are null), and its stream URL matches as well. The
	 * favorite button and artwork are refreshed only for a different track, while duration and arc
	 * state are refreshed on every call. Example: same URI, media ids 7 and 7, not streamed gives
	 * differs false, so the artwork is not reloaded. With no current song, differs stays true.
	 */
	public final synchronized void updateSong(Song aSong) {
		if (aSong != null) {
			boolean differs = true;
			AudioOutput outputMode = playerService.getAudioOutput();
			if (currentSong != null && (aSong.getUri() == null || aSong.getUri().equals(currentSong.getUri()))) {
				boolean sameMediaId = aSong.mediaId == null ? currentSong.mediaId == null
						: aSong.mediaId.equals(currentSong.mediaId);
				// A non-streamed new song always passes. A streamed one passes only against a
				// streamed current song, with a null or equal stream URL.
				boolean sameStream = !(aSong instanceof StreamedSong) || (currentSong instanceof StreamedSong) &&
						(((StreamedSong) aSong).getStreamUrl() == null ||
								((StreamedSong) aSong).getStreamUrl().equals(((StreamedSong) currentSong).getStreamUrl()));
				differs = !(sameMediaId && sameStream);
			}

			if (differs) {
				currentSong = aSong;

				// The button shows only outside speaker output and for positive media ids. Radio
				// looks the id up in the station table and music in the library table; other
				// outputs keep it unmarked.
				if (outputMode != AudioOutput.speaker && aSong.mediaId != null && aSong.mediaId > 0) {
					mButtonFavorite.setVisibility(View.VISIBLE);
					boolean isFavorite = false;
					if (outputMode == AudioOutput.radio) {
						isFavorite = StationDatabase.getInstance(getActivity()).isFavorite(aSong.mediaId);
					} else if (outputMode == AudioOutput.music) {
						isFavorite = MediaLibraryDb.getInstance(getActivity()).isFavorite(aSong.mediaId);
					}
					mButtonFavorite.setFavorite(isFavorite, false);
				} else {
					mButtonFavorite.setFavorite(false, false);
					mButtonFavorite.setVisibility(View.INVISIBLE);
				}

				// The current spin angle is frozen first. The art is prefetched into Picasso's
				// cache at once, and the visible swap runs 200 ms later on the image view, where
				// loadArtwork resets the angle.
				freezeArtworkRotation();
				final Picasso loader = Picasso.get();
				Picasso.get().load(AlbumArtLoader.songArtUri(aSong))
						.placeholder(placeholderResId)
						.transform(new AspectRatioScaleTransformation(1, 1))
						.fetch();
				mArtWorkIV.postDelayed(() -> loadArtwork(loader, aSong), 200);
			}

			currentSong = aSong;
			// For unknown length (-1), the duration text is hidden, the arc is disabled so it
			// cannot be dragged, and the time text is cleared.
			if (aSong.duration != -1L) {
				String dur = aSong.formatDuration(getContext());
				mSongDurationTV.setText(dur);
				mSongDurationTV.setVisibility(View.VISIBLE);
				mSongProgressBar.setEnabled(true);
			} else {
				mSongDurationTV.setVisibility(View.GONE);
				mSongProgressBar.setEnabled(false);
			}

			if (aSong.duration == -1L) {
				mSongTimeTickTV.setText("");
			}
			favoriteEnabled = true;
		}
	}

	/**
	 * Only user drags change the time text, as a preview: the arc position is scaled back to a
	 * time against the seek bar's max. The real seek happens on release.
	 */
	@Override
	public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
		if (fromUser && currentSong != null) {
			showElapsedTime(DeviceUtils.scaleDuration(i, currentSong.duration, seekBar.getMax()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekArc seekArc) {
		allowProgressUpdate = false;
	}

	@Override
	public void onCancelTrackingTouch(SeekArc seekArc) {
		allowProgressUpdate = true;
	}

	/**
	 * Converts the released arc position with scaleDuration, multiplies it by 1000 for the proxy's
	 * seek, then lets progress updates resume.
	 */
	@Override
	public void onStopTrackingTouch(SeekArc seekArc) {
		if (currentSong != null) {
			allowProgressUpdate = false;
			PlayerServiceProxy.seekToPosition(DeviceUtils.scaleDuration(seekArc.getProgress(), currentSong.duration, seekBar.getMax()) * 1000L);
			allowProgressUpdate = true;
		}
	}

	/**
	 * Milliseconds into the rotation cycle, accumulated at each freeze and kept below 15000 so the
	 * next frozen angle continues from it; loadArtwork resets it.
	 */
	public long rotationOffset = 0;

	/**
	 * Does nothing when no animation runs, so repeated calls leave the angle unchanged.
	 */
	public final void freezeArtworkRotation() {
		Animation animation = mArtWorkIV.getAnimation();
		if (animation != null) {
			// keep the angle reached so far (one turn takes 15 s) and stop the animation there
			long starttime = animation.getStartTime();
			long currentDelta =
					AnimationUtils.currentAnimationTimeMillis() - starttime;
			// Example: an animation started 20000 ms ago with offset 0 gives 20000 % 15000 = 5000,
			// so the view is set to 5000 / 15000 * 360 = 120 degrees before clearing.
			rotationOffset += currentDelta;
			rotationOffset = rotationOffset % 15000L;
			float yRotate = rotationOffset / 15000f * 360f;
			mArtWorkIV.setRotation(yRotate);
			mArtWorkIV.clearAnimation();
		}
	}

	/**
	 * One-second eased full turn: from 359 down to 0 when the range start is before its end, from
	 * 0 up to 359 otherwise.
	 */
	public final void rotateArtwork(LongRange aSongPosition) {
		ObjectAnimator oa;
		if (aSongPosition.getStart() < aSongPosition.getEnd()) {
			oa = ObjectAnimator.ofFloat(mArtWorkIV, "rotation", 359, 0);
		} else {
			oa = ObjectAnimator.ofFloat(mArtWorkIV, "rotation", 0, 359);
		}
		oa.setDuration(1000);
		oa.setInterpolator(new AccelerateDecelerateInterpolator());
		oa.start();
	}

	@Override
	public void onMarkerReached(AudioTrack audioTrack) {
	}

	/**
	 * Posts the updater to the time view so view changes run on the UI thread, and only while the
	 * track is initialized.
	 */
	@Override
	public void onPeriodicNotification(AudioTrack audioTrack) {
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			mSongTimeTickTV.post(progressUpdater);
		}
	}

	/**
	 * Latest SongPosition event, replayed through updateSong when the panel expands.
	 */
	public SongPosition lastSongEvent = null;

	/**
	 * Besides binding views, this wires listeners. The animation-end listener recolors the heart,
	 * and the change listener writes the favorite to storage.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View rootView = layoutInflater.inflate(R.layout.song_view_fragment, viewGroup, false);
		ButterKnife.bind(this, rootView);
		seekBar = getActivity().findViewById(R.id.seekBarSong);
		mSongProgressBar.setOnSeekArcChangeListener(this);
		mButtonFavorite.setOnFavoriteAnimationEndListener((item, fav) ->
				updateFavoriteColor(item, fav));
		mButtonFavorite.setOnFavoriteChangeListener((item, fav) ->
				onFavoriteToggled(item, fav));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Writes nothing while the panel is collapsed. Example: 3725000 ms is 3725 s, giving sec 5,
	 * min 62, hours 1 and min 2, so the hours format gets 1, 2, 5.
	 */
	public final void showElapsedTime(long elapsedTime) {
		if (mSongTimeTickTV != null && isPanelExpanded()) {
			int sec = (int) ((elapsedTime / 1000) % 60);
			if (sec != lastTickSecond) {
				lastTickSecond = sec;
				int min = (int) ((elapsedTime / 1000) / 60);
				int hours = min / 60;
				min = min % 60;
				if (hours > 0)
					mSongTimeTickTV.setText(getString(R.string.hms_timesong, hours, min, sec));
				else {
					mSongTimeTickTV.setText(getString(R.string.ms_timesong, min, sec));
				}
			}
		}
	}


	/**
	 * EventBus registration waits for onServiceConnected. The animate preference is reread on each
	 * resume, and when it is off, any spin is frozen and the artwork set upright.
	 */
	@Override
	public void onResume() {
		super.onResume();
		playbackConnection = PlayerServiceProxy.bindService(getActivity(), this);
		animationEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("animate", true);
		if (!animationEnabled) {
			freezeArtworkRotation();
			mArtWorkIV.setRotation(0f);
		}
	}

	/**
	 * Reverses the resume-time setup. Resetting panelExpanded keeps the panel treated as collapsed
	 * until the next PanelState event.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (playerService != null) {
			playerService.clearPlaybackListener();
		}
		EventBus.getDefault().unregister(SongViewFragment.this);
		PlayerServiceProxy.unbind(playbackConnection);
		playbackConnection = null;
		panelExpanded = false;
		freezeArtworkRotation();
		mSongTimeTickTV.clearAnimation();
	}

	/**
	 * Stop clears the time for unknown-length songs or shows zero minutes and seconds (only while
	 * visible), zeroes the arc and stops both animations. Play stops the time pulse, and spinning
	 * restarts from progressUpdater. Pause freezes the angle and pulses the time when expanded and
	 * animations are on.
	 */
	private void onPlaybackStateChanged(final TransportCommand playbackState) {
		if (TransportCommand.Stop.equals(playbackState)) {
			if (currentSong == null || currentSong.duration == -1L) {
				mSongTimeTickTV.setText("");
			} else if (isVisible()) {
				mSongTimeTickTV.setText(getString(R.string.ms_timesong, 0, 0));
			}
			mSongProgressBar.setProgress(0);
			mArtWorkIV.clearAnimation();
			mSongTimeTickTV.clearAnimation();
		} else if (TransportCommand.Play.equals(playbackState)) {

			mSongTimeTickTV.clearAnimation();
		} else if (TransportCommand.Pause.equals(playbackState)) {
			freezeArtworkRotation();

			if (panelExpanded && animationEnabled) {
				ViewAnimations.pulseAlpha(mSongTimeTickTV, 400, 30);
			}
		}
	}

	private void updateFavoriteColor(MaterialFavoriteButton item, boolean fav) {
		Drawable drawable = item.getDrawable();
		if (fav) {
			DeviceUtils.tintDrawable(drawable, ContextCompat.getColor(getActivity(), R.color.favorite_active));
		} else {
			DeviceUtils.tintDrawable(drawable, ContextCompat.getColor(getActivity(), R.color.button_tint));
		}
	}

	/**
	 * Radio output writes to the station table and music to the library table; other outputs write
	 * nothing. When storage already matches fav, it returns without writing or a toast.
	 */
	private void onFavoriteToggled(MaterialFavoriteButton item, boolean fav) {
		if (favoriteEnabled && currentSong != null && currentSong.mediaId != null && currentSong.mediaId > 0) {
			if (playerService.getAudioOutput() == AudioOutput.radio) {
				boolean isFavorite = StationDatabase.getInstance(getActivity()).isFavorite(currentSong.mediaId);
				if (isFavorite == fav) {
					return;
				}
				if (fav) {
					StationDatabase.getInstance(getActivity()).addFavorite(currentSong.mediaId);
				} else {
					StationDatabase.getInstance(getActivity()).removeFavorite(currentSong.mediaId);
				}
			} else if (playerService.getAudioOutput() == AudioOutput.music) {
				boolean isFavorite = MediaLibraryDb.getInstance(getActivity()).isFavorite(currentSong.mediaId);
				if (isFavorite == fav) {
					return;
				}
				if (fav) {
					MediaLibraryDb.getInstance(getActivity()).addFavorite(currentSong.mediaId);
				} else {
					MediaLibraryDb.getInstance(getActivity()).removeFavorite(currentSong.mediaId);
				}
			} else {
				return;
			}
			if (fav) {
				Toast.makeText(getActivity(), R.string.favorite_added, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Plain onEvent runs on the posting thread, so the state is stored at once and view work is
	 * posted to the UI thread.
	 */
	public void onEvent(TransportCommand playbackState) {
		this.playbackState = playbackState;
		mSongTimeTickTV.post(() -> onPlaybackStateChanged(playbackState));
	}

	/**
	 * A true value hides the ad banner; the activity check skips it while the fragment is
	 * detached.
	 */
	public void onEvent(BooleanBox value) {
		FragmentActivity activity = getActivity();
		if (activity != null && value.getValue()) {
			Appodeal.hide(activity, 64);
		}
	}

	/**
	 * Only speaker and dmr output show a mode label; the other listed modes hide it.
	 */
	public void onEvent(AudioOutput mode) {
		switch (mode) {
			case external:
			case radio:
			case music:
				mTextViewMode.setVisibility(View.GONE);
				break;
			case speaker:
				mTextViewMode.setText(R.string.localonsoundseeder);
				mTextViewMode.setVisibility(View.VISIBLE);
				break;
			case dmr:
				mTextViewMode.setText(R.string.selectedplayer);
				mTextViewMode.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Expanded and Dragging both mark the panel open and replay the last song, so views catch up
	 * on changes made while collapsed. Only Expanded decides the banner: shown when the service
	 * has no pending flags, hidden otherwise.
	 */
	public void onEventMainThread(PanelState state) {
		switch (state) {
			case Expanded:
			case Dragging:
				this.panelExpanded = true;
				if (lastSongEvent != null) {
					updateSong(lastSongEvent.getSong());
				}
				// The muted marker is hidden in speaker mode or while this device plays aloud.
				mImageViewMuted.setVisibility((AudioOutput.speaker == playerService.getAudioOutput()) || (!playerService.getLocalDevice().isMuted()) ? View.GONE : View.VISIBLE);
				FragmentActivity activity = getActivity();
				if (state == PanelState.Expanded && activity != null) {
					if (playerService.getPendingFlags().isEmpty()) {
						Appodeal.setBannerViewId(R.id.appodealBannerView);
						AdBanner.showBanner();
					} else {
						Appodeal.hide(activity, 64);
					}
				}
				break;
			case Collapsed:
				freezeArtworkRotation();
				mSongTimeTickTV.clearAnimation();
				this.panelExpanded = false;
				break;
			default:
				break;
		}
	}

	/**
	 * A false flag re-evaluates the muted marker with the same rule used on expansion.
	 */
	public void onEventMainThread(FlagHolder aFlagWrapper) {
		if (!aFlagWrapper.getFlag()) {
			mImageViewMuted.setVisibility(((AudioOutput.speaker == playerService.getAudioOutput()) || (!playerService.getLocalDevice().isMuted())) ? View.GONE : View.VISIBLE);
		}
	}

	public void onEventMainThread(LongRange aSongPosition) {
		rotateArtwork(aSongPosition);
	}

	public void onEventMainThread(SongPosition aSongPosition) {
		this.lastSongEvent = aSongPosition;
		updateSong(aSongPosition.getSong());
	}

	private boolean isPanelExpanded() {
		return panelExpanded;
	}

	private SeekBar getSeekBar() {
		return seekBar;
	}

	/**
	 * Registering only after playerService is set keeps handlers that read it from seeing null.
	 * The banner is hidden when the selected items are non-empty and either contain true or the
	 * proxy is not ready.
	 */
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.playerService = ((PlayerService.LocalBinder) iBinder).getService();
		EventBus.getDefault().register(this);
		playerService.setPositionListener(this);

		FragmentActivity activity = getActivity();

		if (activity != null && (PlayerServiceProxy.getSelectedItems().contains(true) || !PlayerServiceProxy.isReady()) && !PlayerServiceProxy.getSelectedItems().isEmpty()) {
			Appodeal.hide(activity, 64);
		}
		mImageViewMuted.setVisibility((AudioOutput.speaker == playerService.getAudioOutput()) || (!playerService.getLocalDevice().isMuted()) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {

	}

	private TransportCommand getPlaybackState() {
		return playbackState;
	}
}
