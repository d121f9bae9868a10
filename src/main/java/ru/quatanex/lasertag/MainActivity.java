/*
 * Hosts the app's one screen: a side menu that swaps one of six page fragments into a holder view,
 * plus Bluetooth discovery that turns found devices into device objects chosen by their advertised
 * name. Discovery runs as a chain: startDiscovery asks for permissions, doStartDiscovery gets the
 * adapter and asks the user to enable it if needed, onStartDiscovery starts the search, and the
 * broadcast receiver passes results to the one current OnDiscoveryListener. Found devices are kept
 * in a table keyed by hardware address and, when asked for, in a list of Tager objects that other
 * code reads through the getters. A background thread checks for firmware updates at start and
 * then every thirty minutes, and shows a badge on the firmware menu entry when the check reports
 * true. Activity results go in turn to location settings, VK login, Facebook callbacks and the
 * Bluetooth enable request.
 */
package ru.quatanex.lasertag;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.support.ConnectionSource;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.data.DB;
import ru.quatanex.lasertag.data.Firmware;
import ru.quatanex.lasertag.data.Headset_9Gen;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.Tager_7Gen;
import ru.quatanex.lasertag.data.Tager_8Gen;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.dialogs.VkShareDialog;
import ru.quatanex.lasertag.pages.CharactersFragment;
import ru.quatanex.lasertag.pages.ConfigurationFragment;
import ru.quatanex.lasertag.pages.FirmwareFragment;
import ru.quatanex.lasertag.pages.PresetsFragment;
import ru.quatanex.lasertag.pages.SoundsFragment;
import ru.quatanex.lasertag.pages.StatisticsGamesFragment;
import ru.quatanex.lasertag.popup.SharePopup;
import ru.quatanex.lasertag.util.GpsUtils;

/**
 * Extends OrmLite's base activity, so getHelper returns the DB helper; the activity also handles
 * clicks on its own menu views.
 */
public class MainActivity extends OrmLiteBaseActivity<DB> implements View.OnClickListener
{
    /**
     * Gets true when every permission asked for is granted, or when none was missing.
     */
    public interface OnRequestPermissionsResultListener
    {
        void onRequestPermissionsResult(boolean isSuccess);
    }

    /**
     * Empty page put in the holder when the logo is chosen; after recreation onCreate checks for
     * it to decide whether the menu titles were showing.
     */
    public static class PlaceholderFragment extends android.app.Fragment
    {
    }

    /**
     * The order matters: openPage uses the ordinal to index menuFragments and, shifted by one,
     * menuItems, so it must match the add order in onCreate.
     */
    public enum Pages {
        Configuration,
        Preset,
        Statistics,
        Characters,
        Sounds,
        Firmware,
    }

    /**
     * Time in milliseconds within which a second back press exits, when double-tap exit is on.
     */
    private static int TIME_TO_EXIT = 2000;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Sent with the enable-Bluetooth intent and matched in onActivityResult to resume the search.
     */
    private final int REQUEST_ENABLE_BT = 1;
    private final int REQUEST_CODE_PERMISSIONS = 10;
    /**
     * Only one pending listener is kept; a new requestPermissions call replaces the old one before
     * its answer arrives.
     */
    private OnRequestPermissionsResultListener permissionsResultListener;
    private View buildVersion;

    public Hashtable<String, BTDevice> getBTDevices() {
        return mBTDevices;
    }

    /**
     * Keyed by Bluetooth hardware address, so a device reported twice in one search is stored
     * once; emptied when a search starts.
     */
    private Hashtable<String, BTDevice> mBTDevices = new Hashtable();
    /**
     * Filled only by searches run with updateTagersForConfiguration set; unlike the table it is
     * not cleared in this class.
     */
    private List<Tager> mTagers = new ArrayList();
    public List<Tager> getTagers() {
        return mTagers;
    }
    private long backPressedTime = 0;
    private boolean isDoubleTapToExitEnabled = false;
    private ConnectionSource connectionSource;

    /**
     * Built from the OrmLite helper on the first call and reused after that.
     */
    @Override
    public ConnectionSource getConnectionSource() {
        if (connectionSource==null)
            connectionSource = new AndroidConnectionSource(getHelper());
        return connectionSource;
    }

