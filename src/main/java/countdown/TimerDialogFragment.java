/*
 * Shows a dialog for setting or stopping a sleep timer held by SleepTimerController. onCreateView
 * fetches the controller and default SharedPreferences, fills the hour and minute pickers from the
 * last saved values and wires the buttons. updateViews then chooses the idle or running layout
 * from the controller's remaining time. Starting saves the picked time and hands it to the
 * controller, stopping tells the controller to stop, and both refresh the views. While a timer
 * runs, a local CountDownTimer redraws the remaining time each second.
 */
package countdown;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.ASoundSeederActivity;
import com.shawnlin.numberpicker.NumberPicker;

/**
 * A dialog fragment which allows configuring/stopping the sleep timer.
 */
public class TimerDialogFragment extends AppCompatDialogFragment {

    /**
     * updateViews cancels the previous timer before creating another, and onDestroyView cancels
     * it, so an old timer does not keep writing to countdownText.
     */
    public CountDownTimer countDownTimer;

    public LinearLayout idleLayout;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public TextView countdownText;

    public LinearLayout runningLayout;
    public Button startButton;
    public Button stopButton;

    public SharedPreferences prefs;
    public SleepTimerController controller;

    public View.OnClickListener startClickListener = v -> {
        // A timer is set when PlayerServiceProxy reports any selected item as true or when the
        // proxy is not ready; otherwise the activity is asked to show its selection-required
        // message.
        if(PlayerServiceProxy.getSelectedItems().contains(true)
                || !PlayerServiceProxy.isReady()) {
            // Clearing focus first ends any edit still in progress in the pickers before their
            // values are read.
            hourPicker.clearFocus();
            minutePicker.clearFocus();
            int hours = hourPicker.getValue();
            int minutes = minutePicker.getValue();
            // 0 hours 0 minutes is ignored: nothing is saved, started or announced.
            if (hours == 0 && minutes == 0) {
                return;
            }
            // Saved before starting, so reopening the dialog offers the same time again.
            persistTime(hours, minutes);
            controller.start(hours, minutes);
            updateViews();
            Toast.makeText(getActivity(),
                    R.string.toastMessage_sleeptimerSet,
                    Toast.LENGTH_SHORT).show();
        } else {
            // getActivity is null while the fragment is detached, in which case nothing is shown.
            ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
            if(activity != null){
                activity.showSelectionRequired();
            }
        }
    };

    public View.OnClickListener stopClickListener = v -> {
        // The toast and refresh follow unconditionally, so updateViews reads the controller's
        // state after stopping.
        controller.stop();
        Toast.makeText(getActivity(),
                R.string.toastMessage_sleeptimerStopped,
                Toast.LENGTH_SHORT).show();
        updateViews();
    };

    /**
     * The keys "hours" and "minutes" are the ones onCreateView reads back; apply writes
     * asynchronously and reports no failure.
     */
    public final void persistTime(int hours, int minutes){
        prefs.edit()
                .putInt("hours", hours)
                .putInt("minutes", minutes)
                .apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed here, before the dialog gets its content, since requestFeature must
        // come before that.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // controller and prefs are set only here, so the click listeners and updateViews depend on
        // onCreateView having run.
        controller = SleepTimerController.getInstance(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_sleep_timer_dialog, container, false);

        // Keeps the soft keyboard hidden on the host activity's window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        idleLayout = view.findViewById(R.id.layout_timerIdle);
        runningLayout = view.findViewById(R.id.layout_timerRunning);
        countdownText = view.findViewById(R.id.text_timerCountdown);

        hourPicker = view.findViewById(R.id.numberPicker_hours);
        // With nothing saved yet the pickers show 1 hour 0 minutes.
        hourPicker.setValue(prefs.getInt("hours", 1));

        minutePicker = view.findViewById(R.id.numberPicker_minutes);
        minutePicker.setValue(prefs.getInt("minutes", 0));

        startButton = view.findViewById(R.id.button_sleepStart);
        startButton.setOnClickListener(startClickListener);

        stopButton = view.findViewById(R.id.button_sleepStop);
        stopButton.setOnClickListener(stopClickListener);

        Button cancelButton = view.findViewById(R.id.button_dialogSleepCancel);
        cancelButton.setOnClickListener(v -> {
            dismiss();
        });

        // Chooses the starting layout from the controller, so reopening the dialog while a timer
        // runs shows the countdown.
        updateViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops ticks that would otherwise update countdownText after the view is gone.
        if(countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    public final void updateViews(){
        // null means no timer is running; any value starts a local countdown from that many
        // milliseconds.
        Long timeLeft = controller.getRemainingMillis();
        if(timeLeft == null){
            runningLayout.setVisibility(View.GONE);
            idleLayout.setVisibility(View.VISIBLE);

            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            if(countDownTimer != null) countDownTimer.cancel();
        } else {
            idleLayout.setVisibility(View.GONE);
            runningLayout.setVisibility(View.VISIBLE);

            startButton.setEnabled(false);
            stopButton.setEnabled(true);

            if(countDownTimer != null) countDownTimer.cancel();
            // Counts down locally from timeLeft in 1000 ms ticks and does not ask the controller
            // again until the next updateViews.
            countDownTimer = new CountDownTimer(timeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 3,725,000 ms is 62 whole minutes, giving hours 1 and minutes 62 %
                    // 60 = 2 shown as "02"; 3,725,000 % 60,000 = 5,000 gives seconds "05", so the
                    // text is 1:02:05. Hours are not padded and can exceed 9.
                    String hours = String.format("%d", millisUntilFinished / 60000 / 60);
                    String minutes = String.format("%02d", millisUntilFinished / 60000 % 60);
                    int seconds_int = (int) (millisUntilFinished % 60000 / 1000);
                    String seconds = String.format("%02d", seconds_int);
                    countdownText.setText(hours + ":" + minutes + ":" + seconds);
                }
                @Override
                public void onFinish(){
                    countdownText.setText("0:00:00");
                }
            }.start();
        }
    }
}
