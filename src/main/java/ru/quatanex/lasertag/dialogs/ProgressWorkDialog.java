/*
 * Shows a dialog that cannot be closed by a tap outside it, with a progress bar and a percentage
 * label, while a job supplied by the caller runs in an AsyncTask. show stores the job. onResume
 * either starts the task the first time or copies the last recorded progress into newly created
 * views. The task is found with getSavedTask under a fixed key and created only when none is
 * returned, so a recreated dialog keeps using the same task. Each float reported by the job is
 * mapped onto the bar's integer range, and on completion the task removes its saved entry and
 * dismisses the dialog.
 */
package ru.quatanex.lasertag.dialogs;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.CustomAsyncTask;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;

public class ProgressWorkDialog extends CustomDialog {

    /**
     * Key used both to look the task up in getBackgroundWork and to remove it in onPostExecute, so
     * the two must stay identical.
     */
    public static final String BackgroungWorkName = ProgressWorkDialog.class.getCanonicalName() + "_backgroundWork";

    //Progress UI views
    private ProgressBar progressBar;
    private TextView percentageText;
    /**
     * Set only by show and read on the background thread by doInBackground.
     */
    private BackgroundWorkExecutable work;

    private BackgroundWork backgroundWork;

    /**
     * Tries the cached field first, then getSavedTask for this key, and creates a new task only
     * when both are null. The same instance is returned until onPostExecute clears the field.
     */
    protected BackgroundWork getBackgroundWork() {
        if (backgroundWork == null) {
            backgroundWork = (BackgroundWork) BackgroundWork.getSavedTask(this, BackgroungWorkName);
            if (backgroundWork == null) {
                backgroundWork = new BackgroundWork(this, BackgroungWorkName);
            }
        }
        return backgroundWork;
    }

    /**
     * The job is stored before super.show because onResume may start the task, and doInBackground
     * calls work.execute.
     */
    public void show(Activity activity, BackgroundWorkExecutable work) {
        this.work = work;
        super.show(activity);
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState) {
        return R.layout.dialog_progress;
    }


    @Override
    public boolean getCanceledOnTouchOutside() {
        return false;
    }

    @Override
    public void onBodyViewCreated(final View view, final Bundle savedInstanceState) {
        //Getting progress UI views
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
        percentageText = (TextView) view.findViewById(R.id.dialog_progress_percentage);

        // The display starts at zero before any progress is published.
        progressBar.setProgress(0);
        percentageText.setText("0%");

        FontHelper.applyFont(getActivity(), view, "fonts/roboto_light.ttf");
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask can be executed only once, so only a PENDING task is started. A running or
        // finished one has its stored progress and message copied into the current views.
        if (getBackgroundWork().getStatus() == AsyncTask.Status.PENDING) {
            getBackgroundWork().execute();
        } else {
            // The bar maximum matches maxProgressValue, so the stored scaled progress lands at the
            // same position.
            progressBar.setMax(Integer.MAX_VALUE);
            progressBar.setProgress((int) getBackgroundWork().progress);
            percentageText.setText(getBackgroundWork().progressMessage);
        }
    }

    public interface BackgroundWorkExecutable {
        /**
         * Values passed to progressFunction are treated as percentages from 0 to 100, because
         * onProgressUpdate divides them by 100.
         */
        void execute(Action<Float> progressFunction);
    }

    // Runs the given work in background and reports its progress to the dialog
    public class BackgroundWork extends CustomAsyncTask<Void, Float, Void> {

        protected TextView percentageText;
        protected ProgressBar progressBar;

        /**
         * Scaling a fraction onto the full int range gives the bar far finer steps than 100.
         */
        public static final int maxProgressValue = Integer.MAX_VALUE;

        public String progressMessage;
        /**
         * Kept on the task so onResume can restore the bar after the views are recreated.
         */
        public double progress = 0;

        public BackgroundWork(Fragment fr, String saveName) {
            super(fr, saveName);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread. Each value goes through publishProgress, which
            // delivers it to onProgressUpdate on the UI thread.
            work.execute(new Action<Float>() {
                @Override
                public void doAction(Float aFloat) {
                    publishProgress(aFloat);
                }
            });
            return null;
        }

        @Override
        protected synchronized void onFragmentAttached() {
            // The views are looked up again from the attached fragment's dialog, because a
            // recreated dialog has new view instances.
            ProgressWorkDialog p = (ProgressWorkDialog) getFragmentOrWait();

            //Progress UI views
            progressBar = (ProgressBar) p.getDialog().findViewById(R.id.dialog_progress_bar);
            percentageText = (TextView) p.getDialog().findViewById(R.id.dialog_progress_percentage);
        }

        @Override
        protected synchronized void onFragmentDetached() {
            //Progress UI views
            progressBar = null;
            percentageText = null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Delete this task from the saved tasks
            CustomAsyncTask.removeTask(getFragmentOrWait(), BackgroungWorkName);

            ProgressWorkDialog p = (ProgressWorkDialog) getFragmentOrWait();
            // Clears the enclosing dialog's cached task field before the dialog is dismissed.
            backgroundWork = null;
            p.getDialog().dismiss(); //here dismissing this ProgressDialog
        }

        @Override
        protected synchronized void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // For 42.6 the label becomes 43, and progress becomes round(0.426f ×
            // Integer.MAX_VALUE), about 914.8 million. At 100 the float product exceeds the int
            // range, and Math.round clamps it to Integer.MAX_VALUE, so the bar fills exactly.
            int percentage = Math.round(values[0]);
            progress = Math.round(values[0] / 100.0f * maxProgressValue);

            // Produces text such as "43%", where the doubled % is a literal percent sign.
            progressMessage = String.format("%d%%", percentage);

            // Skipped only while detached, since the values above are already stored for onResume.
            if (progressBar == null) return;

            //Setting progress bar data
            progressBar.setMax(BackgroundWork.maxProgressValue);
            progressBar.setProgress((int) progress);
            percentageText.setText(progressMessage);
        }

    }
}
