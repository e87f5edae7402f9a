/*
 * Maps the app's own broadcast actions to player commands through PlayerServiceProxy. Two further
 * actions open PlayerMainActivity and pass the same action string on to it. Actions that match
 * none of these are ignored.
 */
package com.norrirex.android.soundseeder.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

/**
 * Intent broadcast
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent has no action to match, so it is ignored.
        if (intent == null) {
            return;
        }

        // Actions are matched by exact string equality. PLAY toggles playback rather than only
        // starting it.
        if ("com.soundseeder.intent.action.NEXT_TRACK".equals(intent.getAction())) {
            // play next
            PlayerServiceProxy.playNext();
        } else if ("com.soundseeder.intent.action.PREV_TRACK".equals(intent.getAction())) {
            // play previous
            PlayerServiceProxy.playPrevious();
        } else if ("com.soundseeder.intent.action.PLAY".equals(intent.getAction())) {
            // TOGGLE PLAY
            PlayerServiceProxy.togglePlay();
        } else if ("com.soundseeder.intent.action.PAUSE".equals(intent.getAction())) {
            // PAUSE
            PlayerServiceProxy.pausePlayback();
        } else if ("com.soundseeder.intent.action.SHOW_LOCALPLAYLISTS".equals(intent
                .getAction())) {
            Intent localPlaylists = new Intent(ctx, PlayerMainActivity.class);
            localPlaylists.setAction("com.soundseeder.intent.action.SHOW_LOCALPLAYLISTS");
            // A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start an activity from it.
            localPlaylists.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(ctx, localPlaylists, null);
        } else if ("com.soundseeder.intent.action.SHOW_FAV_STATIONS".equals(intent.getAction())) {
            Intent playlists = new Intent(ctx, PlayerMainActivity.class);
            playlists.setAction("com.soundseeder.intent.action.SHOW_FAV_STATIONS");
            playlists.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(ctx, playlists, null);
        }
    }
}
