/*
 * Lets the user search for taggers over Bluetooth, tick some of them and confirm. A pull on the
 * list registers this dialog with GpsUtils and asks it to turn GPS on. Once GPS is on, the
 * activity's tager list is cleared and discovery starts; when discovery finishes, a
 * ConfigurationFragment.BackgroundWork task runs over the found taggers while UpdateView shows its
 * progress. While a search runs, Back goes to the activity and double-tap-to-exit is on, and both
 * are restored when the work ends, fails or is given up. The adapter shows the activity's own
 * tager list, so clearing or checking entries there is what the list displays.
 */
package ru.quatanex.lasertag.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ru.quatanex.commonlib.Components.PullToRefreshListView;
import ru.quatanex.commonlib.system.CustomAsyncTask;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.UpdateView;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.pages.ConfigurationFragment;
import ru.quatanex.lasertag.pages.StatisticsDiscoveryTagerAdapter;
import ru.quatanex.lasertag.util.GpsUtils;

public class DiscoveryDialog extends CustomDialog implements GpsUtils.onGpsListener {
    public interface Interactions{
        void OnConfirmAction();
        void afterOnBodyViewCreated(DiscoveryDialog dialog, View view, Bundle savedInstanceState);
        String getNextActionName();
    }

    PullToRefreshListView tagersListView;

    StatisticsDiscoveryTagerAdapter adapter;

    /**
     * Tracks whether every listed tagger is checked; taggers found during discovery start with
     * this value.
     */
    Boolean mIsAllChecked = false;

    @Override
    public void gpsStatus(boolean isGPSEnable) {
        // Called once per GPS request. With GPS on, the search starts; otherwise the refresh
        // spinner stops, keeping the list if it has entries, and a Bluetooth problem toast is
        // shown. In both cases the listener is then removed, so each pull registers it again.
        if (isGPSEnable)
            updateDeviceList();
        else
        {
            tagersListView.onRefreshComplete(!((MainActivity)getActivity()).getTagers().isEmpty());
            Toast.makeText(getActivity(), R.string.bluetooth_problems, Toast.LENGTH_LONG).show();
        }

        GpsUtils gpsInstance = GpsUtils.getInstance();
        if (gpsInstance != null)
            gpsInstance.removeListener(this);
    }

    /**
     * Must be set before the dialog view is built, because onBodyViewCreated reads the next
     * action's name from it and calls afterOnBodyViewCreated on it.
     */
    Interactions interactions = null;

    public Interactions getInteractions() {
        return interactions;
    }

    public void setInteractions(Interactions interactions) {
        this.interactions = interactions;
    }

    Button nextButton;
    View mCheckAllImage;

    public StatisticsDiscoveryTagerAdapter getAdapter() { return adapter; }

    @Override
    public void onDestroy(){
        // Closing the dialog drops the GPS listener, stops any running discovery and cancels a
        // pending background task.
        super.onDestroy();

        GpsUtils gpsInstance = GpsUtils.getInstance();
        if (gpsInstance != null)
            gpsInstance.removeListener(this);

        ((MainActivity)getActivity()).cancelDiscovery();

        if (mBackgroundWork != null) {
            removeCurrentBackgroundWork();
        }
    }

    @Override
    public int getBodyViewResource(Bundle savedInstanceState){
        return R.layout.dialog_statistics_discovery;
    }

    @Override
    public boolean getCanceledOnTouchOutside(){
        return false;
    }

