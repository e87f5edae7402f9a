/*
 * Dialog fragment without a title bar that offers an upgrade and shows details of a pending host,
 * read from static fields of PlayerServiceProxy. ButterKnife binds its two buttons: upgrade calls
 * PlayerServiceProxy.registerActivity and shows a toast if that throws, while cancel dismisses the
 * dialog. While resumed, the fragment is registered on the default EventBus, and a BooleanBox
 * event carrying true closes it.
 */
package com.norrirex.android.common;

import de.greenrobot.event.EventBus;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.streaming.DeviceUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;

import player.state.BooleanBox;

public class UpgradeDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, so it is done here, before
        // the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(2131558503, container, false);

        ButterKnife.bind(this, view);

        // Without a pending host, the whole host panel is hidden and none of the text views below
        // are filled.
        if (PlayerServiceProxy.pendingHost != null) {
            view.findViewById(R.id.host_panel).setVisibility(View.VISIBLE);
            // Applies only when both pendingHost and pendingUrl are set and
            // DeviceUtils.parseDigits gives a smaller result for the host than for the URL. In
            // that case the URL is shown struck through, with pendingName shown beside it.
            if (PlayerServiceProxy.pendingUrl != null
                    && DeviceUtils.parseDigits(PlayerServiceProxy.pendingHost)
                            < DeviceUtils.parseDigits(PlayerServiceProxy.pendingUrl)) {
                TextView hostOtherView = view.findViewById(R.id.host_other);
                hostOtherView.setText(PlayerServiceProxy.pendingUrl);
                hostOtherView.setVisibility(View.VISIBLE);
                hostOtherView.setPaintFlags(
                        hostOtherView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                TextView hostView = view.findViewById(R.id.host_name);
                hostView.setVisibility(View.VISIBLE);
                hostView.setText(PlayerServiceProxy.pendingName);
            }
            // The IP and version lines are filled whenever a host is pending, whatever the
            // comparison above gave.
            TextView hostView = view.findViewById(R.id.host_ip);
            hostView.setText(PlayerServiceProxy.pendingHost);
            TextView capabilityView = view.findViewById(R.id.host_version);
            capabilityView.setText(PlayerServiceProxy.pendingVersion);
        } else {
            view.findViewById(R.id.host_panel).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so events arrive only while the
        // dialog is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);
    }

    @OnClick(R.id.upgrade_button)
    public void onUpgradeButtonClick(View view) {
        try {
            // Any exception from registration is caught and reported only by a short toast, and
            // the dialog stays open.
            PlayerServiceProxy.registerActivity(getActivity());
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(2131952667), Toast.LENGTH_SHORT)
                 .show();
        }
    }

    @OnClick(R.id.cancel_button)
    public void onCancelButtonClick() {
        dismiss();
    }

    /**
     * EventBus calls this by its onEvent name for each posted BooleanBox event; events carrying
     * false are ignored.
     */
    public void onEvent(BooleanBox event) {
        if (event.getValue()) {
            dismiss();
        }
    }
}
