/*
 * Background worker that asks the shared player service to connect to one manually entered speaker
 * address, pings that host directly, and then hides the owning fragment's progress bar.
 */
package com.norrirex.android.soundseeder.player.ui;

import android.view.View;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;

import app.net.PlaybackService;

public class SpeakerAddressThread extends Thread {

    private final SpeakerMgmtFragment fragment;
    private final String address;

    public SpeakerAddressThread(SpeakerMgmtFragment fragment, String address) {
        this.fragment = fragment;
        this.address = address;
    }

    private void hideProgress() {
        fragment.mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void run() {
        PlayerServiceProxy.service.connectSpeaker(address);

        // send direct ping
        PlaybackService.getInstance(PlayerServiceProxy.service).pingHost(address);

        // Views may only be changed on the UI thread, so hiding the bar is posted to the bar's own
        // message queue rather than done on this thread.
        fragment.mProgressBar.post(SpeakerAddressThread.this::hideProgress);
    }
}
