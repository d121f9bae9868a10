package ru.quatanex.lasertag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

import com.j256.ormlite.dao.BaseDaoImpl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.quatanex.stubs.FirmwareServer;
import ru.quatanex.stubs.StandInDevice;
import ru.quatanex.stubs.StandInRadio;

/**
 * Starts MainActivity as Android would, on a tablet-sized landscape screen, with the stand-ins:
 * the firmware server running and, in range, a generation-7 rifle, a generation-8 rifle, a zombie
 * and a headband in boot mode. One activity per test method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInRadio.class, StandInRadio.Device.class}, qualifiers = "w960dp-h600dp-land")
public abstract class AppHost {
    protected static FirmwareServer server;

    protected MainActivity activity;
    private ActivityController<MainActivity> controller;
    protected StandInDevice rifle7, rifle8, zombie, headband;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new FirmwareServer();
        server.start(FirmwareServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        StandInRadio.clear();
        rifle7 = StandInRadio.addDevice(new StandInDevice("lw_rifle", "00:11:22:33:44:07", 70502, 7001));
        rifle8 = StandInRadio.addDevice(new StandInDevice("lw_rifle_v8", "00:11:22:33:44:08", 80103, 8001));
        zombie = StandInRadio.addDevice(new StandInDevice("lw_zombie", "00:11:22:33:44:0A", 80103, 8002));
        headband = StandInRadio.addDevice(new StandInDevice("lw_headband_v9", "00:11:22:33:44:09", 90001, 9001)
                .bootGeometry(64, 64, 8, 32));
        // The radio is on and the user lets the app use Bluetooth and location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The firmware check runs on its own thread; Volley answers on the main looper.
        waitFor(() -> activity.getHelper().getFirmwareDaoRe().countOf() > 0);
    }

    /**
     * ORMLite's object cache and its open helper are static: the next test's rows must not meet
     * this test's objects, nor its activity this test's database (destroying it releases the helper).
     */
    @After
    public void clearObjectCaches() {
        controller.pause().stop().destroy();
        BaseDaoImpl.clearAllInternalObjectCaches();
    }

    /** The activity rebuilt by the system, as after a rotation; its fragments come back from saved state. */
    protected void recreate() {
        activity = controller.recreate().get();
        idle();
    }

    /** The app sent to the background and brought back. */
    protected void backgroundAndBack() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    protected static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            sleep(20);
            idle();
        }
    }

    /** A click on a view of the activity, then the main looper's work. */
    protected View click(int id) {
        return click(activity.findViewById(id));
    }

    protected static <T extends View> T click(T view) {
        view.performClick();
        idle();
        return view;
    }

    /** The view of the popup shown last. */
    protected View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The main looper's work of one frame (16 ms), layout and drawing included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
