/*
 * Shows the connected speaker's station, its sync offset and its channel mode, and lets the user
 * change the offset and the mode. onViewCreated binds the views and loads the channel names.
 * onResume binds the player service, and onServiceConnected then stores the service and its
 * PlaybackService and registers on the EventBus. Each posted event refreshes the labels through
 * updateViews or the channel text. onPause undoes both the binding and the registration. The
 * offset editor is an AlertDialog whose seek bar works in 10 ms steps, and the channel menu sends
 * the chosen ChannelMode straight to the PlaybackService.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import de.greenrobot.event.EventBus;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.BidiFormatter;

import app.net.PlaybackService;
import app.playback.ChannelMode;
import app.playback.TransportCommand;
import app.playback.ViewAnimations;
import app.streaming.DeviceUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.view.MarkedDiscreteSeekBar;

import app.device.Device2;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import player.state.AudioOutput;
import player.state.CacheHolder;
import player.state.NamedTarget;
import player.state.NamedTimestamp;

public class SpeakerSettingsDialog extends AppCompatDialogFragment implements
        ServiceConnection {

    /**
     * These views are assigned when the view binding is created in onViewCreated and set back to
     * null when it is unbound.
     */
    @BindView(R.id.textview_connection_state) TextView mTextViewConnectionState;
    @BindView(R.id.textview_offset_value) TextView mTextViewOffsetValue;
    @BindView(R.id.layout_offset) View mOffsetLayout;
    @BindView(R.id.text_channel_conf) TextView mChannelConfTextView;

    /**
     * These are null until onServiceConnected assigns them, so nothing that reads them may run
     * before the first connection.
     */
    public PlayerService playerService;
    public PlayerServiceProxy.ServiceBinding playerConnection;
    public PlaybackService speakerManager;

    /**
     * Indexed by ChannelMode ordinal, so the resource array must list names in the enum's order.
     */
    public String[] channelConfNames;

    /**
     * Offset in milliseconds last shown in the offset label.
     */
    public int offset;

    /**
     * Needs playerService and speakerManager already set, which event delivery guarantees because
     * registration follows their assignment. The isAdded check skips updates while the fragment is
     * detached from its activity.
     */
    public final void updateViews() {
        if (! (isAdded())) {
            return;
        }
        Device2 connectedStation = speakerManager.getConnectedStation();
        // The row reads as offline unless audio is routed to the speaker output and a station is
        // connected, and only then can the offset be edited.
        if (AudioOutput.speaker != playerService.getAudioOutput() || connectedStation == null) {
            mTextViewConnectionState.setText(getString(R.string.connection_state_offline));
            mTextViewOffsetValue.setText("-");
            mOffsetLayout.setEnabled(false);
            mOffsetLayout.setAlpha(0.5f);
        } else {
            BidiFormatter bidiFormatter = BidiFormatter.getInstance();
            // unicodeWrap keeps a right-to-left device name from reordering the surrounding
            // localized text.
            mTextViewConnectionState.setText(getString(R.string.connection_state_connected_to,
                    bidiFormatter.unicodeWrap(connectedStation.getDeviceName())));

            // Cached here. The NamedTimestamp handler refreshes through this method, which rereads
            // the station's offset.
            this.offset = connectedStation.getOffset();

            mOffsetLayout.setEnabled(true);
            mOffsetLayout.setAlpha(1f);
            mTextViewOffsetValue.setText(offset + "ms");
        }
    }

    /**
     * Each pick is sent at once with setSpeakerMode(mode, true). The label itself changes only
     * when a NamedTarget event comes back.
     */
    public final void showChannelMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.popup_channel_conf);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An item id that matches no case falls back to Stereo.
                ChannelMode channelMode = ChannelMode.Stereo;
                switch (item.getItemId()) {
                    case R.id.channel_mode_stereo:
                        channelMode = ChannelMode.Stereo;
                        break;
                    case R.id.channel_mode_mono:
                        channelMode = ChannelMode.Mono;
                        break;
                    case R.id.channel_mode_left:
                        channelMode = ChannelMode.Left;
                        break;
                    case R.id.channel_mode_right:
                        channelMode = ChannelMode.Right;
                        break;
                }
                SpeakerSettingsDialog.this.speakerManager.setSpeakerMode(channelMode, true);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Does nothing when no station is connected. The seek bar stores offset/10 and shows
     * progress*10, so 250 ms becomes progress 25 and is shown again as 250 ms.
     */
    public final void showOffsetDialog() {
        Device2 connectedStation = speakerManager.getConnectedStation();
        if (connectedStation == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.AlertDialogTheme);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_offset_selector,
                null);
        final TextView offsetText = (TextView) contentView.findViewById(R.id.text_offset);
        final MarkedDiscreteSeekBar offsetSeekBar = (MarkedDiscreteSeekBar) contentView.findViewById(R.id.seekbar_offset);
        final long currentOffset = connectedStation.getOffset();

        offsetSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {

            @Override
            public int transform(int offset) {
                return offset * 10;
            }
        });
        // The cast applies before the division, and integer division truncates, so an offset of
        // 257 gives progress 25 and is shown as 250 ms.
        offsetSeekBar.setProgress((int) currentOffset / 10);
        // The offset is sent live only when the label already held text that differs from the new
        // value. The first bubble, with empty text, only fills in the label.
        offsetSeekBar.setOnShowBubbleChangedListener(new MarkedDiscreteSeekBar.OnBubbleChangedListener() {
            @Override
            public void onBubbleShown() {
                CharSequence previousText = offsetText.getText();
                String newText = (offsetSeekBar.getProgress() * 10) + "ms";
                offsetText.setText(newText);
                offsetText.animate().alpha(1f).setDuration(100).start();
                if (! TextUtils.isEmpty(previousText) && ! newText.equals(previousText)) {
                    speakerManager.setOffset(offsetSeekBar.getProgress() * 10);
                    ViewAnimations.pulseAlpha(offsetText, 300, 8);
                }
            }

            @Override
            public void onBubbleHidden() {
                offsetText.animate().alpha(0f).setDuration(100).start();
            }
        });
        builder.setView(contentView);
        builder.setTitle(getString(R.string.offset_dialog_title));
        builder
                .setMessage(getString(R.string.offset_dialog_message));
        // OK sends the final position and refreshes the main dialog's labels.
        builder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        speakerManager.setOffset(offsetSeekBar.getProgress() * 10);
                        refreshViews(SpeakerSettingsDialog.this);
                    }
                });
        // The neutral listener is left null here and attached to the button after show(), because
        // the button exists only then and a plain View listener does not close the dialog.
        builder.setNeutralButton(R.string.default_title, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        DeviceUtils.sizeDialogToContent(dialog);
        // Stays disabled until the user drags, since there is nothing to reset before that.
        final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setEnabled(false);
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the offset read when the dialog opened, both on the bar and on the
                // speaker.
                offsetSeekBar.setProgress((int) currentOffset / 10);
                speakerManager.setOffset((int) currentOffset);
                offsetText.setText((offsetSeekBar.getProgress() * 10) + "ms");
                ViewAnimations.pulseAlpha(offsetText, 300, 8);
                neutralButton.setEnabled(false);
            }
        });
        offsetSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Programmatic setProgress calls, such as the reset above, leave the neutral
                // button as it is.
                if (fromUser) {
                    neutralButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Static accessors that the anonymous listeners call to reach the enclosing dialog.
     */
    public static void refreshViews(SpeakerSettingsDialog speakerSettingsDialog) {
        speakerSettingsDialog.updateViews();
    }

    public static PlaybackService getSpeakerManager(SpeakerSettingsDialog speakerSettingsDialog) {
        return speakerSettingsDialog.speakerManager;
    }

    @OnClick(R.id.button_close)
    public void onCloseButtonClick() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar, because the layout draws its own content and close
        // button.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_speaker_settings, container, false);
        // Sets the host activity's window, not the dialog's, to keep the soft keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return root;
    }

    /**
     * Posting the refresh onto the view's queue moves it to the UI thread, because this handler
     * runs on whatever thread posted the command.
     */
    public void onEvent(final TransportCommand cmd) {
        mTextViewConnectionState.post(new Runnable() {

            @Override
            public void run() {
                refreshViews(SpeakerSettingsDialog.this);
            }
        });
    }

    public void onEventMainThread(CacheHolder cache) {
        updateViews();
    }

    public void onEventMainThread(AudioOutput mode) {
        updateViews();
    }

    /**
     * Only events naming this player's uuid change the channel label. The ordinal selects the
     * name.
     */
    public void onEventMainThread(NamedTarget t) {
        if (t.getName().equals(playerService.getUuid())) {
            mChannelConfTextView.setText(channelConfNames[t.getTarget().ordinal()]);
        }
    }

    /**
     * A timestamp for this player means its offset may have changed, so updateViews rereads it.
     */
    public void onEventMainThread(NamedTimestamp t) {
        if (t.getName().equals(playerService.getUuid())) {
            updateViews();
        }
    }

    @OnClick(R.id.layout_offset)
    public void onOffsetLayoutClick(View view) {
        showOffsetDialog();
    }

    @OnClick(R.id.layout_channel_conf)
    public void onChannelConfLayoutClick(View view) {
        showChannelMenu(view);
    }

    @OnClick(R.id.button_offset)
    public void onOffsetButtonClick(View view) {
        showOffsetDialog();
    }

    @OnClick(R.id.button_channel_conf)
    public void onChannelConfButtonClick(View view) {
        showChannelMenu(view);
    }

    /**
     * Mirrors onResume, so a new binding and registration take place on each resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        PlayerServiceProxy.unbind(playerConnection);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playerConnection = PlayerServiceProxy.bindService(getActivity(), this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        playerService = ((PlayerService.LocalBinder) service).getService();
        speakerManager = PlaybackService.getInstance(playerService);
        // Registers with priority 10, only after both fields are set, so no handler can see them
        // null.
        EventBus.getDefault().register(this, 10);

        // Depends on channelConfNames, which onViewCreated loaded before the service could
        // connect.
        mChannelConfTextView.setText(channelConfNames[speakerManager.getSpeakerMode().ordinal()]);

        updateViews();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // no-op
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the @BindView fields and attaches the @OnClick handlers before anything reads
        // them.
        ButterKnife.bind(this, view);
        channelConfNames = getResources().getStringArray(R.array.channel_conf_names);
    }
}