    private static RequestQueue mainRequestQueue;
    /**
     * One queue for the whole process; the first caller's context builds it, and later calls get
     * the same queue whatever context they pass.
     */
    public static RequestQueue GetMainRequestQueue(final Context context) {
        if (mainRequestQueue == null)
            mainRequestQueue = Volley.newRequestQueue(context);

        return mainRequestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_main);
        // DAOs are prepared before the firmware check thread, which reads the DB, is started
        // below.
        getHelper().prepareDaos();

        getHelper().getFirmwareDaoRe().isTableExists();

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        FontHelper.applyFont(this, findViewById(R.id.menu_firmware_bubble), "fonts/roboto_bold.ttf");

        // The logo comes first, then the page items in Pages order; openPage relies on this shift
        // of one.
        menuItems.add(findViewById(R.id.menu_logo));
        menuItems.add(findViewById(R.id.menu_configuration));
        menuItems.add(findViewById(R.id.menu_preset));
        menuItems.add(findViewById(R.id.menu_statistics));
        menuItems.add(findViewById(R.id.menu_characters));
        menuItems.add(findViewById(R.id.menu_sounds));
        menuItems.add(findViewById(R.id.menu_firmware));

        // One instance per page in Pages order; the same instance is shown every time that page
        // opens.
        menuFragments.add(new ConfigurationFragment());
        menuFragments.add(new PresetsFragment());
        menuFragments.add(new StatisticsGamesFragment());
        menuFragments.add(new CharactersFragment());
        menuFragments.add(new SoundsFragment());
        menuFragments.add(new FirmwareFragment());

        menuTitles = findViewById(R.id.menu_titles);

        buildVersion = findViewById(R.id.fragment_logo_build_version);
        final TextView buildVersionTextView = (TextView)buildVersion;

        buildVersionTextView.setText(String.format(getString(R.string.fragment_logo_build_version), BuildConfig.VERSION_NAME));

        FontHelper.applyFont(this, menuTitles, "fonts/roboto_light.ttf");

        // Every child of the titles group gets this listener; onClick maps the fragment_logo ids
        // to pages.
        for(int iIndex = 0; iIndex < menuTitles.getChildCount(); iIndex++) {
            menuTitles.getChildAt(iIndex).setOnClickListener(this);
        }

        for (View menuItem : menuItems) {
            menuItem.setOnClickListener(this);
        }

        // These are the four actions actionFoundReceiver handles; it stays registered until
        // onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        registerReceiver(actionFoundReceiver, filter);

        timerThread = new HandlerThread("FirmwareDownloadThread");
        timerThread.start();
        timerHandler = new Handler(timerThread.getLooper());
        // A zero delay runs the first check at once on the background thread; the runnable then
        // schedules itself again.
        timerHandler.postDelayed(timerRunnable, 0);

        // After recreation the fragment manager restores the holder's content; titles show only if
        // that is the placeholder, that is the logo screen. On a fresh start the layout's own
        // visibility stands.
        if (savedInstanceState != null)
            setMenuTitlesVisibility(getFragmentManager().findFragmentById(R.id.pageHolder) instanceof PlaceholderFragment);

