/*
 * Provides the same update display as an overlay view instead of a dialog: it inflates one layout,
 * keeps references to its title, subtitle, bar and percent views, and paints a partly transparent
 * background. Callers switch between a percent bar (progressChanged) and a seconds countdown
 * (enableTimer). When the countdown ends, a warning is posted five seconds ahead; unless
 * progressChanged, enableTimer or dismiss clears it first, it marks a Bluetooth problem, calls
 * dismiss and shows a toast. dismiss stops the countdown, tells the registered DismissListener
 * which kind of close happened, clears pending state and hides the view.
 */
package ru.quatanex.lasertag;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class UpdateView extends FrameLayout {

    private TextView subtitle;
    private TextView percents;
    private View titleSubtitleBlock;
    private View progressBarBlock;
    private ProgressBar progressBar;

    /**
     * Current countdown; replaced by enableTimer and cancelled and cleared in dismiss.
     */
    private CountDownTimer timer;
    /**
     * Holds the handler that may carry the delayed warning; bluetoothIsOk sets it to null after
     * removing the warning, and delayBluetoothProblemMessage creates a new one.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by the delayed warning so dismiss reports onDismissWithBluetoothProblems;
     * bluetoothIsOk resets it.
     */
    private boolean bluetoothWithProblems = false;
    /**
     * Optional; with none set, dismiss only hides the view.
     */
    private DismissListener dismissListener;
    /**
     * The flag has to be set before dismiss runs, as dismiss chooses the listener callback from
     * it.
     */
    private Runnable delayBluetoothProblemMessageRunnable = () -> {
        bluetoothWithProblems = true;
        dismiss();
        Toast.makeText(getContext(), R.string.bluetooth_problems, Toast.LENGTH_LONG).show();
    };

    public UpdateView(Context context) {
        super(context);
        init(context);
    }

    public UpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UpdateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here, so the child views are looked up once and kept in fields for
     * the update methods.
     */
    private void init(Context context) {
        RelativeLayout view = (RelativeLayout) inflate(context, R.layout.dialog_update_configuration_tager_list, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleSubtitleBlock = view.findViewById(R.id.title_subtitle_block);
        progressBarBlock = view.findViewById(R.id.progress_bar_block);
        progressBar = progressBarBlock.findViewById(R.id.dialog_progress_bar);
        percents = progressBarBlock.findViewById(R.id.percents);
        subtitle = titleSubtitleBlock.findViewById(R.id.subtitle);
        // Alpha 220 out of 255 leaves the content beneath faintly visible.
        final Drawable bg = new ColorDrawable(context.getResources().getColor(R.color.Background));
        bg.setAlpha(220);
        // setBackground exists only from Jelly Bean on; older platforms take
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        } else {
            setBackgroundDrawable(bg);
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Takes a fraction of one and truncates it: 0.999 shows 99 percent. The pending warning is
     * cleared first because progress shows the link is alive, then the countdown block is hidden
     * in favour of the bar.
     */
    public void progressChanged(float progress) {
        bluetoothIsOk();
        if (titleSubtitleBlock != null) titleSubtitleBlock.setVisibility(View.GONE);
        if (progressBarBlock != null) {
            int percentsInt = (int) (progress * 100);
            progressBarBlock.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(percentsInt);
            }
            percents.setText(String.valueOf(percentsInt) + "%");
        }
    }

    /**
     * Cancels any earlier countdown and pending warning, shows the title block and hides the bar
     * before counting down in one-second ticks.
     */
    public void enableTimer(long timeInMs) {
        if (timer != null) timer.cancel();
        bluetoothIsOk();
        if (titleSubtitleBlock != null) titleSubtitleBlock.setVisibility(View.VISIBLE);
        if (progressBarBlock != null) progressBarBlock.setVisibility(View.GONE);
        Context context = getContext();
        timer = new CountDownTimer(timeInMs, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down: 2500 ms shows 2.
                long seconds = millisUntilFinished / 1000;
                subtitle.setText(context.getString(R.string.update_view_timer, seconds));
            }

            // The countdown ending only schedules the warning; another five seconds pass before it
            // can dismiss the view.
            public void onFinish() {
                delayBluetoothProblemMessage();
            }
        }.start();
    }

    public void delayBluetoothProblemMessage() {
        // The field may be null after bluetoothIsOk, so a new main-looper handler is stored for
        // bluetoothIsOk to cancel through later.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(delayBluetoothProblemMessageRunnable, 5000);
    }

    /**
     * Repeat calls are harmless no-ops apart from resetting the flag, since the handler field is
     * already null.
     */
    public void bluetoothIsOk() {
        bluetoothWithProblems = false;

        if (handler != null) {
            handler.removeCallbacks(delayBluetoothProblemMessageRunnable);
            handler = null;
        }
    }

    public void dismiss() {
        // The timer is stopped first so its onFinish cannot schedule a warning once the view is
        // closed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dismissListener != null) {
            if (bluetoothWithProblems) {
                dismissListener.onDismissWithBluetoothProblems();
            } else {
                dismissListener.onDismiss();
            }

        }
        // A warning still pending would dismiss again and report a Bluetooth problem.
        bluetoothIsOk();
        // The view is only hidden, not removed from its parent.
        setVisibility(View.GONE);
    }

    /**
     * Both callbacks default to doing nothing, so a listener overrides only the case it cares
     * about.
     */
    public interface DismissListener {
        default void onDismiss() {
        }

        default void onDismissWithBluetoothProblems() {
        }
    }
}
