/*
 * Wraps every screen's layout in one shared base layout and keeps the now-playing controls in step
 * with the player. setContentView puts the screen inside base_content; onPostCreate then wires the
 * panel, its expand arrow and the drawer before calling initContent. Player state reaches the
 * views two ways: onEventMainThread calls from the event bus while resumed, and refreshState,
 * which pulls the same values from PlayerServiceProxy and feeds them to those handlers. Transport
 * buttons call PlayerServiceProxy directly; only sync goes through the bound playerService, so it
 * has no effect while unbound.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SpeakerAdapter;
import app.media.RemoteVolume;
import app.playback.TransportCommand;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norrirex.android.common.UpgradeDialog;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.model.Song;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerSettingsDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import player.state.AudioOutput;
import player.state.BooleanBox;
import player.state.PanelState;
import player.state.RepeatMode;
import player.state.SongPosition;
import player.state.StopEvent;
import player.state.ToggleState;

/**
 * Base of the player's screens. It puts the screen's own layout above the sliding now-playing panel
 * (footer, PlaybackViewPager, transport buttons), with the volume button and its speaker overlay on
 * top and the navigation drawer at the side; binds PlayerService while started; and is registered
 * on the event bus while resumed, so subclasses only declare their onEvent methods.
 */
public abstract class ASoundSeederActivity extends AppCompatActivity implements ServiceConnection {

    DrawerLayout mDrawerLayout;
    SlidingUpPanelLayout mSlidingUpPanelLayout;
    PlaybackViewPager mPlaybackViewPager;
    View mIsLoadingProgressView;
    View mIsLoadingProgressViewMain;
    ImageView mFooterExpandView;
    ImageView mFooterArtworkView;
    TextView mFooterLineOneTextView;
    TextView mFooterLineTwoTextView;
    FloatingActionButton mVolumeFab;
    View mFabTargetRevealView;
    View mOverlay;
    RecyclerView mSpeakerVolumeRecyclerView;
    ImageView mButtonNextMain;
    ImageView mButtonPrevMain;
    ImageButton mButtonPlayPauseMain;
    ImageButton mShuffleButton;
    ImageButton mRepeatButton;
    ImageButton mSyncButton;
    ImageButton mOffsetButton;

    /**
     * Taken from the local binder in onServiceConnected and cleared in onServiceDisconnected, so
     * callers check it for null, as onButtonSyncClicked does.
     */
    public PlayerService playerService;
    /**
     * Created in onPostCreate only when a support action bar exists; each later use checks it for
     * null.
     */
    public ActionBarDrawerToggle drawerToggle;
    /** The connected speakers by id, as the service holds them; empty while unbound. */
    public ArrayMap speakerVolumes = new ArrayMap();
    /**
     * Non-null from onStart until onStop, which hands it to unbind and then clears it.
     */
    public PlayerServiceProxy.ServiceBinding serviceBinding;

    /** Lets the screen take a back press first; true = consumed. */
    public boolean consumeBackPress() {
        // The default of false lets onBackPressed fall through to the platform behaviour.
        return false;
    }

    /** Called once the layout is set and bound, before the first start. */
    public void initContent() {
    }

    /** A back press while the panel is open: by default the panel closes. */
    public void onCollapseRequested() {
        collapsePanel();
    }

    /** The premium state changed; screens with ads override this. */
    public void onEventMainThread(BooleanBox event) {
    }

