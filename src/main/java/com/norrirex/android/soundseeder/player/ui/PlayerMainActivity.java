/*
 * Main player screen. On create it can start an intro activity for a result (request 110) and
 * re-attaches a retained CategoryTask after a configuration change. It then puts the main
 * navigation fragment in place and passes the launch intent to onNewIntent. Incoming view, send
 * and custom actions open a song list activity or a YouTube list activity, or swap a fragment into
 * the container tagged "maincontentfragment". Swaps asked for while paused are held in
 * pendingFragment and replayed in onResume. Menu building and item handling defer to the fragment
 * under that tag, and back presses unwind dialogs and back stacks before deciding whether to stop
 * the player.
 */
package com.norrirex.android.soundseeder.player.ui;


import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.database.CategoryTask;
import app.playback.TransportCommand;
import app.streaming.DeviceUtils;
import app.ui.fragment.DirectoryFragment;
import app.ui.fragment.LibraryFragment;


import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.mikepenz.actionitembadge.library.utils.UIUtil;
import com.norrirex.android.soundseeder.R;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerSettingsDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;


import player.state.AudioOutput;
import player.state.EmptyPlaceholder;
import player.state.StopEvent;

public class PlayerMainActivity extends ASoundSeederActivity {

    @BindView(R.id.appbar)
    AppBarLayout mAppBarLayout;
    /**
     * True only between onResume and onPause; showFragmentWhenResumed reads it to choose between
     * committing at once and queueing the fragment.
     */
    public boolean resumed = false;
    /**
     * Handed back by getLastCustomNonConfigurationInstance in onCreate and returned again from
     * onRetainCustomNonConfigurationInstance, so a running task outlives activity recreation.
     */
    public CategoryTask retainedState;
    /**
     * Fragment queued while the activity is not resumed; each queued request overwrites the
     * previous one, so only the last survives until onResume.
     */
    public Fragment pendingFragment;

    /**
     * Used as a delayed callback in the restart sequence of onActivityResult.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * ProcessPhoenix restarts the app process and launches altStartIntent in the new process.
     */
    private void restartApp(Intent altStartIntent) {
        ProcessPhoenix.triggerRebirth(this, altStartIntent);
    }

