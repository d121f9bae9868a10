/*
 * Shows the Bluetooth devices that can take new firmware, lets the user tick them and pick a
 * version, and then flashes the ticked ones. A pull on the list asks GpsUtils to turn GPS on.
 * gpsStatus then calls updateDeviceList, which clears the device map and starts discovery. When
 * discovery finishes, a BackgroundWork task reads each device and filters the map, and its
 * post-execute listener closes the dialog and clears inProgress. The config button opens a
 * ProgressDialog whose execute callback downloads any missing firmware and then updates each
 * ticked device. The adapter is built on the map getBTDevices returns, and each change to that map
 * here is followed by notifyDataSetChanged.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

import ru.quatanex.commonlib.Components.PullToRefreshListView;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.CustomAsyncTask;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.commonlib.util.ScreenUtil;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.UpdateDialog;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Firmware;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.dialogs.ProgressDialog;
import ru.quatanex.lasertag.popup.FirmwaresPopup;
import ru.quatanex.lasertag.util.GpsUtils;

/**
 * Serves as ProgressDialog's background worker, as UpdateDialog's dismiss listener and as a
 * GpsUtils listener; the dialogs receive it through setTargetFragment and GpsUtils through
 * addListener.
 */
public class FirmwareFragment  extends Fragment implements ProgressDialog.DoBackgroundWork, UpdateDialog.DismissListener, GpsUtils.onGpsListener {

    private PullToRefreshListView mDeviceListView;
    private UpdateDialog mUpdateDialog = null;
    private BackgroundWork mBackgroundWork;
    private FirmwareTagersAdapter mAdapter;

    /// Панель сверху в которой находится список, по текущей высоте определяем размеры для PopUp
    private View panelForPopup;
    private FirmwaresPopup firmwaresPopup;

    private View actionConfig;
    private TextView allFirmwaresTextView;

    private ImageView mCheckAllImage;
    /**
     * Title check state: set by the adapter's checkChanged callback, flipped by the title panel,
     * and copied onto each newly found device.
     */
    private boolean mIsAllChecked = false;

    public MainActivity getActivityDB()
    {
        return (MainActivity)getActivity();
    }

    public Hashtable<String,BTDevice> getBTDevices()
    {
        return getActivityDB().getBTDevices();
    }

    public List<Tager> getTagers()
    {
        // Null while the fragment is detached, so callers must accept a null list.
        if(getActivityDB() == null)
            return null;
        return getActivityDB().getTagers();
    }

