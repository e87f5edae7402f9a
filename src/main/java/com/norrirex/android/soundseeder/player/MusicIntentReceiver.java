/*
 * Turns system audio broadcasts into player commands. An audio-becoming-noisy broadcast pauses
 * playback, and a media-button broadcast is dispatched by its key code. Every command goes through
 * PlayerServiceProxy's static methods, which do nothing while no player service is bound.
 */
package com.norrirex.android.soundseeder.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Intent broad cast for headset details
 * @see BroadcastReceiver
 */

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent has no action to match, so it is ignored.
        if (intent == null) {
            return;
        }

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // pause playback
            PlayerServiceProxy.pausePlayback();
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Without extras there is no key event to read, so the button broadcast is dropped.
            if (intent.getExtras() == null) {
                return;
            }

            KeyEvent keyEvent =
                    (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // Only ACTION_DOWN is handled. A single press also delivers an ACTION_UP, and handling
            // both would run each toggle twice.
            if (keyEvent == null
                    || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            // Key codes not listed fall through and are ignored. The dedicated play key calls the
            // same toggle as play/pause, not a play-only command.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // USER PRESSED PLAY BUTTON FOR HEADSET
                    PlayerServiceProxy.togglePlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // PLAY SIGN IS CLICKED
                    PlayerServiceProxy.togglePlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // NEXT BUTTON HAS BEEN PRESSED
                    PlayerServiceProxy.playNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // PREVIOUS BUTTON HAS BEEN PRESSED
                    PlayerServiceProxy.playPrevious();

                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // PAUSE BUTTON HAS BEEN PRESSED
                    PlayerServiceProxy.pausePlayback();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // STOP BUTTON HAS BEEN PRESSED
                    PlayerServiceProxy.stopPlayer();
                    break;
            }
        }
    }
}
