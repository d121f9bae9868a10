/*
 * Shows a firmware or configuration update inside a dialog, either as a percentage bar
 * (progressChanged) or as a seconds countdown in the subtitle (enableTimer). When a countdown runs
 * out, a warning is posted to the main looper for five seconds later; if it fires, it flags a
 * Bluetooth problem, closes the dialog and shows a toast. Any later progressChanged or enableTimer
 * call counts as proof the link works and removes that pending warning through bluetoothIsOk. On
 * dismissal the target fragment, if it implements DismissListener, learns whether the close came
 * from the warning or from a normal dismissal.
 */
package ru.quatanex.lasertag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.quatanex.lasertag.dialogs.CustomDialog;

public class UpdateDialog extends CustomDialog {

    /**
     * Countdown driving the subtitle text; replaced by each enableTimer call and cancelled and
     * cleared in onDismiss.
     */
    private CountDownTimer timer;
    /**
     * Non-null only until the first bluetoothIsOk call, which removes the warning and sets it to
     * null; delayBluetoothProblemMessage stores a fresh handler for that reason.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read in onDismiss to pick the listener callback; set only by the delayed warning and reset
     * by bluetoothIsOk.
     */
    private boolean bluetoothWithProblems = false;
    /**
     * The flag is set before dismissing because onDismiss reads it to choose
     * onDismissBluetoothProblems over onDismiss.
     */
    private Runnable delayBluetoothProblemMessageRunnable = () -> {
        bluetoothWithProblems = true;
        dismissAllowingStateLoss();
        Toast.makeText(getActivity(), R.string.bluetooth_problems, Toast.LENGTH_LONG).show();
    };

    @Override
    public int getBodyViewResource(Bundle savedInstanceState) {
        return R.layout.dialog_update_configuration_tager_list;
    }

    @Override
    public void onBodyViewCreated(View bodyView, Bundle savedInstanceState) {

    }

    /**
     * Progress is a fraction of one: 0.457 becomes 45 percent because the int cast truncates. The
     * pending warning is cleared first, then the countdown block is hidden and the bar shown;
     * nothing changes on screen while no dialog exists.
     */
    public void progressChanged(float progress) {
        bluetoothIsOk();
        Dialog dialog = getDialog();
        if (dialog == null) return;
        View titleSubtitleBlock = dialog.findViewById(R.id.title_subtitle_block);
        View progressBarBlock = dialog.findViewById(R.id.progress_bar_block);
        if (titleSubtitleBlock != null) titleSubtitleBlock.setVisibility(View.GONE);
        if (progressBarBlock != null) {
            int percents = (int) (progress * 100);
            progressBarBlock.setVisibility(View.VISIBLE);
            ProgressBar progressBar = progressBarBlock.findViewById(R.id.dialog_progress_bar);
            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(percents);
            }
            ((TextView) progressBarBlock.findViewById(R.id.percents)).setText(String.valueOf(percents) + "%");
        }
    }

    public void enableTimer(long timeInMs) {
        // Cancelling the old countdown first keeps two timers from writing the subtitle and from
        // both scheduling a warning.
        if (timer != null) timer.cancel();
        bluetoothIsOk();
        Dialog dialog = getDialog();
        // With no dialog the countdown is never started, so no warning can follow.
        if (dialog == null) return;
        View titleSubtitleBlock = dialog.findViewById(R.id.title_subtitle_block);
        View progressBarBlock = dialog.findViewById(R.id.progress_bar_block);
        if (titleSubtitleBlock != null) titleSubtitleBlock.setVisibility(View.VISIBLE);
        if (progressBarBlock != null) progressBarBlock.setVisibility(View.GONE);
        Context context = getActivity();
        timer = new CountDownTimer(timeInMs, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division floors the value: 4999 ms left shows 4 seconds.
                long seconds = millisUntilFinished / 1000;
                // Once the dialog is gone, the timer stops itself rather than updating a view that
                // is no longer shown.
                if (getDialog() != null)
                    ((TextView) titleSubtitleBlock.findViewById(R.id.subtitle)).setText(context.getString(R.string.update_view_timer, seconds));
                else if (timer != null) {
                    timer.cancel();
                }
            }

            // Time ran out with no progress; the extra five-second delay still lets a late
            // progressChanged or enableTimer cancel the warning.
            public void onFinish() {
                delayBluetoothProblemMessage();
            }
        }.start();
    }

    private void showAlert(int message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(message);

        alert.setPositiveButton(android.R.string.ok, null);
        alert.create().show();
    }

    public void delayBluetoothProblemMessage() {
        // A new handler is needed because bluetoothIsOk leaves the field null; the warning is
        // removed through whatever handler this field holds.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(delayBluetoothProblemMessageRunnable, 5000);
    }

    /**
     * Calling it again does nothing more than reset the flag, since the handler is already null.
     */
    public void bluetoothIsOk() {
        bluetoothWithProblems = false;

        if (handler != null) {
            handler.removeCallbacks(delayBluetoothProblemMessageRunnable);
            handler = null;
        }
    }

    @Override
    public boolean getCanceledOnTouchOutside() {
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is told before bluetoothIsOk resets the flag; moving that call earlier
        // would make every close look normal.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof DismissListener) {
            if (bluetoothWithProblems) {
                ((DismissListener) targetFragment).onDismissBluetoothProblems();
            } else {
                ((DismissListener) targetFragment).onDismiss();
            }

        }
        // Stopping the countdown here keeps its onFinish from scheduling a warning after the
        // dialog has closed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A warning still pending would fire on the closed dialog.
        bluetoothIsOk();
    }

    /**
     * Implemented by the dialog's target fragment; only onDismiss must be written, since the
     * Bluetooth-problem callback defaults to doing nothing.
     */
    public interface DismissListener {
        void onDismiss();

        default void onDismissBluetoothProblems() {
        }
    }
}
