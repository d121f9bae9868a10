/*
 * Lists laser-tag "tagers" found over Bluetooth, lets the user check them, apply a stored
 * parameter preset, and write configuration to the checked ones. A pull-to-refresh first waits for
 * GpsUtils to report GPS state through gpsStatus. If GPS is on, updateDeviceList clears the shared
 * list held by MainActivity and starts discovery under an UpdateDialog. When discovery finishes,
 * BackgroundWork reads each tager's configuration and drops those that failed or are too old. The
 * config button opens a ProgressDialog, which calls back into execute to write parameters to every
 * checked tager.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.Components.PullToRefreshListView;
import ru.quatanex.commonlib.Components.Switch;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.CustomAsyncTask;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.UpdateDialog;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.ProgressDialog;
import ru.quatanex.lasertag.popup.ConfigurationPopup;
import ru.quatanex.lasertag.util.GpsUtils;

public class ConfigurationFragment extends Fragment implements View.OnClickListener, ProgressDialog.DoBackgroundWork, UpdateDialog.DismissListener, GpsUtils.onGpsListener {

    /**
     * The list belongs to the activity, so clearing or editing it here also changes what the
     * adapter and BackgroundWork see.
     */
    public List<Tager> getTagers() {
        return ((MainActivity) getActivity()).getTagers();
    }

    private View actionConfig;
    /**
     * Shared parameter set that the preset popup edits and that is then copied into every tager's
     * own parameters.
     */
    private TagerParameters commonTagerParametrs;
    private TagersAdapter mAdapter;
    private View choosePresetButton;
    private boolean mIsAllChecked = false;
    private PullToRefreshListView mDeviceListView;
    private UpdateDialog mUpdateDialog = null;
    private ImageView mCheckAllImage;

    protected MainActivity getActivityDB() {
        return (MainActivity) getActivity();
    }

    private ConfigurationPopup configurationPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Builds the common parameters on the TagerParameters DAO and, if any preset is
            // stored, starts them as a copy of the first one. On an SQLException the error is only
            // logged and the fragment continues.
            commonTagerParametrs = new TagerParameters(getActivityDB().getHelper().getDao(TagerParameters.class));
            TagerParameters firstPreset = getActivityDB().getHelper().getTagerParametersDaoRe().queryBuilder().queryForFirst();
            if (firstPreset != null) {
                commonTagerParametrs.copyFromPreset(firstPreset);
            }
        } catch (SQLException e) {
            Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при получении эталонного набора параметров", e);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_configuration, container, false);
        View panelForPopup = rootView.findViewById(R.id.page_configuration_panel_for_list);
        // The popup height is the screen height minus this offset, so on a 1920-pixel-tall display
        // with a 200-pixel offset the popup gets 1720 pixels.
        int popupTopOffset = (int) (panelForPopup.getResources().getDimension(R.dimen.fragment_configuration_popup_top_offset));
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screen_height = size.y;
        configurationPopup = new ConfigurationPopup(getActivityDB(), panelForPopup, screen_height - popupTopOffset);
        mDeviceListView = (PullToRefreshListView) rootView.findViewById(R.id.page_configuration_devices_list);
        // A refresh does not start discovery directly: it registers for a GPS status callback and
        // asks for GPS to be turned on, and gpsStatus decides whether to scan.
        mDeviceListView.setOnRefreshListener(() -> {
            final GpsUtils gpsUtils = GpsUtils.getInstance();
            if(gpsUtils != null) {
                gpsUtils.addListener(ConfigurationFragment.this);
                gpsUtils.turnGPSOn();
            }
        });
        mCheckAllImage = (ImageView) rootView.findViewById(R.id.page_configuration_title_check);

        mAdapter = new TagersAdapter(getActivityDB(), getTagers(), configurationPopup);
        // Keeps the config button, the check-all flag and the check-all icon in step whenever the
        // adapter reports a change to a single item.
        mAdapter.checkChanged = (hasActiveItems, isAllChecked) -> {
            actionConfig.setEnabled(hasActiveItems);
            mIsAllChecked = isAllChecked;
            // Full alpha marks every tager as checked, and 0.2 marks a partial or empty selection.
            mCheckAllImage.setAlpha(mIsAllChecked ? 1f : 0.2f);
        };
        mDeviceListView.setAdapter(mAdapter);
        mIsAllChecked = mAdapter.isAllChecked();
        mCheckAllImage.setAlpha(mIsAllChecked ? 1f : 0.2f);
        choosePresetButton = rootView.findViewById(R.id.page_configuration_title_choosePreset);
        choosePresetButton.setOnClickListener(ConfigurationFragment.this);
        actionConfig = rootView.findViewById(R.id.page_configuration_action_config);
        actionConfig.setOnClickListener(this);
        if (!getTagers().isEmpty()) {
            mDeviceListView.setRefreshState(0, false);
        } else {
            // With no tagers there is nothing to apply a preset to, so the preset button stays
            // disabled until a scan finds devices.
            choosePresetButton.setEnabled(false);
        }
        actionConfig.setEnabled(mAdapter.hasCheckedItems());

        View checkAll = rootView.findViewById(R.id.page_configuration_title_check_panel);
        checkAll.setOnClickListener(this);

        final View systemInfo = rootView.findViewById(R.id.page_configuration_title_systemInfo);
        final View panelTitle = rootView.findViewById(R.id.page_configuration_title_ttx);
        FontHelper.applyFont(getActivity(), rootView, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), rootView.findViewById(R.id.page_configuration_title_panel), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), systemInfo, "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), panelTitle, "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), rootView.findViewById(R.id.page_configuration_action_config), "fonts/roboto_regular.ttf");

        /**
         * Для переключника
         */
        final View systemInfoLinear = rootView.findViewById(R.id.page_configuration_title_panel_system_info);
        final View panelAutoreload = rootView.findViewById(R.id.page_configuration_title_autoreload);
        final View panelAutostart = rootView.findViewById(R.id.page_configuration_title_autostart);
        final View panelFriendlyFire = rootView.findViewById(R.id.page_configuration_title_friendly_fire);
        final View[] ttxPanels = {panelAutoreload, panelAutostart, panelFriendlyFire};
        final Switch mModeSwitch = (Switch)rootView.findViewById(R.id.page_configuration_title_mode_switch);
        // Toggles between showing system info and the TTX columns. INVISIBLE keeps the hidden
        // panels' layout space, so the header does not shift, and the inactive title is dimmed to
        // 0.2.
        mModeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            mAdapter.setShowSystemInfo(b);
            if(b){
                systemInfoLinear.setVisibility(View.VISIBLE);
                for(View view : ttxPanels){
                    view.setVisibility(View.INVISIBLE);
                }
                systemInfo.setAlpha(1f);
                panelTitle.setAlpha(0.2f);
            }
            else{
                systemInfoLinear.setVisibility(View.INVISIBLE);
                for(View view : ttxPanels){
                    view.setVisibility(View.VISIBLE);
                }
                systemInfo.setAlpha(0.2f);
                panelTitle.setAlpha(1f);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        //отменим поиск устройств (если идет)
        getActivityDB().cancelDiscovery();
    }


    @Override
    public void onClick(View view) {
        // Each case is picked by the clicked view's id. Views without a case are ignored.
        switch (view.getId()) {
            case R.id.page_configuration_action_config:
                // The dialog is given this fragment as its target so it can call execute() and
                // afterExecute() for the write.
                ProgressDialog progressDialog = new ProgressDialog();
                progressDialog.setTargetFragment(ConfigurationFragment.this, 0);
                progressDialog.show(getActivity());
                break;
            case R.id.page_configuration_title_check_panel:
                // Flips the state last reported by the adapter and forces that state onto every
                // tager, so a partial selection becomes all checked.
                mIsAllChecked = !mIsAllChecked;
                mCheckAllImage.setAlpha(mIsAllChecked ? 1f : 0.2f);
                for (Tager tager : getTagers()) {
                    tager.setChecked(mIsAllChecked);
                }
                mAdapter.notifyDataSetChanged();
                actionConfig.setEnabled(mAdapter.hasCheckedItems());
                break;
            case R.id.page_configuration_title_choosePreset:
                // The callback ignores the isSavePreset flag and copies the chosen parameters into
                // every tager, checked or not.
                configurationPopup.show(commonTagerParametrs, ConfigurationPopup.Mode.ModeChooseOnlyFromPreset, new Action<Boolean>() {
                    @Override
                    public void doAction(Boolean isSavePreset) {
                        for (Tager tager : getTagers()) {
                            tager.getParameters().copyFromPreset(commonTagerParametrs);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            default:
        }
    }

    protected void updateDeviceList() {
        // The dialog is created once and reused on later scans. Back-button dismissal is disabled
        // so the user cannot leave while discovery and reading run.
        if (mUpdateDialog == null) {
            mUpdateDialog = new UpdateDialog();
            mUpdateDialog.setTargetFragment(ConfigurationFragment.this, 0);
            //настроим, чтобы DIALOG нельзя было закрыть
            mUpdateDialog.enableDismissByBackButton(false);
        }
        // Turned off again in onDismiss or onDismissBluetoothProblems.
        getActivityDB().enableDoubleTapToExit(true);
        mUpdateDialog.show(getActivity());
        // Empties the shared list before discovery, so the adapter is refreshed and shows only
        // devices found in this scan.
        getTagers().clear();
        mAdapter.notifyDataSetChanged();

        ((MainActivity) getActivity()).startDiscovery(new MainActivity.OnDiscoveryListener() {
            @Override
            public void OnStarted() {
                try {
                    mDeviceListView.StartRefresh();
                    if (mUpdateDialog != null)
                        mUpdateDialog.enableTimer(120000L);
                } catch (Exception e) {
                    Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при старте обновления в списке тагеров", e);
                }
            }

            @Override
            public void OnFinished() {
                try {
                    mDeviceListView.onRefreshComplete();
                    // Reading configurations starts only after discovery ends, so BackgroundWork
                    // sees the complete list of found devices.
                    getBackgroundWork().execute();
                } catch(Exception e){
                    Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при завершении обновления списка тагеров", e);
                }
            }

            @Override
            public void OnFoundNew(BTDevice device) {
                if (device instanceof Tager) {
                    // A newly found tager inherits the current check-all state, so it joins a full
                    // selection.
                    device.setChecked(mIsAllChecked);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void OnDiscoveryAttempt() {
                if(mUpdateDialog != null)
                    mUpdateDialog.delayBluetoothProblemMessage();
            }

        });

    }

    @Override
    public void execute(Action<Double> publishProgressAction) {
        // Only tagers checked at the moment the write starts are collected, so later check changes
        // do not affect this run.
        ArrayList<Tager> selectedTagers = new ArrayList<Tager>();
        for (Tager tager : getTagers()) {
            if (tager.isChecked()) {
                selectedTagers.add(tager);
            }
        }
        // Each tager's reported progress is scaled into its share of the whole. With 4 checked
        // tagers stepSize is 0.25, so 0.5 from one tager publishes 0.125. With none checked the
        // loop never runs.
        double stepSize = 1D / selectedTagers.size();
        for (Tager tager : selectedTagers) {
            try {
                tager.WriteConfiguration(progress -> publishProgressAction.doAction(progress * stepSize));
            } catch (Exception e) {
                Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при записи параметров в тагер", e);
            }
        }
    }


    @Override
    public void afterExecute() {

    }

    private BackgroundWork mBackgroundWork;

    private BackgroundWork getBackgroundWork() {
        // Tries the field first, then a task saved under the tag "backgroundWork", and builds a
        // new one only if both are empty. A task found by tag is returned as is, without its
        // listeners being set here.
        if (mBackgroundWork == null && (mBackgroundWork = (BackgroundWork) BackgroundWork.getSavedTask(ConfigurationFragment.this, "backgroundWork")) == null) {
            // The provider reads the activity's list when the task runs, not when it is built.
            mBackgroundWork = new BackgroundWork(() -> getTagers(), ConfigurationFragment.this, "backgroundWork");
            mBackgroundWork.progressChangedListener = progress -> {
                // Forwards progress only while the update dialog exists and is not hidden.
                if (mUpdateDialog != null && !mUpdateDialog.isHidden())
                    mUpdateDialog.progressChanged(progress);
            };
            mBackgroundWork.postExecuteListener = () -> {
                // Clears the finished task first, so the next scan builds a new one instead of
                // reusing a completed AsyncTask.
                removeCurrentBackgroundWork();
                mUpdateDialog.dismissAllowingStateLoss();
                choosePresetButton.setEnabled(mAdapter.getCount() > 0);
                actionConfig.setEnabled(mAdapter.hasCheckedItems());
                mDeviceListView.onRefreshComplete(mAdapter.getCount() > 0);
                mAdapter.notifyDataSetChanged();
            };
        }
        return mBackgroundWork;
    }

    private void removeCurrentBackgroundWork() {
        // Cancelling makes doInBackground stop before the next tager's read. Removing the tag and
        // clearing the field make getBackgroundWork create a new task next time.
        if (mBackgroundWork != null)
            mBackgroundWork.cancel(true);
        CustomAsyncTask.removeTask(this, "backgroundWork");
        mBackgroundWork = null;
    }

    public static class BackgroundWork extends CustomAsyncTask<Void, Double, Void> {
        public interface TagerListProvider {
            List<Tager> getTagers();
        }

        public interface OnProgressChangedListener {
            void progressChanged(float progress);
        }

        public interface OnPostExecuteListener {
            void postExecute();
        }

        public OnPostExecuteListener postExecuteListener;

        public BackgroundWork(ConfigurationFragment.BackgroundWork.TagerListProvider tagerListProvider, Fragment fragment, String tag) {
            super(fragment, tag);
            this.tagerListProvider = tagerListProvider;
        }

        public TagerListProvider tagerListProvider;
        public OnProgressChangedListener progressChangedListener;
        private List<Tager> tagers;
        /**
         * Collected in the background and removed from the list only in onPostExecute.
         */
        private final List<Tager> badTagers = new ArrayList<>();

        @Override
        protected synchronized void onFragmentDetached() {

        }

        @Override
        protected synchronized void onFragmentAttached() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isError = false;
            // Without a provider the task returns at once and reads nothing.
            if(tagerListProvider == null) return null;
            tagers = tagerListProvider.getTagers();
            publishProgress(0D);
            for (int i = 0; i < tagers.size(); i++) {
                Tager tager = tagers.get(i);
                isError = false;
                try {
                    // Checked before each read, so cancellation takes effect between tagers and
                    // not in the middle of one.
                    if (isCancelled()) return null;
                    tager.ReadConfiguration();
                } catch (Exception e) {
                    isError = true;
                    Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при чтении параметров с тагера", e);
                }
                // Progress is the share of tagers handled so far. With 4 tagers it is 0.5 after
                // the second, whether or not its read succeeded.
                publishProgress((i + 1d) / tagers.size());
                //тагеры версии 6 и ниже не могут быть сконфигурированы
                if(tager.getGeneration() <= 6 || isError){
                    badTagers.add(tager);
                }
            }
            // Reports completion once more, then waits 500 ms before onPostExecute closes the
            // dialog.
            publishProgress(1D);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Bad tagers are removed only after the loop, because removing inside the indexed loop
            // would skip the element after each removal, and here on the UI thread, where the
            // list's adapter reads it. The list is whatever the provider returns; for this
            // fragment that is the activity's list, so removed tagers also disappear from the
            // adapter.
            for(Tager tager : badTagers) {
                tagers.remove(tager);
            }
            if (postExecuteListener != null)
                postExecuteListener.postExecute();
        }

        @Override
        protected synchronized void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // Only the first value of each update is passed on, narrowed to float.
            if (progressChangedListener != null)
                progressChangedListener.progressChanged(values[0].floatValue());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the GpsUtils instance so a later GPS callback does not reach this
        // destroyed fragment.
        GpsUtils gpsUtils = GpsUtils.getInstance();
        if(gpsUtils != null) {
            gpsUtils.removeListener(this);
        }
        // Cancels a scan that is still running and forgets its saved task.
        if (mBackgroundWork != null)
            removeCurrentBackgroundWork();
    }

    @Override
    public void onDismiss() {
        MainActivity activityDB = getActivityDB();
        if (activityDB != null)
            activityDB.enableDoubleTapToExit(false);
    }

    /**
     * Не получилось включить поиск тагеров в списке
     */
    @Override
    public void onDismissBluetoothProblems() {
        MainActivity activityDB = getActivityDB();
        // Skipped when the fragment is detached and getActivity() returns null. Otherwise it ends
        // the refresh and cancels any configuration read in progress.
        if (activityDB != null) {
            activityDB.enableDoubleTapToExit(false);
            mDeviceListView.onRefreshComplete();
            mAdapter.notifyDataSetChanged();
            removeCurrentBackgroundWork();
        }
    }

    @Override
    public void gpsStatus(boolean isGPSEnable) {
        if(isGPSEnable){
            // GPS is on, so the Bluetooth scan and configuration read start.
            updateDeviceList();
        }
        else{
            // The refresh ends without a scan. The false/true argument follows whether any tagers
            // are still listed.
            mDeviceListView.onRefreshComplete(!getTagers().isEmpty());
            Toast.makeText(getActivity(), R.string.bluetooth_problems, Toast.LENGTH_LONG).show();
        }
        // The listener is removed in both branches, so each pull-to-refresh produces at most one
        // scan.
        final GpsUtils gpsUtils = GpsUtils.getInstance();
        if(gpsUtils != null) {
            gpsUtils.removeListener(this);
        }
    }
}