        GpsUtils.init(this);
    }

    ArrayList<View> menuItems = new ArrayList<>();
    ArrayList<Fragment> menuFragments = new ArrayList<>();
    private ViewGroup menuTitles;
    /**
     * Null means no page is open; openPage compares against it to skip reopening the current page.
     */
    private Pages mSelectedPage = null;
    Handler timerHandler;
    HandlerThread timerThread;

    /**
     * Runs on timerThread, not the UI thread, so the badge is shown through runOnUiThread once the
     * update reports true.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                Firmware.UpdateFirmwaresInfo(MainActivity.this, getHelper(), GetMainRequestQueue(MainActivity.this), new Action<Boolean>() {
                    @Override
                    public void doAction(final Boolean value) {
                        if (value)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFirmwareBubble();
                                }
                            });
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally {
                // Posted in finally, so even after an exception the check repeats every 1800000
                // ms, thirty minutes, until the thread quits.
                timerHandler.postDelayed(this, 1800000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // A new manager is made on each resume; it is static so other code can register with it,
        // and onActivityResult passes results to it.
        _callbackManager = CallbackManager.Factory.create();
    }

    public static CallbackManager _callbackManager;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(actionFoundReceiver);
        // The firmware check's thread was started in onCreate too; quitting drops its next check.
        timerThread.quit();
        super.onDestroy();
    }

    public void enableDoubleTapToExit(boolean isEnabled)
    {
        isDoubleTapToExitEnabled = isEnabled;
    }

    /**
     * With the mode on, the first press shows a toast and stores the time; a second press within
     * 2000 ms clears the back stack and exits. Example: press at 10000, next at 11500, 12000 >
     * 11500 so it exits; a next press at 12500 instead shows the toast again and stores 12500.
     */
    @Override
    public void onBackPressed()
    {
        if (isDoubleTapToExitEnabled) {
            if (backPressedTime + TIME_TO_EXIT > System.currentTimeMillis()) {
                int fragmentsSize = getFragmentManager().getBackStackEntryCount();

                // The count is read once before the loop, so one pop is queued per entry present
                // at that moment.
                for(int i = 0; i < fragmentsSize; i++)
                    getFragmentManager().popBackStack();

                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();
                backPressedTime = System.currentTimeMillis();
            }
        }
        else
            super.onBackPressed();
    }

    //Создаёт блютуз адаптер, возвращает true при успехе
    private boolean createBluetoothAdapter()
    {
        // Reset first so a failed lookup leaves null and the method returns false.
        mBluetoothAdapter = null;

        try {
            // API 18 and later get the adapter from BluetoothManager; older systems use the
            // default adapter.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            else
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e) {
            Log.e("BLEAdapter", "Ошибка во время создания блютус-адаптера", e);
        }

        return mBluetoothAdapter != null;
    }

    /**
     * The listener for the current search; every later step of the chain reports to it, and it is
     * cleared when the finished broadcast arrives.
     */
    private OnDiscoveryListener mOnDiscoveryListener = null;

    public void startDiscovery(OnDiscoveryListener callback)
    {
        // This form also records found Tager devices in the list.
        startDiscovery(true, callback);
    }

    /**
     * Set back to true when a search finishes, so a false value holds for one search only.
     */
    private boolean updateTagersForConfiguration = true;

    public void startDiscovery(boolean updateTagersForConfiguration, OnDiscoveryListener callback)
    {
        this.updateTagersForConfiguration = updateTagersForConfiguration;
        mOnDiscoveryListener = callback;

        // Location permission is asked for too, since on Android 6 and later discovery reports no
        // devices without it.
        requestPermissions(new String[] {android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                                         Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new OnRequestPermissionsResultListener(){

            @Override
            public void onRequestPermissionsResult(boolean isSuccess) {
                if (isSuccess)
                    doStartDiscovery();
                else
                    mOnDiscoveryListener.OnFinished();
            }
        });
    }

    private void doStartDiscovery()
    {
        if (!createBluetoothAdapter())
        {
            mOnDiscoveryListener.OnFinished();
            MessageDialog.ShowMessage(this, getString(R.string.message_bluetooth_adapter_not_found));
            return;
        }

        // When Bluetooth is off the chain pauses here; onActivityResult picks it up with
        // REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            return;
        }
        else
        {
            onStartDiscovery();
        }
    }

    private final BroadcastReceiver actionFoundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                try
                {
                    // The device found by the search, carried in the broadcast's extras.
                    final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    BTDevice device = null;
                    // A device with no name returns null here, so toLowerCase below throws and the
                    // catch drops the device.
                    String name = bluetoothDevice.getName();

                    // Names match ignoring case: lw_rifle gives the 7th-gen class, lw_rifle_v8 and
                    // lw_zombie the 8th-gen class, lw_headband_v9 the headset; any other name
                    // leaves device null and is ignored.
                    if (name.toLowerCase().equals("lw_rifle"))
                        device = new Tager_7Gen(_context, bluetoothDevice);
                    else if (name.toLowerCase().equals("lw_rifle_v8"))
                        device = new Tager_8Gen(_context, bluetoothDevice);
                    else if (name.toLowerCase().equals("lw_zombie"))
                        device = new Tager_8Gen(_context, bluetoothDevice);
                    else if (name.toLowerCase().equals("lw_headband_v9"))
                        device = new Headset_9Gen(_context, bluetoothDevice);

                    if (device != null) {
                        // A repeat of an address already found returns early, so the listener
                        // hears of each device once per search.
                        if (mBTDevices.containsKey(bluetoothDevice.getAddress()))
                            return;

                        mBTDevices.put(bluetoothDevice.getAddress(), device);

                        // Only objects that are Tager instances go into the list; every matched
                        // device goes into the table.
                        if (updateTagersForConfiguration && device instanceof Tager)
                            mTagers.add((Tager) device);

                        // A device that reports a firmware to update is only logged as being in
                        // boot mode.
                        if (device.getFirmwareForUpdate() != null)
                            Log.e("BOOT", "In Boot mode");

                        if (mOnDiscoveryListener != null)
                            mOnDiscoveryListener.OnFoundNew(device);
                    }
                } catch (Exception e) {
                    Log.e("Discovery", "Found device dropped", e);
                }
            }
            else
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                // The table then holds only the current search's devices; the Tager list is left
                // as it was.
                mBTDevices.clear();

                if (mOnDiscoveryListener != null)
                    mOnDiscoveryListener.OnStarted();
            }
            else
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Finishing resets the flag and drops the listener, so a later broadcast reaches
                // no listener.
                updateTagersForConfiguration = true;

                if (mOnDiscoveryListener != null)
                    mOnDiscoveryListener.OnFinished();

                mOnDiscoveryListener = null;
            }
        }
    };

    /**
     * Alias of this, used inside the anonymous receiver and callbacks.
     */
    MainActivity _context = this;

    private void onStartDiscovery()
    {
        // Starts as true and is only written to the log below.
        boolean isSuccess = true;

        try {
            // A false result is only logged. OnDiscoveryAttempt is skipped if startDiscovery
            // throws; then no search runs and no finished broadcast follows, so the listener is
            // told here.
            isSuccess = mBluetoothAdapter.startDiscovery();
            mOnDiscoveryListener.OnDiscoveryAttempt();
        }
        catch (Exception e) {
            mOnDiscoveryListener.OnFinished();
        }

        Log.d("RESULT", "" + isSuccess);
    }

    /**
     * OnFinished is also reported when permissions are denied, no adapter exists, Bluetooth
     * enabling is declined or starting the search throws, so it can arrive without OnStarted.
     */
    public interface OnDiscoveryListener {
        void OnStarted();

        default void OnDiscoveryAttempt() {}

        void OnFoundNew(BTDevice device);

        void OnFinished();
    }

    /**
     * Any exception is swallowed, including when no adapter has been created yet.
     */
    public void cancelDiscovery()
    {
        try {
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception ignored) {}
    }

    /**
     * Asks only for permissions not yet granted; if all are granted the listener is called at once
     * with true and no system dialog appears.
     */
    public void requestPermissions(String[] permissions, OnRequestPermissionsResultListener resultListener)
    {
        permissionsResultListener = resultListener;

        ArrayList<String> needPermissions = new ArrayList();

        for(String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                needPermissions.add(permission);

        if (needPermissions.size() > 0)
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[]{}), REQUEST_CODE_PERMISSIONS);
        else
            permissionsResultListener.onRequestPermissionsResult(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this code's results are handled; the stored listener gets false if any one
        // permission is denied.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {

            boolean isGranted = true;

            for (int i: grantResults)
                if (i != PackageManager.PERMISSION_GRANTED)
                {
                    isGranted = false;
                    break;
                }

            permissionsResultListener.onRequestPermissionsResult(isGranted);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Location settings results go only to GpsUtils, which reports whether the user turned
        // location on.
        if (requestCode == GpsUtils.GPS_REQUEST) {
            final GpsUtils gpsUtils = GpsUtils.getInstance();

            if (gpsUtils != null) {
                gpsUtils.publishStatus(resultCode == Activity.RESULT_OK);
            }
            return;
        }

        final boolean isVkAuthHandled = VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(@NonNull VKAccessToken vkAccessToken) {
                // After a VK login the share dialog opens for the game held in SharePopup.
                new VkShareDialog().show(_context, SharePopup.mGame);
            }

            @Override
            public void onLoginFailed(int errorCode) {

            }
        });

        if (isVkAuthHandled) return;

        // A result taken by the Facebook callback manager stops here.
        if (_callbackManager.onActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
        // Only results not claimed above reach this point; OK continues the search, anything else
        // tells the listener it finished.
        if (requestCode == REQUEST_ENABLE_BT)
            if (resultCode == Activity.RESULT_OK)
                onStartDiscovery();
            else
                mOnDiscoveryListener.OnFinished();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed and does nothing else.
        if (id == R.id.action_settings)
            return true;

        return super.onOptionsItemSelected(item);
    }

    private void clearPageHolder()
    {
        // Clearing the selection lets the next openPage replace the placeholder even for the page
        // that was open before.
        mSelectedPage = null;

        for(View menuItem : menuItems)
            menuItem.setBackgroundColor(Color.TRANSPARENT);

        getFragmentManager().beginTransaction().replace(R.id.pageHolder, new PlaceholderFragment()).commit();
    }

    /**
     * The titles and the build version are shown together, only on the logo screen.
     */
    private void setMenuTitlesVisibility(boolean isVisible)
    {
        menuTitles.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        buildVersion.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Each page has two ids, a tile on the logo screen and an entry in the side menu, and both
        // open the same page.
        switch (v.getId())
        {
            case R.id.fragment_logo_configuration:
            case R.id.menu_configuration:
                openPage(MainActivity.Pages.Configuration);
                break;

            case R.id.fragment_logo_presets:
            case R.id.menu_preset:
                openPage(MainActivity.Pages.Preset);
                break;

            case R.id.fragment_logo_statistics:
            case R.id.menu_statistics:
                openPage(MainActivity.Pages.Statistics);
                break;

            case R.id.fragment_logo_characters:
            case R.id.menu_characters:
                openPage(MainActivity.Pages.Characters);
                break;

            case R.id.fragment_logo_sounds:
            case R.id.menu_sounds:
                openPage(MainActivity.Pages.Sounds);
                break;

            case R.id.fragment_logo_firmware:
            case R.id.menu_firmware:
                openPage(MainActivity.Pages.Firmware);
                break;

            case R.id.menu_logo:
                clearPageHolder();
                setMenuTitlesVisibility(true);
                break;

        }
    }

    public void openPage(Pages page)
    {
        // Titles are hidden and the firmware badge cleared even when the page is already open and
        // the method returns early.
        setMenuTitlesVisibility(false);

        if (page == MainActivity.Pages.Firmware)
            hideFirmwareBubble();

        if (mSelectedPage == page)
            return;

        FragmentManager fManager = getFragmentManager();

        // Pages opened from inside a page are dropped before the new page replaces the holder's
        // content.
        for(int i = 0; i < fManager.getBackStackEntryCount(); i++)
            fManager.popBackStack();

        // Example: Sounds has ordinal 4, so it gets menuFragments[4], the SoundsFragment, and
        // menuItems[5], the sounds menu entry, is highlighted.
        Fragment fragment = menuFragments.get(page.ordinal());

        for(View menuItem : menuItems)
            menuItem.setBackgroundColor(Color.TRANSPARENT);

        // menuItems[0] is the logo, so page items are shifted by one
        menuItems.get(page.ordinal()+1).setBackgroundColor(getResources().getColor(R.color.Background));

        getFragmentManager().beginTransaction().replace(R.id.pageHolder, fragment).commit();

        mSelectedPage = page;
    }

    /**
     * Called on the UI thread after a firmware check reports true; the badge stays until the
     * firmware page is opened.
     */
    public void showFirmwareBubble()
    {
        findViewById(R.id.menu_firmware_bubble).setVisibility(View.VISIBLE);
    }

    public void hideFirmwareBubble()
    {
        // INVISIBLE keeps the badge's space in the layout, unlike GONE.
        findViewById(R.id.menu_firmware_bubble).setVisibility(View.INVISIBLE);
    }
}
