/*
 * Shows a progress bar and a percentage while work supplied by the target fragment runs in a
 * CustomAsyncTask. The task is saved under a fixed name so that it outlives re-creation of the
 * fragment. onResume starts the task the first time and otherwise redraws the bar from the task's
 * stored progress. When the work finishes, afterExecute is called on the target fragment and the
 * dialog is dismissed. The target fragment must implement DoBackgroundWork.
 */
package ru.quatanex.lasertag.dialogs;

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

public class ProgressDialog extends CustomDialog
{
    /**
     * execute runs on the background thread and reports increments through the given action.
     * afterExecute runs after it, in onPostExecute on the UI thread.
     */
    public interface DoBackgroundWork
    {
        void execute(Action<Double> updateProgress);
        void afterExecute();
    }

    public class BackgroundWork extends CustomAsyncTask<Void, Double, Void>
    {
        protected ProgressBar progressBar;
        protected TextView percentageText;

        /**
         * The running sum of the reported increments, scaled by maxProgressValue. It is kept here
         * so that a re-created dialog can redraw it.
         */
        public double progress = 0;
        public String progressMessage;

        public final static int maxProgressValue = Integer.MAX_VALUE;

        public BackgroundWork(Fragment owner, String uniqueTaskName)
        {
            super(owner, uniqueTaskName);
        }

        /**
         * With the views cleared, onProgressUpdate still adds up progress but draws nothing until
         * the task is attached again.
         */
        @Override
        protected synchronized void onFragmentDetached()
        {
            progressBar = null;
            percentageText = null;
        }

        @Override
        protected synchronized void onFragmentAttached()
        {
            progressBar = (ProgressBar)((ProgressDialog)getFragmentOrWait()).getDialog().findViewById(R.id.dialog_progress_bar);
            percentageText = (TextView)((ProgressDialog)getFragmentOrWait()).getDialog().findViewById(R.id.dialog_progress_percentage);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            ((DoBackgroundWork) ProgressDialog.this.getTargetFragment()).execute(
                new Action<Double>()
                {
                    @Override
                    public void doAction(Double params)
                    {
                        // publishProgress hands each value on to onProgressUpdate on the UI
                        // thread.
                        publishProgress(params);
                    }
                }
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Removing the saved task and clearing the field lets a later getBackgroundWork create
            // a fresh task instead of reusing a finished one.
            CustomAsyncTask.removeTask(getFragmentOrWait(), BackgroungWorkName);

            backgroundWork = null;

            ((DoBackgroundWork) getFragmentOrWait().getTargetFragment()).afterExecute();

            ((ProgressDialog)getFragmentOrWait()).getDialog().dismiss();
        }

        @Override
        protected synchronized void onProgressUpdate(Double... values)
        {
            super.onProgressUpdate(values);

            // Each value is a fraction of the whole that gets added on, so the reports must be
            // increments. Example: 0.25 adds 536870911, and the message becomes "25%".
            progress += (int)(values[0]*maxProgressValue);
            progressMessage = String.format("%.0f", (progress/maxProgressValue)*100)+"%";

            if (progressBar != null)
            {
                progressBar.setMax(maxProgressValue);
                progressBar.setProgress((int) progress);
                percentageText.setText(progressMessage);
            }
        }
    }

    public final static String BackgroungWorkName = ProgressDialog.class.getCanonicalName() + "_backgroundWork";

    private BackgroundWork backgroundWork;
    /**
     * Reuses the field, then the task saved under BackgroungWorkName, and creates a new task only
     * when neither exists, so a rebuilt dialog keeps the running work.
     */
    protected BackgroundWork getBackgroundWork()
    {
        if (backgroundWork == null)
        {
            backgroundWork = (BackgroundWork) CustomAsyncTask.getSavedTask(this, BackgroungWorkName);
            if (backgroundWork == null)
            {
                backgroundWork = new BackgroundWork(this, BackgroungWorkName);
            }
        }
        return backgroundWork;
    }

    private ProgressBar progressBar;
    private TextView percentageText;

    @Override
    public void onBodyViewCreated(View bodyView, Bundle savedInstanceState)
    {
        progressBar = (ProgressBar)bodyView.findViewById(R.id.dialog_progress_bar);
        percentageText = (TextView)bodyView.findViewById(R.id.dialog_progress_percentage);

        progressBar.setProgress(0);
        percentageText.setText("0%");

        FontHelper.applyFont(getActivity(), bodyView, "fonts/roboto_light.ttf");
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState)
    {
        return R.layout.dialog_progress;
    }

    @Override
    public boolean getCanceledOnTouchOutside()
    {
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // PENDING means the task has never been executed, and an AsyncTask can be executed only
        // once. A running or finished task just has its stored progress redrawn.
        if (getBackgroundWork().getStatus() == AsyncTask.Status.PENDING)
        {
            getBackgroundWork().execute();
        }
        else
        {
            progressBar.setMax(BackgroundWork.maxProgressValue);
            progressBar.setProgress((int)getBackgroundWork().progress);
            percentageText.setText(getBackgroundWork().progressMessage);
        }
    }
}