    /**
     * Only the first URI is checked for a YouTube link. Such links go to YoutubeSongListActivity
     * only when the proxy has selected items and a stream name starting with "yt_" (any case);
     * otherwise a toast is shown. Either way the method returns without opening the song list.
     */
    public void openMedia(Uri[] mediaStreamUri, String songTitle, String songArtist, String titleImgUrl) {
        // close the sliding panel
        collapsePanel();

        // A null or empty array skips the YouTube check and falls through, so fileUris may be
        // stored as null.
        if (mediaStreamUri != null && mediaStreamUri.length > 0) {
            String stringUri = mediaStreamUri[0].toString();
            if (stringUri.contains("://youtu.be/") || stringUri.contains("youtube.com/")) {
                if (!PlayerServiceProxy.getSelectedItems().isEmpty()
                        && PlayerServiceProxy.getStreamName() != null
                        && PlayerServiceProxy.getStreamName().toLowerCase().startsWith("yt_")) {
                    Intent fileOpenIntent = new Intent(this, YoutubeSongListActivity.class);
                    fileOpenIntent.putExtra(Intent.EXTRA_TEXT, stringUri);
                    ContextCompat.startActivity(this, fileOpenIntent, null);
                } else {
                    Toast.makeText(this, "Sorry, youtube support is not activated for you.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
        // The transaction is committed only when an old "dialogOpenSong" fragment exists;
        // commitAllowingStateLoss lets that commit happen even after the state has been saved,
        // without throwing.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Remove any currently showing dialog
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogOpenSong");
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }

        Bundle args = new Bundle();
        args.putString("playlistType", "files");
        args.putString("title", getString(R.string.open_file));
        if (songTitle != null) {
            args.putString("songTitle", songTitle);
        }
        if (songArtist != null) {
            args.putString("songArtist", songArtist);
        }
        // A given artwork URL is stored under two keys; without one, songArtwork is an empty
        // string and titleImgUrl is left out of the bundle.
        if (titleImgUrl != null) {
            args.putString("songArtwork", titleImgUrl);
            args.putString("titleImgUrl", titleImgUrl);
        } else {
            args.putString("songArtwork", "");
        }
        args.putParcelableArray("fileUris", mediaStreamUri);
        Intent intent = new Intent(this, SongListActivity.class);
        intent.putExtras(args);
        ContextCompat.startActivity(this, intent, null);
    }

    /**
     * Returns true when the press was handled here. The order is: a visible "dialogOpenSong"
     * dialog in the platform fragment manager, then the platform back stack, then the support back
     * stack. Returning false lets the default back handling run, which leaves playback going in
     * the background.
     */
    @Override
    public boolean consumeBackPress() {
        DialogFragment odf = (DialogFragment) getFragmentManager().findFragmentByTag("dialogOpenSong");
        if (odf != null && odf.isVisible()) {
            odf.dismiss();
            return true;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        // Playback is kept when it is playing or when audio goes to a speaker or dmr output, even
        // while paused.
        if (PlayerServiceProxy.getPlayerStatus() == TransportCommand.Play
                || PlayerServiceProxy.getAudioOutput() == AudioOutput.speaker
                || PlayerServiceProxy.getAudioOutput() == AudioOutput.dmr) {
            // Continue playback in background
            return false;
        }
        // Reached only when nothing should keep playing; the StopEvent tells subscribers to shut
        // down.
        PlayerServiceProxy.stopPlayer();
        // nothing is playing anymore, so we can close
        EventBus.getDefault().post(new StopEvent());
        return true;
    }

    @Override
    public void initContent() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 110 is the intro activity started in onCreate.
        if (requestCode == 110) {
            if (resultCode == RESULT_OK) {
                // Clearing the flag makes the next onCreate skip the intro.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showIntro", false).apply();
                if (playerService != null && playerService.shouldShowDialog() && !isFinishing()) {
                    buildIntroDialog().show();
                }
            } else if (resultCode == 19191) {
                final Intent intent = getIntent();
                // The intent can already be null here, because onNewIntent calls setIntent(null)
                // after opening a viewed file.
                if (intent == null) {
                    return;
                }

                intent.putExtra("slide", 1);
                sendBroadcast(new Intent("com.norrirex.android.soundseeder.shutdown").setPackage("com.norrirex.android.soundseeder"));
                PlayerServiceProxy.stopPlayer();
                final Handler handler = new Handler();
                // Finishing at 100 ms comes before the process restart at 300 ms, so the old
                // activity is gone before the new process starts.
                handler.postDelayed(this::closeActivity, 100);
                handler.postDelayed(() -> restartApp(intent), 300);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showIntro", true).apply();
                // Stop playback - closing activity
                PlayerServiceProxy.stopPlayer();
                // nothing is playing anymore, so we can close
                EventBus.getDefault().post(new StopEvent());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showIntro = settings.getBoolean("showIntro", true);
        // The intro is started before the layout is set, and its result comes back through
        // onActivityResult with request 110.
        if (showIntro) {
            Intent showIntroIntent = new Intent(this, SoundSeederIntroActivity.class);
            if (i != null) {
                Bundle extras = i.getExtras();
                if (extras != null) {
                    int slide = extras.getInt("slide", 0);
                    showIntroIntent.putExtra("slide", slide);
                }
            }
            startActivityForResult(showIntroIntent, 110);
        }

        // Holds whatever the previous instance returned from
        // onRetainCustomNonConfigurationInstance, or null on a fresh start.
        final CategoryTask data = (CategoryTask) getLastCustomNonConfigurationInstance();
        retainedState = data;
        if (retainedState != null) {
            if (!retainedState.isFinished()) {
                // An unfinished task gets this activity and a new ProgressDialog, because the old
                // ones went with the destroyed instance.
                retainedState.attach(this, new ProgressDialog(this));
            }
        }

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // First create main fragment
        if (savedInstanceState == null) {
            showMainFragment(new MainNavigationFragment());
        }
        if (i != null) {
            // The launch intent goes through the same routing as later intents. Fragment actions
            // are queued here because the activity is not resumed yet, and onResume commits them.
            onNewIntent(i);
        }

        // The enter transition waits until the first pre-draw, when the layout has been measured.
        // The listener removes itself so it fires only once.
        postponeEnterTransition();
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        decor.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return true;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wide layouts skip this and use the default menu.
        if (!isWideLayout()) {
            MenuInflater inflater = getMenuInflater();
            // There are three variants. Output not on speaker with known speaker volumes gives a
            // badge showing their count; for example, three entries show "3". Output not on
            // speaker with none gives the plain speaker menu, and speaker output gives the active
            // menu.
            if (AudioOutput.speaker != PlayerServiceProxy.getAudioOutput()) {
                if (!speakerVolumes.isEmpty()) {
                    inflater.inflate(R.menu.speaker_badge, menu);

                    BadgeStyle config = new BadgeStyle(
                            BadgeStyle.Style.DEFAULT,
                            R.layout.action_icon_badge,
                            ResourcesCompat.getColor(getResources(), R.color.white, null),
                            ResourcesCompat.getColor(getResources(), R.color.white, null),
                            ResourcesCompat.getColor(getResources(), R.color.colorAccent, null)
                    );

                    config.setStrokeColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
                    config.setStroke(UIUtil.convertDpToPx(this, 1.0f));

                    Drawable icon_att = AppCompatResources.getDrawable(this, R.drawable.ic_speaker_group_white_24dp);
                    DeviceUtils.tintDrawable(icon_att, ContextCompat.getColor(this, R.color.colorAccent));

                    ActionItemBadge.update(
                            this,
                            menu.findItem(R.id.menu_speaker_badge),
                            icon_att,
                            config,
                            speakerVolumes.size());
                } else {
                    inflater.inflate(R.menu.speaker, menu);
                }
            } else {
                inflater.inflate(R.menu.speaker_active, menu);
            }
            inflater.inflate(R.menu.search_action, menu);

            // The content fragment adds its own items before the whole menu is tinted, so its
            // icons get the accent colour too.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("maincontentfragment");
            if (fragment != null) {
                fragment.onCreateOptionsMenu(menu, inflater);
            }
            DeviceUtils.tintMenu(menu, getResources().getColor(R.color.colorAccent));
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * EventBus handler that clears both back stacks, returning the container to its base fragment.
     * popBackStackImmediate pops synchronously, so the count falls on each pass; a queued pop
     * would leave the count unchanged and the loop would not end.
     */
    public void onEvent(EmptyPlaceholder placeholder) {
        while (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        }
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        hideVolumeOverlayAnimated();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A viewed URI opens through openMedia with optional artist, song and artwork extras.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri soundPath = intent.getData();
            if (soundPath != null) {
                String artist = intent.getStringExtra("artist");
                String song = intent.getStringExtra("song");
                String artwork = intent.getStringExtra("artwork");

                openMedia(new Uri[]{soundPath}, song, artist, artwork);
                // Clears the data and the stored intent once the media has been opened; after this
                // getIntent() returns null.
                if (getIntent() != null) {
                    getIntent().setData(null);
                    setIntent(null);
                }
            }
        } else if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String stringUri = extras.getString(Intent.EXTRA_TEXT);
            // Shared text that is a YouTube link uses the same gate as openMedia. The incoming
            // intent itself is redirected, so all its extras reach the YouTube activity; other
            // shared text is ignored.
            if (stringUri != null && (stringUri.contains("://youtu.be/") || stringUri.contains("youtube.com/"))) {
                if (!PlayerServiceProxy.getSelectedItems().isEmpty()
                        && PlayerServiceProxy.getStreamName() != null
                        && PlayerServiceProxy.getStreamName().toLowerCase().startsWith("yt_")) {
                    intent.setClass(this, YoutubeSongListActivity.class);
                    ContextCompat.startActivity(this, intent, null);
                } else {
                    Toast.makeText(this, "Sorry, youtube support is not activated for you.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (intent != null && "com.soundseeder.intent.action.SHOW_FAV_STATIONS".equals(intent.getAction())) {
            showFragmentWhenResumed(new DirectoryFragment());

        } else if (intent != null && "com.soundseeder.intent.action.SHOW_LOCALPLAYLISTS".equals(intent.getAction())) {
            showFragmentWhenResumed(new LibraryFragment());
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Removes any old settings dialog and adds the transaction to the back stack, so the
            // support back-stack step in consumeBackPress closes the dialog. show() commits the
            // transaction; it is skipped while finishing. The case breaks to the super call
            // instead of returning.
            case R.id.menu_speaker_settings: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Remove any currently showing dialog
                Fragment prev = getSupportFragmentManager().findFragmentByTag("settingsDiag");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Add the fragment to the 'back stack'
                ft.addToBackStack(null);

                // Create and show the dialog.
                androidx.fragment.app.DialogFragment newFragment = new SpeakerSettingsDialog();
                if (!isFinishing()) {
                    newFragment.show(ft, "settingsDiag");
                }
                break;
            }

            case R.id.menu_speaker_badge: {
                Intent intent = new Intent(this, SoundSeederDevicesActivity.class);
                intent.putExtra("type", "speakers");
                Pair<View, String> p1 = Pair.create(findViewById(R.id.appbar), getString(R.string.action_bar_background));
                Pair<View, String> p2 = Pair.create(findViewById(R.id.main_pager), getString(R.string.main_background));
                // The capacity of three covers the app bar, the pager and the status bar, which is
                // added only when present.
                ArrayList<Pair<View, String>> pairs = new ArrayList<>(3);
                pairs.add(p1);
                pairs.add(p2);

                // The status bar background view may be missing
                View statusBar = findViewById(android.R.id.statusBarBackground);
                if (statusBar != null) {
                    pairs.add(Pair.create(statusBar, "android:status:background"));
                }

                ContextCompat.startActivity(this,
                        intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()])).toBundle()
                );
                return true;
            }

            default: {
                // Items this activity does not handle go to the content fragment, and the super
                // call runs only when the fragment does not handle them either.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("maincontentfragment");
                if (fragment != null) {
                    if (fragment.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Wide layouts do not let the content fragment prepare the menu, matching
        // onCreateOptionsMenu.
        if (!isWideLayout()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("maincontentfragment");
            if (fragment != null) {
                fragment.onPrepareOptionsMenu(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 100 only reports a denial; an empty result array, as on a cancelled request,
            // counts as denied.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // nothing to do when granted

                } else {


                    Toast.makeText(this, "READ_EXTERNAL_STORAGE denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 300: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request 300 lets the proxy go on with whatever needed audio recording.
                    PlayerServiceProxy.onRecordAudioGranted();

                } else {
                    Toast.makeText(this, "RECORD_AUDIO denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Replays a fragment queued while paused; resumed is already true, so it is committed now.
        if (pendingFragment != null) {
            showFragmentWhenResumed(pendingFragment);
            pendingFragment = null;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Passed to the next instance, which reads it back in onCreate.
        return retainedState;
    }

    /**
     * Replaces the content without a back stack entry, so back cannot return to the old content;
     * null is ignored. The tag is the one used for menu delegation.
     */
    public final void showMainFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "maincontentfragment");

            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Like showMainFragment but adds a back stack entry. Enter and exit animations are 0, so only
     * the pop has an animation.
     */
    public void pushMainFragment(Fragment fragment) {
        // Create & start fragment transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace fragment
        transaction.setCustomAnimations(0, 0, R.anim.abc_popup_enter, R.anim.abc_popup_exit);
        transaction.replace(R.id.container, fragment, "maincontentfragment");

        // Add this transaction to the back stack
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Commits at once with slide animations and a back stack entry while resumed. Otherwise it
     * stores the fragment for onResume, because committing after the state is saved would throw.
     */
    public void showFragmentWhenResumed(Fragment fragment) {
        if (resumed) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace fragment
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.swipe_back_ltr, R.anim.swipe_back_rtl);
            transaction.replace(R.id.container, fragment, "maincontentfragment");

            // Add this transaction to the back stack
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
            pendingFragment = null;
        } else {
            pendingFragment = fragment;
        }
    }
}
