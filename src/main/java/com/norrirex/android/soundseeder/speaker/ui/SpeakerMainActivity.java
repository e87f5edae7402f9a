/*
 * Runs the speaker-mode screen. It binds to the speaker manager on each resume and unbinds on
 * pause, and between those points it receives status, player and playback callbacks and pushes
 * them to the UI through runOnUiThread. Song metadata, the selected player and the play state
 * arrive as callbacks, while the playback clock comes from AudioTrack periodic notifications that
 * post one reusable updater. Users pick or add remote players through dialogs backed by an adapter
 * over the shared players array, and they adjust a sync offset held in an embedded preference
 * fragment. They also switch audio sources or shut down from the navigation drawer, and a
 * broadcast with the shutdown action closes this screen.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norrirex.android.image.cache.ImageCache;
import com.norrirex.android.playback.PlayState;
import com.norrirex.android.util.VersionCheck;
import com.norrirex.android.soundseeder.player.DialogFactory;
import com.norrirex.android.soundseeder.player.PlaybackController;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.listener.PlayerEventListener;
import com.norrirex.android.soundseeder.player.model.SongInfo;
import com.norrirex.android.soundseeder.player.timer.SleepTimerDialog;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;
import com.norrirex.android.soundseeder.player.ui.SettingsActivity;
import com.norrirex.android.soundseeder.speaker.ArtworkLoader;
import com.norrirex.android.soundseeder.speaker.PlayerListener;
import com.norrirex.android.soundseeder.speaker.SpeakerManager;
import com.norrirex.android.soundseeder.speaker.StatusListener;
import com.norrirex.android.soundseeder.speaker.model.RemotePlayer;
import com.norrirex.android.view.SeekBarDialogPreference;

import org.A.A.k;

/**
 * Registers itself as the dialog, service, AudioTrack position, view, playback, player and status
 * listener, so one instance receives every callback; onClick is overloaded, once for dialog item
 * taps and once for view taps.
 */