    /** Content transitions for the shared-element animations between the screens; call before setContentView. */
    public void setupWindow() {
        // The platform throws if a window feature is requested after content has been added, hence
        // the ordering.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout goes in first and the screen's layout is inflated into its base_content
        // with attachToRoot true, so each screen gets the panel, volume overlay and drawer from
        // activity_base.
        super.setContentView(R.layout.activity_base);
        ViewGroup content = findViewById(R.id.base_content);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only when a toolbar view is found does it become the support action bar; without one,
        // onPostCreate may skip creating the drawer toggle.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A collapsed panel shows exactly the footer's height.
        mSlidingUpPanelLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.footer_height));
        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The arrow turns with the slide: offset 0 leaves it at 0°, 0.5 gives 90°, 1
                // (fully open) gives 180°.
                mFooterExpandView.setRotation(180f * slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // EXPANDED maps to Expanded, COLLAPSED to Collapsed, and every other library
                // state, such as dragging, anchored or hidden, to Dragging.
                EventBus.getDefault().post(newState == SlidingUpPanelLayout.PanelState.EXPANDED ? PanelState.Expanded
                        : newState == SlidingUpPanelLayout.PanelState.COLLAPSED ? PanelState.Collapsed : PanelState.Dragging);
            }
        });
        // Tapping the arrow collapses an expanded panel and expands it from any other state.
        mFooterExpandView.setOnClickListener(v -> mSlidingUpPanelLayout.setPanelState(
                mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        ? SlidingUpPanelLayout.PanelState.COLLAPSED : SlidingUpPanelLayout.PanelState.EXPANDED));
        if (getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
            mDrawerLayout.addDrawerListener(drawerToggle);
        }
        // The drawer starts locked closed; initContent runs next, so a screen that enables the
        // drawer there overrides this default.
        setDrawerEnabled(false);
        initContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding completes asynchronously; onServiceConnected refreshes the views once the
        // service arrives.
        serviceBinding = PlayerServiceProxy.bindService(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sticky registration delivers the last sticky event of each subscribed type at once, so
        // state posted while the screen was paused still reaches it.
        EventBus.getDefault().registerSticky(this);
        // Also pulls the current state directly, covering values that were never posted as events.
        refreshState();
    }

    @Override
    protected void onPause() {
        // Unregistering before super pairs with the registration in onResume, so no handler
        // touches views while paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinding here mirrors the bind in onStart; the field is cleared so no stale binding is
        // reused.
        PlayerServiceProxy.unbind(serviceBinding);
        serviceBinding = null;
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the in-process binder that PlayerService returns.
        playerService = ((PlayerService.LocalBinder) service).getService();
        speakerVolumes = PlayerServiceProxy.getSpeakerMap();
        refreshState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerService = null;
        // A fresh empty map replaces the speaker map, so the volume overlay and sync button see no
        // speakers while unbound.
        speakerVolumes = new ArrayMap();
    }

    /** Shows the service's current state: transport and mode buttons, and the menu. */
    public void refreshState() {
        // Calls the event handlers directly with the proxy's current values, so the buttons match
        // the player even when no new event arrives.
        onEventMainThread(PlayerServiceProxy.getPlayerStatus());
        onEventMainThread(PlayerServiceProxy.getAudioOutput());
        speakerVolumes = PlayerServiceProxy.getSpeakerMap();
        invalidateOptionsMenu();
    }

    public void onEventMainThread(TransportCommand command) {
        // Any command other than Play shows the play shape; a received command also ends the
        // loading indicator.
        boolean playing = command == TransportCommand.Play;
        mButtonPlayPauseMain.setImageResource(playing ? R.drawable.shape_pause : R.drawable.shape_play);
        mIsLoadingProgressView.setVisibility(View.GONE);
    }

    /**
     * Example: output speaker shows offset and hides sync; any other output with one connected
     * speaker shows sync and hides offset; with no speakers both hide.
     */
    public void onEventMainThread(AudioOutput output) {
        // Sync and offset concern speakers: sync while this player streams to speakers, offset in
        // speaker mode.
        mSyncButton.setVisibility(output != AudioOutput.speaker && !speakerVolumes.isEmpty() ? View.VISIBLE : View.GONE);
        mOffsetButton.setVisibility(output == AudioOutput.speaker ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    public void onEventMainThread(SongPosition position) {
        Song song = position.getSong();
        // Without a song, line one shows nothing_playing and line two is emptied.
        mFooterLineOneTextView.setText(song != null ? song.title : getString(R.string.nothing_playing));
        mFooterLineTwoTextView.setText(song != null ? song.artist : null);
    }

    public void onEventMainThread(ToggleState shuffle) {
        mShuffleButton.setSelected(shuffle == ToggleState.on);
    }

    public void onEventMainThread(RepeatMode repeat) {
        // Selected for every mode except off; the drawable level is set to the mode's code so each
        // mode can draw differently.
        mRepeatButton.setSelected(repeat != RepeatMode.off);
        mRepeatButton.setImageLevel(repeat.getCode());
    }

    /** Playback was stopped to close the app. */
    public void onEventMainThread(StopEvent event) {
        // Closing the screen here keeps a stopped app from leaving its UI open.
        finish();
    }

    public void onButtonNext(View v) {
        PlayerServiceProxy.playNext();
    }

    public void onButtonPrev(View v) {
        PlayerServiceProxy.playPrevious();
    }

    public void onButtonPlayPauseMain(View v) {
        PlayerServiceProxy.togglePlay();
    }

    public void onButtonShuffle(View v) {
        PlayerServiceProxy.toggleShuffle();
    }

    public void onButtonRepeat(View v) {
        PlayerServiceProxy.cycleRepeatMode();
    }

    public void onButtonSyncClicked(View v) {
        // Sync needs the bound service; a click while unbound is ignored.
        if (playerService != null) {
            playerService.syncSpeakers();
        }
    }

    public void onButtonOffsetClicked(View v) {
        new SpeakerSettingsDialog().show(getSupportFragmentManager(), "settingsDiag");
    }

    public void onVolumeFabClick(View v) {
        // A new adapter is built on each open, over the local device and the speaker map as it is
        // now.
        mSpeakerVolumeRecyclerView.setAdapter(new SpeakerAdapter((RemoteVolume) PlayerServiceProxy.getLocalDevice(), speakerVolumes));
        mOverlay.setVisibility(View.VISIBLE);
        // Starting from fully transparent makes the overlay fade in rather than appear at once.
        mOverlay.setAlpha(0f);
        mOverlay.animate().alpha(1f);
    }

    public void onVolumeOverlayClick(View v) {
        hideVolumeOverlayAnimated();
    }

    public void hideVolumeOverlayAnimated() {
        if (mOverlay.getVisibility() == View.VISIBLE) {
            // The overlay fades first and only goes GONE in the end action; an overlay that is not
            // visible is left alone.
            mOverlay.animate().alpha(0f).withEndAction(() -> mOverlay.setVisibility(View.GONE));
        }
    }

    public void collapsePanel() {
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /** Closes the panel, the volume overlay and the drawer. */
    public void collapseViews(boolean animate) {
        collapsePanel();
        // The non-animated path hides the overlay immediately, for callers that cannot wait for a
        // fade.
        if (animate) {
            hideVolumeOverlayAnimated();
        } else {
            mOverlay.setVisibility(View.GONE);
        }
        // Closes any open drawer after the panel and overlay.
        mDrawerLayout.closeDrawers();
    }

    public boolean isWideLayout() {
        return getResources().getBoolean(R.bool.wide_layout);
    }

    /** Whether a fragment may add its items to the options menu: not over the open panel. */
    public boolean shouldShowOptionsMenu() {
        // Any panel state other than EXPANDED, including mid-drag, allows the menu.
        return mSlidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /** A station list was pushed over the radio tabs: the tabs go, and the drawer with them. */
    public void onSubLibraryShown() {
        // Requires a view with id tabs in the current layout.
        findViewById(R.id.tabs).setVisibility(View.GONE);
        setDrawerEnabled(false);
    }

    /** The prompt where a job needs the upgrade. */
    public void showSelectionRequired() {
        new UpgradeDialog().show(getSupportFragmentManager(), "UpgradeDialog");
    }

    public Dialog buildIntroDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.intro_dialog_title)
                .setMessage(R.string.intro_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Speaker mode needs the local network: asks the user to connect to one. */
    public void showNetworkWarning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.nowlan_title)
                .setMessage(R.string.nowlan_please_connect)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The drawer opens from the toolbar's indicator only where a screen enables it. */
    public void setDrawerEnabled(boolean enabled) {
        // The navigation fragment is added on the first enable and kept afterwards; disabling only
        // locks the drawer closed.
        if (enabled && getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, new MainNavigationFragment()).commit();
        }
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(enabled);
            // syncState keeps the toolbar indicator in step with the drawer's new state.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance, so its home indicator opens and closes the
        // drawer before other items are checked.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.speakers) {
            // Opens the devices screen with type speakers.
            startActivity(new Intent(this, SoundSeederDevicesActivity.class).putExtra("type", "speakers"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: the volume overlay, then an expanded panel, then an
        // open drawer; only if the screen's consumeBackPress also declines does the activity go
        // back.
        if (mOverlay.getVisibility() == View.VISIBLE) {
            hideVolumeOverlayAnimated();
        } else if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onCollapseRequested();
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (!consumeBackPress()) {
            super.onBackPressed();
        }
    }
}