    private View chooseVersionForAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware, container, false);
        // Reset so that onResume on a freshly built view does not skip the quick filtering because
        // of a scan flag left set.
        inProgress = false;

        panelForPopup = view.findViewById(R.id.page_firmware_panel_for_list);
        float topMargin = panelForPopup.getResources().getDimension(R.dimen.fragment_firmware_popup_top_margin);
        // Popup height is the screen height minus the top-margin dimension truncated to int; e.g.
        // a 1920 px screen and a 96.5 px margin give 1824.
        firmwaresPopup = new FirmwaresPopup(getActivityDB(), panelForPopup, ScreenUtil.getScreenHeight(panelForPopup.getContext()) - ((int)topMargin));

        // Устанавливаем слушателя свайпа
        mDeviceListView = (PullToRefreshListView) view.findViewById(R.id.page_firmware_devices_list);
        // A pull does not scan directly: it asks for GPS, and the scan starts in gpsStatus once
        // the answer arrives.
        mDeviceListView.setOnRefreshListener(() -> {

            // start bt device discovery
            GpsUtils gpsUtils = GpsUtils.getInstance();
            if (gpsUtils != null) {
                // gpsStatus removes this listener again after each answer, so every pull registers
                // it anew.
                gpsUtils.addListener(this);
                gpsUtils.turnGPSOn();
            }

         });

        actionConfig = view.findViewById(R.id.page_firmware_action_config);
        actionConfig.setOnClickListener( clicked -> {

            // The dialog reaches this instance through the target fragment and calls execute with
            // a progress action.
            ProgressDialog dlg = new ProgressDialog();
            dlg.setTargetFragment(this, 0);
            dlg.show(getActivityDB());
        });

        /// Панель переключения в левом верхнем углу
        mCheckAllImage = (ImageView) view.findViewById(R.id.page_firmware_title_check);
        mAdapter = new FirmwareTagersAdapter (getActivity(),  getBTDevices(), firmwaresPopup);

        mDeviceListView.setAdapter(mAdapter);

        // Called by the adapter after each row toggle, so the config button and the title icon
        // follow the per-row ticks.
        mAdapter.checkChanged = (hasCheckedItems, isAllChecked) -> {
            actionConfig.setEnabled(hasCheckedItems);
            // Изменяем значение свойства состояния
            mIsAllChecked = isAllChecked;

            // Изменяем состояние Image
            mCheckAllImage.setAlpha(isAllChecked ? 1.0f : 0.2f);
        };

        // Изменяем значение свойства состояния
        mIsAllChecked = mAdapter.isAllChecked();
        // Изменяем состояние Image
        mCheckAllImage.setAlpha(mIsAllChecked ? 1.0f : 0.2f);
        // isAllChecked is false for an empty map, so with no devices the icon starts dimmed and
        // the button disabled.
        actionConfig.setEnabled( mAdapter.hasCheckedItems() );

        /// Устанавливаем обработчик события нажатия на массив галочек (чтобы
        /// при нажатии на него срабатывало переключение всех установдленных в списке галочек
        /// в одинаковых состоянии... без учета текущего
        View panelForChecking = view.findViewById(R.id.page_firmware_title_check_panel);
        // Every device is set to the flipped flag rather than each tick being inverted; e.g. with
        // one of three ticked and the flag false, all three become ticked.
        panelForChecking.setOnClickListener( clicked -> {
            // Изменяем значение свойства состояния
            mIsAllChecked = !mIsAllChecked;

            // Изменяем состояние Image
            mCheckAllImage.setAlpha(mIsAllChecked ? 1.0f : 0.2f);

            for (BTDevice d : getBTDevices().values()) {
                d.setChecked(mIsAllChecked);
            }

            mAdapter.notifyDataSetChanged();
            actionConfig.setEnabled(mAdapter.hasCheckedItems());
        });

        /// Панель в верхней части для установки версий для всех устройств
        chooseVersionForAll = view.findViewById(R.id.page_firmware_chooseVersionForAll);
        chooseVersionForAll.setOnClickListener(    view1 -> {

                // The chosen version goes to every device, ticked or not, whose generation equals
                // the firmware's; a generation-9 firmware also goes to generation-8 devices, and
                // all other devices keep their current choice.
                firmwaresPopup.showAllForSelect(firmware -> {

                    for (BTDevice device : getBTDevices().values()) {
                        if(firmware.getVersionGeneration() == device.getGeneration() ||
                                (firmware.getVersionGeneration() == 9 && device.getGeneration() == 8) )
                            device.setFirmwareForUpdate(firmware);
                    }

                    mAdapter.notifyDataSetChanged();
                });

        });

       // With no devices the choose-for-all panel is disabled; onResume and the post-execute
       // listener enable it again once devices exist.
       if (!getBTDevices().isEmpty())
       {
           mDeviceListView.setRefreshState(0, false);
       }
       else {
           chooseVersionForAll.setEnabled(false);
       }


        allFirmwaresTextView = (TextView) view.findViewById(R.id.page_firmware_action_allFirmwares);
        allFirmwaresTextView.setPaintFlags(allFirmwaresTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        allFirmwaresTextView.setOnClickListener(clicked -> firmwaresPopup.showAll());

        // The light font is applied to the whole view first and then overridden with the regular
        // font for the title panel and the config button, so this order matters.
        FontHelper.applyFont(getActivity(),  view,  "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(),  view.findViewById(R.id.page_firmware_title_panel), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(),  view.findViewById(R.id.page_firmware_action_config), "fonts/roboto_regular.ttf");

        return view;

    }


    @Override
    public void onResume()
    {
        super.onResume();

        // While a scan runs, the background task is working on the map, so the quick filtering is
        // skipped; otherwise PrepareDevicesList(false) drops unusable devices and fills in default
        // firmware without reading any device.
        if(!inProgress) {
            PrepareDevicesList(false);

            if(getBTDevices().isEmpty())
                mDeviceListView.onRefreshComplete(false);

            chooseVersionForAll.setEnabled(!getBTDevices().isEmpty());
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        getActivityDB().cancelDiscovery();

    }


    @Override
    public void onDismiss() {

        /// Выключить
        MainActivity activityDB = getActivityDB();
        // Null after detach, in which case there is nothing to switch off.
        if (activityDB != null) {
            activityDB.enableDoubleTapToExit(false);
        }
    }

    @Override
    public void onDismissBluetoothProblems() {
        /// Выключить
        MainActivity activityDB = getActivityDB();
        if (activityDB != null) {
            activityDB.enableDoubleTapToExit(false);
            mDeviceListView.onRefreshComplete();
            mAdapter.notifyDataSetChanged();
            // Cancels the background read so the list is not changed after the scan was given up;
            // its post-execute never runs, so the scan ends here.
            removeCurrentBackgroundWork();
            inProgress = false;
        }
    }

    /**
     * Set once discovery has started and cleared by the task's post-execute listener or by a
     * Bluetooth-problem dismissal; onResume reads it.
     */
    boolean inProgress = false;
    /// Обновить список пультов
    protected void updateDeviceList()
    {

        // Built once and reused by later scans, keeping its target fragment and back-button
        // setting.
        if (mUpdateDialog == null) {
            mUpdateDialog = new UpdateDialog();

            /// Нельзя закрыть диалог кнопкой "Назад"
            mUpdateDialog.setTargetFragment(this, 0);
            mUpdateDialog.enableDismissByBackButton(false);
        }


        /// Включим обработчик, чтобы можно было быстро закрыть окно даблтапом
        getActivityDB().enableDoubleTapToExit(true);
        mUpdateDialog.show(getActivity());

        /// ... перед началом обновления списка стираем предыдущий
        getBTDevices().clear();
        mAdapter.notifyDataSetChanged();

        // Запускаем Discovery
        ((MainActivity) getActivity()).startDiscovery(false, new MainActivity.OnDiscoveryListener(){

            @Override
            public void OnStarted() {

                try
                {
                    mDeviceListView.StartRefresh();
                    // Set only after StartRefresh succeeds; if it throws, the flag keeps its
                    // earlier value.
                    inProgress = true;

                    if(mUpdateDialog != null)
                        mUpdateDialog.enableTimer(120000);  //// 2 минуты
                }
                catch (Exception ex)
                {
                    Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при старте обновления в списке прошивок", ex);
                }
            }

            @Override
            public void OnFinished() {

                try
                {
                    mDeviceListView.onRefreshComplete();
                    // Выполняем заполнение доп. параметров... в фоновой задаче
                    getBackgroundWork().execute();
                }
                catch (Exception ex)
                {
                    Log.e(ConfigurationFragment.class.getCanonicalName(), "Ошибка при завершении обновления списка прошивок", ex);
                }

            }

            @Override
            public void OnFoundNew(BTDevice newDevice) {

                //// Установим новому устройству галочку (если есть)
                newDevice.setChecked(mIsAllChecked);

                mAdapter.notifyDataSetChanged();
            }


            @Override
            public void OnDiscoveryAttempt() {
                if(mUpdateDialog != null)
                    mUpdateDialog.delayBluetoothProblemMessage();
            }
        });
    }

    @Override
    public void afterExecute() {

    }

    /**
     * Only devices that are ticked, in boot and have a chosen firmware take part. Each distinct
     * firmware whose data is not loaded yet is downloaded first, and the code waits for all
     * downloads. If any download failed it stops with a message; otherwise the devices are updated
     * one by one.
     */
    @Override
    public void execute(Action<Double> progressAction) {

        /// Составим список отмеченных устройств и список скачанных прошивок, которые необходимо проверить (или скачать)
        ArrayList<BTDevice> checkedDevices = new ArrayList<>();
        final ArrayList<Firmware> checkedFirmwares = new ArrayList<>();
        for (BTDevice d : getBTDevices().values())
            if(d.isChecked() && d.isInBoot())
            {
                Firmware f = d.getFirmwareForUpdate();
                if(f == null)
                    continue;

                checkedDevices.add(d);
                // The contains check keeps one download per firmware even when several devices
                // picked it.
                if(!f.isDataLoaded() && !checkedFirmwares.contains(f))
                    checkedFirmwares.add(f);

            }


        // One permit per firmware; e.g. for 2 firmwares the loop takes both (2 to 0), each
        // finished or failed download gives one back, and acquiring 2 below blocks until both
        // callbacks have run.
        final Semaphore syncer = new Semaphore(checkedFirmwares.size());
        final ArrayList<VolleyError> errors = new ArrayList<>();

        Firmware.DownloadListener listener = new Firmware.DownloadListener() {
            @Override
            public void onStart(Firmware f) {

            }

            @Override
            public void onFinished(Firmware f) {
                syncer.release();
            }

            @Override
            public void onError(Firmware f, VolleyError e) {
                errors.add(e);
                syncer.release();
            }
        };

        for (Firmware f : checkedFirmwares)
        {
            f.setDownloadListener(listener);
            syncer.acquireUninterruptibly();
            f.loadData(MainActivity.GetMainRequestQueue(getActivityDB()));
        }


        /// В случае - если есть ошибки при скачивании прошивок, вывести сообщение
        syncer.acquireUninterruptibly(checkedFirmwares.size());

        // A single failed download cancels the whole update, even for devices whose firmware did
        // load.
        if(errors.size() > 0)
        {
            MessageDialog.ShowMessage(getActivity(), getActivity().getString(R.string.popup_firmware_message_no_internet));
            return;
        }

        /// Весь процесс обновления будет условно разбит на проценты
        double allPercentsDouble = 1.0 / checkedDevices.size();

        boolean failed = false;
        // A device that throws is logged and the rest still run; one message after the loop covers
        // all failures.
        for (BTDevice d : checkedDevices) {
            try {
                d.UpdateFirmware(getActivityDB().getHelper(), (p)-> {
                    progressAction.doAction(allPercentsDouble * p);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                failed = true;
            }
        }

        if (failed)
            MessageDialog.ShowMessage(getActivity(), getActivity().getString(R.string.popup_firmware_message_update_failed));


        // Returns the permits taken by the final wait.
        syncer.release(checkedFirmwares.size());
    }

    /////////////////////// Фоновая операция ///////////////////////////
    private static class BackgroundWork extends CustomAsyncTask<Void, Double,Void>
    {
        /**
         * The class is static, so the task holds no hidden fragment reference; all it needs comes
         * through these listener and provider fields, which getBackgroundWork fills in after
         * construction. Each may be null and is checked before use.
         */
        OnProgressChangedListener progressChangedListener;

        interface OnProgressChangedListener {
            void progressChanged(float progress);
        }

        interface OnPostExecuteListener {
            void postExecute();
        }


        OnPostExecuteListener postExecuteListener;

        BTDevicesListProvider btDevicesListProvider;
        TagersListProvider tagersListProvider;

        interface BTDevicesListProvider {
            Hashtable<String,BTDevice> getBTDevices();
        }

        interface TagersListProvider {
            List<Tager> getTagers();
        }


        DBHelperProvider dbHelperProvider;
        interface DBHelperProvider {
            DB getDBHelper();
        }

        /**
         * Only the device provider is set here. The fragment and the tag go to CustomAsyncTask,
         * and the same tag "backgroundWork" is used with getSavedTask and removeTask.
         */
        public BackgroundWork(BTDevicesListProvider btDevicesListProvider, Fragment fragment, String fragmentTag) {
            super(fragment, fragmentTag);
            this.btDevicesListProvider = btDevicesListProvider;
        }


        @Override
        protected synchronized void onFragmentDetached() {

        }

        @Override
        protected synchronized void onFragmentAttached() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads every device; changes to the map are left to onPostExecute.
            PrepareDevicesList(true);
            return null;
        }

        // Removals are collected during the loop and applied afterwards, because removing from
        // the Hashtable while iterating its values makes the iterator throw, and on the UI thread
        // (onPostExecute), where the list's adapter reads the Hashtable.
        private final ArrayList<String> addrToRemove = new ArrayList<>();
        private final ArrayList<Tager> tagersToRemove = new ArrayList<>();
        /**
         * Captured by PrepareDevicesList and reused by removeDevices; it stays null when the
         * provider gave nothing, and onPostExecute then skips removal.
         */
        private Hashtable<String,BTDevice> currentDevices;

        protected void PrepareDevicesList(Boolean readInfo)
        {
            if( btDevicesListProvider == null)
                return;

            currentDevices = btDevicesListProvider.getBTDevices();

            if(currentDevices == null || currentDevices.isEmpty())
                return;

            // Progress goes 0, then k/n after each device, then 1 again; e.g. 4 devices give 0,
            // 0.25, 0.5, 0.75, 1.0, 1.0.
            publishProgress(0.0);

            int progressCounter = 0;

            for (BTDevice d : currentDevices.values())
            {
                if(readInfo) {
                    try {
                        // A failed read is logged and, for a Tager, queued for removal from the
                        // tager list; the device itself is still judged by generation and boot
                        // state below.
                        d.ReadInfo();
                    } catch (Exception ex) {
                        if (d instanceof Tager)
                            tagersToRemove.add((Tager) d);

                        Log.e(FirmwareFragment.class.getCanonicalName(), "Ошибка при чтении параметров с тагера", ex);
                    }
                }

                publishProgress(((double)++progressCounter) / currentDevices.size());

                // Devices of generation 6 or lower, or not in boot, are queued for removal from
                // the map.
                if( d.getGeneration() <= 6 || !d.isInBoot()) {
                    addrToRemove.add(d.getAddress());
                    continue;
                }

                /// Добавим для прошивки стандартную
                if(d.getFirmwareForUpdate() == null )
                {
                    // Default firmware is filled in only when none is chosen, so a version picked
                    // earlier survives a rescan; without a DB helper it stays null, and execute
                    // then skips the device.
                    if(dbHelperProvider != null)
                    {
                        DB dbHelper = dbHelperProvider.getDBHelper();
                        if(dbHelper != null)
                            d.setDefaultFirmwareForUpdate(dbHelper);
                    }
                }

            }

            publishProgress(1.0);

            /// Небольшая пауза после завершения
            try {
                // Keeps the task alive for half a second after the final progress of 1.0, before
                // post-execute runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void removeDevices()
        {
            for (String s : addrToRemove)
                currentDevices.remove(s);

            // Unread tagers leave the tager list first; then each tager whose address matches a
            // device still in the map is removed as well. The tager list thus keeps none of the
            // devices shown on this page.
            if(tagersListProvider != null)
            {
                List<Tager> tagersList = tagersListProvider.getTagers();
                if (tagersList == null) return;

                /// Удалим из отдельного списка тагеров те устройства, которые не удалось прочитать
                tagersList.removeAll(tagersToRemove);

                for(String addr : currentDevices.keySet())
                {
                    // tagersToRemove is reused here as scratch space for each address; its unread
                    // entries were already applied above.
                    tagersToRemove.clear();
                    /// Ищем заведенного тагера с таким же адресом и удаляем
                    for(int i = 0 ; i < tagersList.size(); i++)
                    {
                        Tager t = tagersList.get(i);
                        if(t.getAddress().equals(addr))
                            tagersToRemove.add(t);
                    }

                    tagersList.removeAll(tagersToRemove);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(currentDevices != null)
                removeDevices();

            if(postExecuteListener != null)
                postExecuteListener.postExecute();
        }

        @Override
        protected synchronized void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            // Only the first published value is forwarded, narrowed to float.
            if(progressChangedListener != null)
                progressChangedListener.progressChanged(values[0].floatValue());
        }
    }

    /////////////////////// Фоновая операция ///////////////////////////

    private BackgroundWork getBackgroundWork()
    {
        // A task saved under the same tag is reused, otherwise a new one is built; the listeners
        // are then assigned so that they point at this fragment.
        if (mBackgroundWork == null)
        {
            mBackgroundWork = (BackgroundWork)CustomAsyncTask.getSavedTask(this, "backgroundWork");

            if(mBackgroundWork == null)
                mBackgroundWork = new BackgroundWork(
                        ()->{
                            // Returns null when detached, which makes PrepareDevicesList return
                            // early.
                            MainActivity activityDB = getActivityDB();
                            if(activityDB == null)
                                return null;
                            return activityDB.getBTDevices();
                        },
                        this, "backgroundWork");



            mBackgroundWork.progressChangedListener = (progress) ->
            {
                // Each progress step redraws the list, so read results appear while the scan runs.
                mAdapter.notifyDataSetChanged();
                /// ... инфо в popup
                if(mUpdateDialog != null && !mUpdateDialog.isHidden() )
                    mUpdateDialog.progressChanged(progress);
            };


            mBackgroundWork.dbHelperProvider = () ->
            {
                MainActivity activityDB = getActivityDB();
                if(activityDB == null)
                    return null;
                return activityDB.getHelper();
            };
            mBackgroundWork.postExecuteListener = () ->
            {
                // Clearing the reference first means the next discovery builds a new task instead
                // of getting this finished one.
                removeCurrentBackgroundWork();
                if(mUpdateDialog != null)
                    mUpdateDialog.dismissAllowingStateLoss();

                inProgress = false;
                chooseVersionForAll.setEnabled(mAdapter.getCount() > 0);
                actionConfig.setEnabled(mAdapter.hasCheckedItems());
                mDeviceListView.onRefreshComplete(!getBTDevices().isEmpty());
                mAdapter.notifyDataSetChanged();
            };



            mBackgroundWork.tagersListProvider = () ->
            {
                MainActivity activityDB = getActivityDB();
                if(activityDB == null)
                    return null;
                return activityDB.getTagers();
            };
        }

        return mBackgroundWork;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering keeps a late GPS answer from starting a scan for a destroyed fragment; any
        // running task is then cancelled.
        GpsUtils gpsUtils = GpsUtils.getInstance();
        if (gpsUtils != null) {
            gpsUtils.removeListener(this);
        }

        if(mBackgroundWork != null)
            removeCurrentBackgroundWork();

    }


    private void removeCurrentBackgroundWork()
    {
        if(mBackgroundWork != null) {
            // Cancels the task and removes it under the same "backgroundWork" tag used in
            // getBackgroundWork.
            mBackgroundWork.cancel(true);
            CustomAsyncTask.removeTask(this, "backgroundWork");
        }
        mBackgroundWork = null;
    }

    @Override
    public void gpsStatus(boolean isGPSEnable) {

        // With GPS on the scan starts; otherwise the pull indicator stops and a Bluetooth-problem
        // toast is shown.
        if (isGPSEnable)
            updateDeviceList();
        else {
            /// Перестанем обновлять список
            mDeviceListView.onRefreshComplete(!getBTDevices().isEmpty());

            Toast.makeText(getActivity(), R.string.bluetooth_problems, Toast.LENGTH_LONG).show();
        }

        GpsUtils gpsUtils = GpsUtils.getInstance();
        if (gpsUtils != null) {
            gpsUtils.removeListener(this);
        }
    }


    /////// альтернатива BackgroundWork
    protected void PrepareDevicesList(Boolean readInfo)
    {
        // UI-thread counterpart used by onResume. It applies the same generation and boot filter
        // and default firmware, but failed reads are only logged, the tager list is left alone and
        // no progress is reported; removals wait until after the loop as in BackgroundWork.
        ArrayList<String> addrToRemove = new ArrayList<>();

        for (BTDevice d : getBTDevices().values())
        {
            if(readInfo) {
                try {
                    d.ReadInfo();
                } catch (Exception ex) {
                    Log.e(FirmwareFragment.class.getCanonicalName(), "Ошибка при чтении параметров с тагера", ex);
                }
            }

            if( d.getGeneration() <= 6 || !d.isInBoot()) {
                addrToRemove.add(d.getAddress());
                continue;
            }

            /// Добавим для прошивки стандартную
            if(d.getFirmwareForUpdate() == null )
                d.setDefaultFirmwareForUpdate(getActivityDB().getHelper());
        }

        for (String s : addrToRemove)
            getBTDevices().remove(s);
    }
}