public class SpeakerMainActivity extends AppCompatActivity implements
		DialogInterface.OnClickListener, ServiceConnection,
		AudioTrack.OnPlaybackPositionUpdateListener, View.OnClickListener, PlayerEventListener,
		PlayerListener, StatusListener {
	/**
	 * Frame animations taken from the two eq icons; onCreate stops and tints them, and the time
	 * updater starts them only for tracks of unknown length while playing.
	 */
	private AnimationDrawable leftEqAnimation, rightEqAnimation;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private View navbar;
	/**
	 * Starts as an empty array so the adapter can read its length before any player list arrives;
	 * onPlayersUpdated replaces the whole array rather than editing it.
	 */
	private RemotePlayer[] players = new RemotePlayer[0];
	private PlayerListAdapter playerListAdapter;
	private ProgressBar progressBar;
	private TextView timeTick;
	/**
	 * Starts as an empty SongInfo rather than null, so the first real song differs from it and
	 * gets rendered; null later means not connected.
	 */
	private SongInfo currentSong = new SongInfo();
	/**
	 * Stays -1 until a periodic notification reports the AudioTrack's session; it is passed to the
	 * equalizer panel as the session extra.
	 */
	int audioSessionId = -1;
	private ImageView eqLeftIcon, eqRightIcon;
	/**
	 * Decides whether the offset and resync menu items are enabled; onPlayStateChanged updates it.
	 */
	private PlayState playState = PlayState.Stop;
	/**
	 * Each dialog reference is kept so that its show method can skip building a second copy while
	 * the first is still showing.
	 */
	AlertDialog wlanDialog = null, shutdownDialog = null, playerDialog = null,
			offsetInfoDialog = null;

	private ArtworkLoader artworkView;
	private SpeakerManager.SpeakerSession speakerSession;
	private AdView adView;
	/**
	 * Holds the speaker_offset preference whose dialog is opened by the offset menu item and by
	 * the offset info dialog, and dismissed in onPause.
	 */
	private SpeakerOffsetFragment offsetFragment;
	/**
	 * Created lazily on the first periodic notification and reused for every later one.
	 */
	PlaybackTimeUpdater timeUpdater;

	/**
	 * One toast reused by showMessage, so a new message replaces the text of the current one
	 * instead of queuing another toast.
	 */
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaker_main_activity);
		// Paired with unregisterReceiver in onDestroy; any broadcast with this action, including
		// the one sent from onBackPressed, finishes this activity.
		this.registerReceiver(shutdownReceiver, new IntentFilter(
				"com.example.android.soundseeder.shutdown"));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.background_actionbar));
		DrawerClickListener drawerClickListener = new DrawerClickListener();

		findViewById(R.id.nav_item_setting).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.nav_item_share).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.nav_item_shutdown).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.nav_item_upgrade).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.nav_item_help).setOnClickListener(drawerClickListener);
		findViewById(R.id.nav_item_sleeptimer).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.navbar_mymusic_linlay).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.navbar_radio_linlay).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.navbar_external_linlay).setOnClickListener(
				drawerClickListener);
		findViewById(R.id.navbar_speakermode_linlay).setOnClickListener(
				drawerClickListener);
		// check if eq is available
		Intent effectsIntent = new Intent(
				AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		// Asks the package manager whether any activity handles the audio effect panel action;
		// without one the eq item would lead nowhere, so it is hidden along with its divider.
		if (getPackageManager().resolveActivity(effectsIntent, 0) != null) {
			// eq available
			findViewById(R.id.nav_item_eq).setOnClickListener(
					drawerClickListener);
		} else {
			// eq unavailable -> hide divider and item
			findViewById(R.id.nav_item_eq).setVisibility(View.GONE);
			findViewById(R.id.nav_item_eq_div).setVisibility(View.GONE);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navbar = findViewById(R.id.navbar);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setSubtitle(R.string.main_action_list_speaker_mode);
		// Both overrides invalidate the options menu, so onCreateOptionsMenu rebuilds it after
		// each drawer move.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(R.string.app_name);
				supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		((TextView) findViewById(R.id.playerselecttwspinner))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.playerstatus)).setOnClickListener(this);

		timeTick = (TextView) findViewById(R.id.timetick);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		ImageCache albumArtCache = new ImageCache(this, "covers_sma");
		albumArtCache.setMemCacheSizePercent(0.1f); // Set cache size to 10% of available
																	// memory
		Drawable fallback = getResources().getDrawable(R.drawable.box);
		// The loader is sized to the placeholder drawable's intrinsic dimensions, so artwork is
		// requested at the same size as the box shown while loading.
		artworkView = new ArtworkLoader(this,
				fallback.getIntrinsicWidth(), fallback.getIntrinsicHeight());
		artworkView.setLoadingImage(R.drawable.box);
		artworkView.addImageCache(getSupportFragmentManager(),
				albumArtCache);
		// Created once with no text and duration 0 (Toast.LENGTH_SHORT); showMessage sets both
		// before each show.
		toast = Toast.makeText(getApplicationContext(), null,0);
		
		adView = (AdView)findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Shows the loaded ad only when no upgrade state is recorded; otherwise the ad
				// view stays hidden and is paused.
				if (PlaybackController.getUpgradeStates().isEmpty()) {
					adView.setVisibility(View.VISIBLE);
				} else {
					// just to be sure there is no ad playing in background
					adView.pause();
				}
			}
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				adView.setVisibility(View.GONE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adView.setVisibility(View.GONE);
			}
		});
		
		// eq icons
		eqLeftIcon = (ImageView) findViewById(R.id.eqLicon);
		// Both eq icons must hold an AnimationDrawable or these casts throw; they start stopped
		// and are tinted with SRC_IN, so every frame keeps its shape but takes the light text
		// colour.
		leftEqAnimation = (AnimationDrawable) eqLeftIcon.getDrawable();
		eqRightIcon = (ImageView) findViewById(R.id.eqRicon);
		rightEqAnimation = (AnimationDrawable) eqRightIcon.getDrawable();
		
		leftEqAnimation.stop();
		rightEqAnimation.stop();
		
		leftEqAnimation.setColorFilter(getResources().getColor(
				R.color.text_light), PorterDuff.Mode.SRC_IN);
		rightEqAnimation.setColorFilter(getResources().getColor(
				R.color.text_light), PorterDuff.Mode.SRC_IN);

		offsetFragment = new SpeakerOffsetFragment();
		// Added by tag without a container, only so that its speaker_offset preference and that
		// preference's dialog exist for the menu and the info dialog to use.
		getFragmentManager().beginTransaction().add(offsetFragment, "offset").commit();
	}

	@Override
	public void showMessage(final String msg,  int length) {
		// Callbacks may arrive off the main thread, so the toast update is posted to the UI
		// thread; because the toast is reused, a burst of messages shows only the last one.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast.setText(msg);		
				toast.setDuration(length);
				toast.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper may be null; super.onActivityResult runs only when it is null or its F call
		// returns false for this request.
		k player = PlaybackController.getBillingHelper();
		if(player == null || !player.F(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Reverses the early exit set in onPause so that artwork loading resumes.
		artworkView.setExitTasksEarly(false);
		// Binding again on every resume pairs with unbind in onPause; the listeners are wired in
		// onServiceConnected once the bind completes.
		speakerSession = SpeakerManager.bind(this, this);
		adView.resume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onPause() {
		super.onPause();
		((SeekBarDialogPreference)offsetFragment.findPreference("speaker_offset")).dismiss();
		// don't show albumArt on pause to speed up transition to other activity
		artworkView.setPauseWork(false);
		// Pending artwork tasks end early and the cache is flushed so the next screen opens
		// faster; onResume clears the early-exit flag again.
		artworkView.setExitTasksEarly(true);
		artworkView.flushCache();

		// Listeners are cleared before unbinding so that no callback reaches this activity while
		// it is paused; onServiceConnected sets them again after the next bind.
		SpeakerManager.removeListeners();
		SpeakerManager.unbind(speakerSession);

		PlaybackController.removeListener(this);
		adView.pause();
		// Forces the paused look locally, whatever the remote player is doing: the eq animations
		// stop, the play icon shows and the offset and resync items are dimmed.
		onPlayStateChanged(PlayState.Pause);
	}

	@Override
	protected void onDestroy() {
		// Releases the artwork cache and unregisters the receiver from onCreate before the base
		// teardown runs.
		artworkView.closeCache();
		unregisterReceiver(shutdownReceiver);
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// When speaker mode has already stopped, leaving this screen shuts everything down and
		// broadcasts the shutdown action so that other mode screens finish too; while it still
		// runs, back only leaves the screen.
		if (!SpeakerManager.isRunning()) {
			// not running anymore: shut down completely
			SpeakerManager.shutdown();
			// intent to destroy main activity of other modes too
			Intent intent = new Intent("com.example.android.soundseeder.shutdown");
			this.sendBroadcast(intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.speaker_mode, menu);
		// Alpha 64 out of 255 dims the icons of the disabled items; every invalidate from
		// onPlayStateChanged or the drawer re-runs this and re-reads playState.
		if (playState != PlayState.Play) {
			menu.findItem(R.id.menu_offset).setEnabled(false).getIcon().setAlpha(64);
			menu.findItem(R.id.menu_sync).setEnabled(false).getIcon().setAlpha(64);
		} else {
			menu.findItem(R.id.menu_offset).setEnabled(true).getIcon().setAlpha(255);
			menu.findItem(R.id.menu_sync).setEnabled(true).getIcon().setAlpha(255);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens and closes the drawer by hand instead of delegating to the
			// drawer toggle.
			if (drawerLayout.isDrawerOpen(navbar)) {
				drawerLayout.closeDrawer(navbar);
			} else {
				drawerLayout.openDrawer(navbar);
			}
			handled = true;
			break;
		// ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only brings up the
		// system volume panel.
		case R.id.menu_volume:
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			handled = true;
			break;
		case R.id.menu_offset:
			SeekBarDialogPreference  offsetPref = (SeekBarDialogPreference)offsetFragment.findPreference("speaker_offset");
			// Seeds the preference with the selected player's current offset before opening, so
			// the slider starts there; this expects a selected player, and the item is enabled
			// only while playing.
			offsetPref.setValue(SpeakerManager.getSelectedPlayer().getOffset());
			if (!isFinishing()) offsetPref.open();
			handled = true;
			break;
		case R.id.menu_sync:
			SpeakerManager.resync();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public synchronized void updateNowPlaying(SongInfo songInfo) {
		if (songInfo == null || !songInfo.equals(currentSong)) {
			currentSong = songInfo;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reads the field at run time instead of the argument, so when several updates
					// are queued each run renders the newest song.
					final SongInfo currentSong = SpeakerMainActivity.this.currentSong;
					if (currentSong != null) {
						// Eq icons are hidden for every new song; the time updater shows them
						// again only for tracks of unknown length.
						eqLeftIcon.setVisibility(View.GONE);
						eqRightIcon.setVisibility(View.GONE);
						((TextView) findViewById(R.id.songtitle))
								.setText(currentSong.title);
						((TextView) findViewById(R.id.artist))
								.setText(currentSong.artist);
						((TextView) findViewById(R.id.artist))
								.setSelected(true);
						// A duration of -1 marks a track with no known length: the length label is
						// hidden, the clock starts blank instead of 0:00 and the loader is given
						// false.
						if (currentSong.duration != -1) {
							((TextView) findViewById(R.id.length))
									.setText(currentSong.getFormattedDuration());
							findViewById(R.id.length).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.length).setVisibility(View.GONE);
						}
						((TextView) findViewById(R.id.timetick))
								.setText(currentSong.duration == -1 ? ""
										: "0:00");
						((ProgressBar) findViewById(R.id.progressBar))
								.setProgress(0);
						if (SpeakerManager.getSelectedPlayer() != null) {
							// The cache key joins player id and song id with an underscore, so
							// player 7 with song 42 gives 7_42 and the same song id from two
							// players does not share artwork.
							artworkView.loadImage(
									SpeakerManager.getSelectedPlayer().getId() + "_"
											+ currentSong.getId(),
									(ImageView) findViewById(R.id.artworkView),
									currentSong.duration != -1);
						}
					} else {
						((TextView) findViewById(R.id.songtitle))
								.setText(R.string.notconnected);
						((TextView) findViewById(R.id.artist))
								.setText("");
						((TextView) findViewById(R.id.length))
								.setText("");
						((TextView) findViewById(R.id.timetick))
								.setText("");
						((ProgressBar) findViewById(R.id.progressBar))
								.setProgress(0);
						artworkView.loadImage(
								null,
								(ImageView) findViewById(R.id.artworkView),
								false);
					}
				}
			});
		}
	}

	@Override
	public void updateSelectedPlayer(final RemotePlayer player, final boolean silent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (player != null) {
					((TextView) findViewById(R.id.playerselecttwspinner))
							.setText(player.getName());
					// A non-silent selection may bring up the offset info dialog, which checks the
					// skip preference itself.
					if (!silent) showOffsetInfoDialog();
				} else {
					((TextView) findViewById(R.id.playerselecttwspinner))
							.setText(R.string.selectplayer);
				}
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public void onPeriodicNotification(AudioTrack track) {
		// The session id is read only on versions with audio session support and is stored when it
		// changes, for later use by the equalizer intent.
		if (VersionCheck.hasAudioSessionSupport() && audioSessionId != track.getAudioSessionId()) {
			audioSessionId = track.getAudioSessionId();
		}
		
		if (timeUpdater == null) {
			timeUpdater = new PlaybackTimeUpdater();
		}
		// While a posted run has not finished, new notifications are dropped so they do not pile
		// up updater runs on the UI thread; setTrack marks it running and run clears the flag in
		// finally.
		if (timeUpdater.isRunning()) return;
		timeUpdater.setTrack(track);
		runOnUiThread(timeUpdater);
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		
	}

	@Override
	public AudioTrack.OnPlaybackPositionUpdateListener getPlaybackPositionListener() {
		// Returns this activity as the AudioTrack position listener, whose onPeriodicNotification
		// drives the playback clock.
		return this;	
	}

	@Override
	public void onPlayStateChanged(final PlayState newState) {
		// The eq animations are stopped on the calling thread before the UI work is posted; the
		// time updater restarts them if playback continues with an unknown-length track.
		playState =  newState;
		leftEqAnimation.stop();
		rightEqAnimation.stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (newState) {
				case Pause:
				case Stop:
					((ImageButton) findViewById(R.id.playerstatus)).setImageResource(R.drawable.ic_media_play);
					break;
				case Play:
					((ImageButton) findViewById(R.id.playerstatus)).setImageResource(R.drawable.ic_media_stop);
					
					break;
				default:
					break;
				}
				// Rebuilds the options menu so that onCreateOptionsMenu enables or dims offset and
				// resync for the new state.
				supportInvalidateOptionsMenu();
			}
		});
			
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A missing local IP address is treated as no network, and the user is prompted to
		// connect.
		if (SpeakerManager.getLocalIpAddress() == null) {
			showNoWlanDialog();
		}
		SpeakerManager.setStatusListener((StatusListener) this);
		SpeakerManager.setPlayerListener((PlayerListener)this);
		// Created on each connection over the current players array; onPlayersUpdated only
		// notifies it once it exists.
		playerListAdapter = new PlayerListAdapter();
		// Ads load only when no upgrade state is true and ads are enabled; otherwise the upgrade
		// item and its divider are hidden instead.
		if (!(PlaybackController.getUpgradeStates().contains(true)
				|| (!PlaybackController.areAdsEnabled())) ) {
			AdRequest adRequest = new AdRequest.Builder()
					.addKeyword("Music")
					.build();
			adView.loadAd(adRequest);
		} else {
			findViewById(R.id.nav_item_upgrade).setVisibility(View.GONE);
			findViewById(R.id.nav_item_upgrade_div).setVisibility(View.GONE);
		}
		PlaybackController.addListener((PlayerEventListener)this);
		findViewById(R.id.navbar_speakermode_linlay).setSelected(true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**
	 * Adapter for the player selection dialog. getItem and getCount read the activity's players
	 * field directly rather than the array given to the base class, so a replaced array is seen
	 * after notifyDataSetChanged.
	 */
	class PlayerListAdapter extends ArrayAdapter<Object> {
		PlayerListAdapter() {
			super(SpeakerMainActivity.this,
					R.layout.selectplayerlist, players);
		}

		@Override
		public Object getItem(int position) {
			return getPlayer(position);
		}

		@Override
		public int getCount() {
			// Returns one row even when the list is empty so the dialog can show the no-player
			// message; 0 players give a count of 1 and 3 players give 3.
			return players.length == 0 ? 1 : players.length;
		}
		
		public RemotePlayer getPlayer(int position) {
			return players[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = getLayoutInflater().inflate(
						R.layout.selectplayerlist, parent, false);
			}
			TextView mainlabel = ((TextView) row
					.findViewById(R.id.mainlabel));
			TextView sublabel = ((TextView) row
					.findViewById(R.id.sublabel));
			ImageView playerattribIcon = ((ImageView) row
					.findViewById(R.id.playericon));
			// Placeholder row at position 0 for an empty list.
			if (position == 0 && players.length == 0) {
				mainlabel.setText(R.string.noplayer);
				sublabel.setText(R.string.noplayer_msg);
				playerattribIcon.setVisibility(View.GONE);
				// A clickable row handles its own touches, so the list's item click, and with it
				// onClick(DialogInterface, int), does not fire; the placeholder and outdated
				// players therefore cannot be selected this way.
				row.setClickable(true);
			} else {
				RemotePlayer player = players[position];
				playerattribIcon.setVisibility(View.VISIBLE);
				mainlabel.setText(player.getName());
				// Players reporting version 33 or later show their connection summary and stay
				// selectable; older ones show an update prompt and are blocked because they are
				// clickable.
				if (player.getVersion() >= 33) {
					sublabel.setText(player.getConnectionInfo().getSummary());
					row.setClickable(false);
				} else {
					sublabel.setText(getString(R.string.please_update));
					row.setClickable(true);
				}
			}
			return row;
		}
	}

	/**
	 * Finishes this activity on the shutdown broadcast registered in onCreate, whichever screen
	 * sent it.
	 */
	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			finish();
		}
	};

	public void showNoWlanDialog() {
		// Builds a new dialog only when none exists or the last one is no longer showing, so
		// repeated calls while it is visible do nothing.
		if ((wlanDialog == null) || (!wlanDialog.isShowing())) {
			wlanDialog = new AlertDialog.Builder(this).create();
			wlanDialog.setTitle(getString(R.string.nowlan_title));
			wlanDialog.setMessage(getString(R.string.nowlan_please_connect));
			wlanDialog.setButton(Dialog.BUTTON_POSITIVE,
					getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							wlanDialog.dismiss();
						}
					});
			wlanDialog.setButton(Dialog.BUTTON_NEUTRAL,
					getString(R.string.nowlan_configure_hotspot),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The tethering settings screen is started by explicit component only
							// if it resolves; otherwise the wireless settings action is tried, and
							// a toast reports when neither exists.
							boolean activityFound = false;
							Intent intent = new Intent(Intent.ACTION_MAIN, null);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							final ComponentName cn = new ComponentName(
									"com.android.settings",
									"com.android.settings.TetherSettings");
							intent.setComponent(cn);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (getPackageManager().resolveActivity(intent, 0) != null) {
								startActivity(intent);
								activityFound = true;
							} else {
								// fallback if the tethering settings cannot be resolved
								try {
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
									activityFound = true;
								} catch (ActivityNotFoundException anf) {
									Toast.makeText(SpeakerMainActivity.this,
											"Setting not found",
											Toast.LENGTH_SHORT).show();
								}
							}
							// The dialog stays up when nothing could be started, so the user can
							// try another button.
							if (activityFound) {
								wlanDialog.dismiss();
							}
						}
					});
			wlanDialog.setButton(Dialog.BUTTON_NEGATIVE,
					getString(R.string.nowlan_configure_wifi),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean activityFound = false;
							// Tries the standard Wi-Fi settings action first and then an explicit
							// settings class as a fallback; each step moves on when
							// ActivityNotFoundException is thrown.
							try {
								startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
								activityFound = true;
							} catch (ActivityNotFoundException anf) {
								try {
									Intent wifiIntent = new Intent();
									wifiIntent
											.setClassName(
													"com.android.settings",
													"com.android.settings.wifi.Settings_Wifi_Settings");
									startActivity(wifiIntent);
									activityFound = true;
								} catch (ActivityNotFoundException e) {
									Toast.makeText(SpeakerMainActivity.this,
											"Setting not found",
											Toast.LENGTH_SHORT).show();
								}
							}
							if (activityFound) {
								wlanDialog.dismiss();
							}
						}
					});

			// Showing is posted to the UI thread and skipped while the activity is finishing, so
			// no dialog is attached to a window that is going away.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) wlanDialog.show();
				}
			});
		}
	}

	public void showShutdownDialog() {
		if ((shutdownDialog == null) || (!shutdownDialog.isShowing())) {
			shutdownDialog = new AlertDialog.Builder(this).create();
			shutdownDialog.setTitle(getString(R.string.shutdown_title));
			shutdownDialog.setMessage(getString(R.string.shutdown_msg));
			shutdownDialog.setButton(Dialog.BUTTON_POSITIVE,
					getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								shutdownDialog.dismiss();
								SpeakerManager.shutdown();
								// Calls the base onBackPressed directly, skipping this class's
								// override with its not-running check and broadcast, because the
								// manager has just been shut down here.
								SpeakerMainActivity.super.onBackPressed();
						}
					});
			shutdownDialog.setButton(Dialog.BUTTON_NEGATIVE,
					getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shutdownDialog.dismiss();
						}
					});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) shutdownDialog.show();
				}
			});
		}
	}

	/**
	 * Starts a player search on every call, even when the dialog is already showing, and builds
	 * the dialog only when it is not visible.
	 */
	public void showPlayerSelectDialog() {
		// update whenever the player list is opened
		SpeakerManager.searchPlayers();
		
		if ((playerDialog == null) || (!playerDialog.isShowing())) {
			// Item taps go to this activity's onClick(DialogInterface, int), which maps the row
			// position to a player.
			playerDialog = new AlertDialog.Builder(this).setAdapter(
					playerListAdapter, this).create();
			playerDialog.setTitle(getString(R.string.selectplayer));

			// The neutral listener is empty because, once shown, its button gets its own click
			// listener; that replaces the dialog's handler and keeps the dialog open during a
			// search.
			playerDialog.setButton(Dialog.BUTTON_NEUTRAL,
					getString(R.string.searchplayer),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			playerDialog.setButton(Dialog.BUTTON_POSITIVE,
					getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							playerDialog.dismiss();
						}
					});
			playerDialog.setButton(Dialog.BUTTON_NEGATIVE,
					getString(R.string.addplayer),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							playerDialog.dismiss();
						}
					});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) playerDialog.show();
				}
			});
			// The buttons exist only after the dialog has been shown, so a finishing activity,
			// which skipped show, returns here before looking them up.
			if (isFinishing()) return;
			final Button searchButton = playerDialog
					.getButton(Dialog.BUTTON_NEUTRAL);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (SpeakerManager.getLocalIpAddress() == null) {
						showNoWlanDialog();
					} else {
						// Prevent from spamming
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								searchButton.setEnabled(true);
							}
						}, 1500);
						// The button is disabled for 1.5 seconds and re-enabled by the delayed
						// runnable, so taps in between start no further search.
						searchButton.setEnabled(false);
						SpeakerManager.searchPlayers();
					}
				}
			});
			playerDialog
					.getButton(Dialog.BUTTON_NEGATIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String myIP = SpeakerManager.getLocalIpAddress();
							if (myIP == null) {
								showNoWlanDialog();
							} else {
								String ipBase = "";
								if (myIP.contains(".")) {
									int idx = myIP.lastIndexOf(".") + 1;
									ipBase = myIP.substring(0, idx);
								}
								showAddPlayerDialog(ipBase, false);
							}
						}
					});
		}
	}

	/**
	 * Each invalid entry opens a fresh dialog with the entered text and the invalid-IP message, so
	 * this repeats through dialog callbacks until a valid address is entered or the user cancels.
	 */
	private void showAddPlayerDialog(String propose, boolean wrongFormat) {
		AlertDialog.Builder addPlayerDialogBuilder = new AlertDialog.Builder(
				this);
		addPlayerDialogBuilder
				.setTitle(getString(R.string.title_addPlayer));
		if (!wrongFormat) {
			addPlayerDialogBuilder.setMessage(R.string.addPlayer_ip_msg);
		} else {
			addPlayerDialogBuilder.setMessage(getString(R.string.invalid_ip));
		}
		final EditText inputField = new EditText(this);
		inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(propose);
		// Places the cursor after the proposed prefix.
		inputField.setSelection(propose.length());
		addPlayerDialogBuilder.setView(inputField);
		addPlayerDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String ipvalue = inputField.getText().toString();
						// The pattern accepts one to four groups of one to three digits separated
						// by dots, with the later parts optional; matches needs the whole string,
						// so empty input or letters fail here.
						if (!ipvalue.matches("^\\d{1,3}"
								+ "(\\.(\\d{1,3}"
								+ "(\\.(\\d{1,3}" + "(\\.(\\d{1,3})?)?)?)?)?)?")) {
							showAddPlayerDialog(ipvalue, true);
						} else {
							// split drops trailing empty parts, so 192.168.1. passes the pattern
							// but gives 3 parts and is rejected; only exactly four parts go on.
							String[] ipParts = ipvalue.split("\\.");
							if (ipParts.length != 4) {
								showAddPlayerDialog(ipvalue, true);
							} else {
								for (int i = 0; i < ipParts.length; i++) {
									if (Integer.valueOf(ipParts[i]) > 255) {
										showAddPlayerDialog(ipvalue, true);
										return;
									}
								}
								setProgressBarIndeterminateVisibility(true);
								// The player is added off the UI thread; the player list is then
								// refreshed and the progress indicator is hidden back on the UI
								// thread.
								Thread playerSearch = new Thread() {
									public void run() {
										SpeakerManager.addPlayer(ipvalue);
										onPlayersUpdated();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												setProgressBarIndeterminateVisibility(false);
											}
										});
									}
								};
								playerSearch.start();
							}
						}
					}
				});
		addPlayerDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (!isFinishing()) addPlayerDialogBuilder.show();

	}
	
	@Override
	public void onPlayersUpdated() {
		// Swaps in the manager's latest array on the calling thread, then notifies the adapter on
		// the UI thread; the adapter stays null until the service connects.
		players = SpeakerManager.getPlayers();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (playerListAdapter != null) playerListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only taps in the player dialog select a player; a tap on the placeholder at position 0
		// with no players is ignored.
		if (dialog.equals(playerDialog)) {
			if (which == 0 && players.length == 0) {
				return;
			} else {
				SpeakerManager.selectPlayer(playerListAdapter.getPlayer(which));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on the player name open the selection dialog; taps on the status button toggle
		// remote playback.
		if (v.getId() == R.id.playerselecttwspinner) {
			showPlayerSelectDialog();
		} else if (v.getId() == R.id.playerstatus) {
			SpeakerManager.togglePlayback();
		}
	}
	
	/**
	 * Runnable posted to the UI thread that turns the AudioTrack head position into the clock, the
	 * progress bar and the eq animation; running is true from setTrack until run ends.
	 */
	private class PlaybackTimeUpdater implements Runnable {
		AudioTrack track;
		private boolean running;
		int lastSecond = -1;
		final StringBuilder timeText = new StringBuilder(8);
		
		void setTrack(AudioTrack track) {
			running = true;
			this.track = track;
		}
		boolean isRunning(){
			return running;
		}

		@Override
		public void run() {
			try {
			if (track.getState() == AudioTrack.STATE_INITIALIZED && currentSong != null) {
				// Milliseconds are frames × 1000 / sample rate plus the manager's playback offset;
				// 5,512,500 frames at 44100 Hz with offset 0 give 125000 ms, and the 1000L keeps
				// the product in long.
				long position = track.getPlaybackHeadPosition() * 1000L / track.getSampleRate() + SpeakerManager.getPlaybackOffset();
				// From 125000 ms this gives second 5 and minute 2, shown as 2:05 with the zero
				// pad; minutes wrap at 60.
				int second = (int) ((position / 1000) % 60);
				// The text, progress and animation are touched only when the displayed second
				// changes.
				if (second != lastSecond) {
					lastSecond = second;
					int minute = (int) (position / 1000 / 60 % 60);
					timeText.setLength(0);
					timeText.append(minute).append(":");
					if (second < 10) timeText.append(0);
					timeText.append(second);
					timeTick.setText(timeText.toString());
					if (currentSong.duration != -1) {
						// Progress is set only for tracks with a known duration.
						progressBar.setProgress(VersionCheck.getProgressPercentage(position, currentSong.duration));
						}
					if (currentSong.duration == -1 && !leftEqAnimation.isRunning() && SpeakerManager.getPlayState() == PlayState.Play ) {
						// only run if music is playing and
						// the track has no known length
						eqLeftIcon.setVisibility(View.VISIBLE);
						eqRightIcon.setVisibility(View.VISIBLE);
						leftEqAnimation.start();
						rightEqAnimation.start();
					}
				}
			}
			} catch (IllegalStateException e) {
				
			} finally {
				// Cleared in finally, so even after an IllegalStateException from the track or a
				// skipped update the next notification can post a new run.
				running = false;
			}
		}
	}
	
	/**
	 * Each tap closes the drawer first and then acts on the tapped item.
	 */
	private class DrawerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			drawerLayout.closeDrawer(navbar);
			switch (v.getId()) {
			case R.id.nav_item_upgrade:
				AlertDialog billingDialog = DialogFactory.createUpgradeDialog(SpeakerMainActivity.this);
				if (!isFinishing()) billingDialog.show();
				break;
			case R.id.nav_item_setting:
				Intent settingsIntent = new Intent(
						SpeakerMainActivity.this,
						SettingsActivity.class);
				startActivity(settingsIntent);
				drawerLayout.closeDrawer(navbar);
				break;
			case R.id.nav_item_share:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"Soundseeder - The Wireless Audio System Application: http://www.audio-player.example");
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				drawerLayout.closeDrawer(navbar);
				break;
			case R.id.nav_item_help:
				Intent helpIntent = new Intent(Intent.ACTION_VIEW);
				helpIntent.setData(Uri
						.parse("http://www.audio-player.example/help"));
				startActivity(helpIntent);
				drawerLayout.closeDrawer(navbar);
				break;
			case R.id.nav_item_sleeptimer:
				 // DialogFragment.show() will take care of adding the fragment
				// in a transaction.  We also want to remove any currently showing
				// dialog, so make our own transaction and take care of that here.
				FragmentTransaction timerTransaction = getSupportFragmentManager().beginTransaction();
				// Any earlier sleep timer dialog is removed in the same transaction that shows the
				// new one.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("timerDiag");
				if (prev != null) {
					timerTransaction.remove(prev);
				}
				timerTransaction.addToBackStack(null);
				// Create and show the dialog.
				SleepTimerDialog sleepTimer = new SleepTimerDialog();
				if (!isFinishing()) sleepTimer.show(timerTransaction, "timerDiag");
				drawerLayout.closeDrawer(navbar);
				break;
			case R.id.nav_item_eq:
				Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
				// Passes the session recorded from periodic notifications, or -1 if none has
				// arrived yet.
				intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
				startActivityForResult(intent, 0);
				drawerLayout.closeDrawer(navbar);
				break;
			case R.id.nav_item_shutdown:
				if (SpeakerManager.isRunning()) {
					// still running: ask before shutting down
					showShutdownDialog();
				} else {
					// shutdown complete app
					PlaybackController.shutdown();
					SpeakerManager.shutdown();
					// Leaves through onBackPressed, whose own not-running check decides on the
					// shutdown broadcast.
					onBackPressed();
				}
				break;
			case R.id.navbar_mymusic_linlay:
				switchSource(PlayerService.AudioSource.local);
				break;
			case R.id.navbar_radio_linlay:
				switchSource(PlayerService.AudioSource.radio);
				break;
			case R.id.navbar_external_linlay:
				switchSource(PlayerService.AudioSource.external);
				break;
			case R.id.navbar_speakermode_linlay:
				// Choosing speaker mode again reaches the default case of switchSource and does
				// nothing.
				switchSource(PlayerService.AudioSource.speaker);
				break;
			}
		}
	}
	
	private void switchSource(final PlayerService.AudioSource source) {
		switch (source) {
		// Only switch to another AudioSource
		// No further distinction required, since speaker mode is already running
		case local:
		case google:
		case external:
		case radio:
			// Finishes this screen, stores the new source, opens the player screen and then shuts
			// the speaker manager down, in that order.
			finish();
			PlaybackController.setAudioSource(source);
			Intent playerIntent = new Intent(this, PlayerMainActivity.class);
			startActivity(playerIntent);
			SpeakerManager.shutdown();
		default:
			break;
		}
	}
	
	private static final String PREF_OFFSET_INFO = "showOffsetInfo";

	private void showOffsetInfoDialog() {
		// Shown only while the skip preference is unset or false and no copy is showing; the
		// preference is read from this activity's private preferences.
		if (!getPreferences(MODE_PRIVATE).getBoolean(PREF_OFFSET_INFO, false)
				&& (offsetInfoDialog == null || !offsetInfoDialog.isShowing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View content = LayoutInflater.from(this).inflate(
					R.layout.checkbox_dialog, null);
			final CheckBox skipCheckBox = (CheckBox) content
					.findViewById(R.id.skip);

			builder.setView(content);
			builder.setTitle(getString(R.string.offset_info_title));
			builder.setMessage(Html.fromHtml(getString(R.string.offset_info_html)));
			builder.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE)
									.edit();
							// The close button stores the checkbox state, so ticking it suppresses
							// the dialog on later selections; the other button leaves the
							// preference unchanged.
							editor.putBoolean(PREF_OFFSET_INFO,
									skipCheckBox.isChecked());
							editor.commit();
							offsetInfoDialog.dismiss();
						}
					});
			// This button, labelled with the dialog title, closes the info dialog and opens the
			// offset preference dialog.
			builder.setNegativeButton(R.string.offset_info_title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							offsetInfoDialog.dismiss();
							SeekBarDialogPreference  offsetPref = (SeekBarDialogPreference)offsetFragment.findPreference("speaker_offset");
							if (!SpeakerMainActivity.this.isFinishing()) offsetPref.open();
						}
					});
			// builder.show returns the shown dialog, and the button handlers dismiss it through
			// this field.
			if (!isFinishing()) offsetInfoDialog = builder.show();
		}
	}
	
	@Override
	public void updateAdVisibility(boolean isUpgraded) {
		// When not upgraded, a new ad is requested; when upgraded, the ad view is hidden and
		// paused. The upgrade item and its divider are hidden whenever the user is upgraded, even
		// if there is no ad view.
		if (adView != null) {
		if (!isUpgraded) {
			AdRequest adRequest = new AdRequest.Builder()
					.addKeyword("Music")
					.build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
			adView.pause();
		}
		}
		if (isUpgraded) {
			findViewById(R.id.nav_item_upgrade).setVisibility(View.GONE);
			findViewById(R.id.nav_item_upgrade_div).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Preference fragment inflated from the offset preference resource; the activity looks up its
	 * speaker_offset preference to open and dismiss the offset dialog.
	 */
	public static class SpeakerOffsetFragment extends PreferenceFragment {

		private Preference.OnPreferenceChangeListener offsetChangeListener =new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A new offset reaches the speaker manager and triggers a resync only while
				// speaker mode runs; returning true lets the preference accept the value either
				// way.
				if("speaker_offset".equals(preference.getKey())) {
					if(SpeakerManager.isRunning()) {
						SpeakerManager.setOffset((Integer) newValue);
						SpeakerManager.resync();
					}
				}
				return true;
			}
		};
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			addPreferencesFromResource(R.xml.pref_offset);
		}
		
		@Override
		public void onViewCreated (View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The change listener is attached once the fragment's view exists.
			findPreference("speaker_offset").setOnPreferenceChangeListener(offsetChangeListener);
		}
	}
	
}