    @Override
    public void onBodyViewCreated(View view, Bundle savedInstanceState){
        FontHelper.applyFont(getActivity(), view, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), view.findViewById(R.id.dialog_statistics_discovery_action_cancel), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), view.findViewById(R.id.dialog_statistics_discovery_action_next), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), view.findViewById(R.id.dialog_statistics_discovery_header), "fonts/roboto_regular.ttf");

        // Cancel only closes the dialog; onDestroy then stops discovery and any background work.
        view.findViewById(R.id.dialog_statistics_discovery_action_cancel).setOnClickListener(v -> dismiss());

        nextButton = view.findViewById(R.id.dialog_statistics_discovery_action_next);
        nextButton.setText(getInteractions().getNextActionName());
        view.findViewById(R.id.dialog_statistics_discovery_action_next).setOnClickListener(v -> {
            // The dialog is dismissed first and OnConfirmAction is called afterwards.
            dismiss();
            getInteractions().OnConfirmAction();
        });

        updateView = view.findViewById(R.id.update_view);
        // When UpdateView gives up with a Bluetooth problem, the list is refreshed and its spinner
        // stopped. The task is then cancelled and removed, and Back closes the dialog again.
        updateView.setDismissListener(new UpdateView.DismissListener() {
            @Override
            public void onDismissWithBluetoothProblems() {
                adapter.notifyDataSetChanged();

                Dialog dialog = getDialog();
                if (dialog != null)
                {
                    PullToRefreshListView listView = dialog.findViewById(R.id.dialog_statistics_discovery_devices_list);
                    listView.onRefreshComplete();
                }

                removeCurrentBackgroundWork();

                Activity activity = getActivity();
                if (activity != null) {
                    ((MainActivity) activity).enableDoubleTapToExit(false);
                    enableDismissByBackButton(true);
                }
            }
        });

        mCheckAllImage = view.findViewById(R.id.dialog_statistics_discovery_header_check);
        adapter = new StatisticsDiscoveryTagerAdapter(getActivity(), ((MainActivity)getActivity()).getTagers());
        // The adapter reports check changes here. Next is enabled only while at least one tagger
        // is checked, and the header image is fully opaque only when all of them are.
        adapter.checkChanged = (hasCheckedItems, isAllChecked) -> {
            nextButton.setEnabled(adapter.hasCheckedItems());
            mIsAllChecked = isAllChecked;
            mCheckAllImage.setAlpha(mIsAllChecked ? 1.0f : 0.2f);
        };
        // The starting state is read from the adapter, so checks already set on the activity's
        // taggers show at once.
        mIsAllChecked = adapter.isAllChecked();
        mCheckAllImage.setAlpha(mIsAllChecked ? 1.0f : 0.2f);

        nextButton.setEnabled(adapter.hasCheckedItems());
        tagersListView = view.findViewById(R.id.dialog_statistics_discovery_devices_list);
        tagersListView.setAdapter(adapter);

        if (!((MainActivity)getActivity()).getTagers().isEmpty())
        {
            tagersListView.setRefreshState(PullToRefreshListView.WAIT_FOR_ENABLED, false);
        }

        // A pull does not search directly; it waits for GpsUtils to answer through gpsStatus, and
        // nothing happens when GpsUtils has no instance.
        tagersListView.setOnRefreshListener(() -> {
            GpsUtils gpsInstance = GpsUtils.getInstance();
            if (gpsInstance != null)
            {
                gpsInstance.addListener(DiscoveryDialog.this);
                gpsInstance.turnGPSOn();
            }
        });

        // Sets the new select-all state on every tagger in the activity's list, then refreshes the
        // list and the Next button.
        view.findViewById(R.id.dialog_statistics_discovery_header_check_panel).setOnClickListener(v -> {
            mIsAllChecked = !mIsAllChecked;
            mCheckAllImage.setAlpha(mIsAllChecked ? 1.0f : 0.2f);

            for (Tager tager: ((MainActivity)getActivity()).getTagers()){
                tager.setChecked(mIsAllChecked);
            }
            adapter.notifyDataSetChanged();
            nextButton.setEnabled(adapter.hasCheckedItems());
        });

        // Runs last, so the caller gets a fully bound view and adapter.
        getInteractions().afterOnBodyViewCreated(this, view, savedInstanceState);
    }

    protected void updateDeviceList() {
        ((MainActivity)getActivity()).getTagers().clear();
        adapter.notifyDataSetChanged();

        ((MainActivity)getActivity()).startDiscovery(new MainActivity.OnDiscoveryListener() {
            @Override
            public void OnStarted() {
                try {
                    // Starting the spinner and the update view can throw; on failure Back and
                    // double-tap-to-exit are restored so the user still has a way out.
                    tagersListView.StartRefresh();
                    if (updateView != null) {
                        updateView.setVisibility(View.VISIBLE);
                        // The update view's timer is set to 2 × 60000 = 120000 ms, which is two
                        // minutes.
                        updateView.enableTimer(2 * 60000);

                        Activity activity = getActivity();
                        if (activity != null) {
                            ((MainActivity) activity).enableDoubleTapToExit(true);
                            enableDismissByBackButton(false);
                        }
                    }
                }catch (Exception e)
                {
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((MainActivity) activity).enableDoubleTapToExit(false);
                        enableDismissByBackButton(true);
                    }
                }
            }

            @Override
            public void OnFinished() {
                try {
                    // Discovery only collects devices, and the background task then works through
                    // the found taggers. If the task cannot start, the update view is closed and
                    // hidden and Back is restored.
                    getBackgroundWork().execute();
                }catch (Exception e)
                {
                    if (updateView != null) {
                        updateView.dismiss();
                        updateView.setVisibility(View.GONE);
                    }
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((MainActivity) activity).enableDoubleTapToExit(false);
                        enableDismissByBackButton(true);
                    }
                }
            }

            @Override
            public void OnFoundNew(BTDevice device) {
                // Only Tager devices are handled. The adapter reads the activity's list, so this
                // only resets the tagger's player name, applies the select-all state and refreshes
                // the view.
                if (!(device instanceof Tager))
                    return;

                Tager tager = (Tager)device;

                tager.mNamePlayer = null;
                tager.setChecked(mIsAllChecked);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void OnDiscoveryAttempt()
            {
                if (updateView != null)
                {
                    // Each discovery attempt pushes back the update view's Bluetooth problem
                    // message.
                    updateView.delayBluetoothProblemMessage();
                }
            }
        });
    }

    UpdateView updateView;

    /**
     * Created when first needed and kept under the key backgroundWork, so a rebuilt dialog can
     * pick up a running task; it is null when no task is pending.
     */
    private ConfigurationFragment.BackgroundWork mBackgroundWork;

    private ConfigurationFragment.BackgroundWork getBackgroundWork(){
        if (mBackgroundWork == null) {
            // A task already saved under this key for this dialog is reused before a new one is
            // made.
            mBackgroundWork = (ConfigurationFragment.BackgroundWork) ConfigurationFragment.BackgroundWork.getSavedTask(DiscoveryDialog.this, "backgroundWork");

            if (mBackgroundWork == null) {
                // The task's data source reads the activity's tager list each time it is asked,
                // and returns null once the dialog has lost its activity.
                mBackgroundWork = new ConfigurationFragment.BackgroundWork(() -> {
                    Activity activity = getActivity();
                    if (activity == null) return null;
                    return ((MainActivity) activity).getTagers();
                }, DiscoveryDialog.this, "backgroundWork");

                mBackgroundWork.progressChangedListener = progress -> {
                    // Progress is passed on only while the update view is visible.
                    if (updateView != null && updateView.getVisibility() == View.VISIBLE)
                        updateView.progressChanged(progress);
                };

                mBackgroundWork.postExecuteListener = () -> {
                    // On completion the list and its spinner are refreshed and the task is
                    // removed, so the next search gets a fresh task. Back, double-tap-to-exit and
                    // the Next button are then reset.
                    adapter.notifyDataSetChanged();

                    Dialog dialog = getDialog();
                    if (dialog != null)
                    {
                        PullToRefreshListView listView = dialog.findViewById(R.id.dialog_statistics_discovery_devices_list);
                        listView.onRefreshComplete(adapter.getCount() > 0);
                    }

                    removeCurrentBackgroundWork();

                    if (updateView != null)
                        updateView.dismiss();

                    Activity activity = getActivity();
                    if (activity != null) {
                        ((MainActivity) activity).enableDoubleTapToExit(false);
                        enableDismissByBackButton(true);
                    }

                    nextButton.setEnabled(adapter.hasCheckedItems());
                };
            }
        }
        return mBackgroundWork;
    }

    private void removeCurrentBackgroundWork(){
        // The task is cancelled, its saved entry under backgroundWork is removed and the field is
        // cleared, so getBackgroundWork builds a new task next time.
        getBackgroundWork().cancel(false);
        CustomAsyncTask.removeTask(DiscoveryDialog.this, "backgroundWork");
        mBackgroundWork = null;
    }
}
