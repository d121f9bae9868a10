/*
 * Tests the firmware catalogue against a local FirmwareServer on its default port, with a fresh DB
 * and Volley queue for each test. Each test first calls updateInfo, which runs
 * Firmware.UpdateFirmwaresInfo and pumps the main looper until its callback fires, so the
 * catalogue rows exist before selection or download. The device helper builds a BTDevice whose
 * private version field is set from a generation number. The download helper attaches a listener,
 * calls loadData and waits for either the finished Firmware or the VolleyError.
 */
package ru.quatanex.lasertag.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.BaseDaoImpl;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quatanex.commonlib.system.PicFirmware;
import ru.quatanex.stubs.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server object, started
     * in setUp and stopped in tearDown.
     */
    private final FirmwareServer server = new FirmwareServer();
    private DB db;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before updateInfo queues its first request.
        server.start(FirmwareServer.DEFAULT_PORT);
        db = new DB(context);
        queue = Volley.newRequestQueue(context);
    }

    @After
    public void tearDown() {
        server.stop();
        queue.stop();
        db.close();
        // ORMLite's object cache is static: the next test's rows must not meet this test's objects.
        BaseDaoImpl.clearAllInternalObjectCaches();
    }

    /** Runs the main looper, where Volley delivers, until the value arrives. */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // Polls at most 500 rounds of 20 ms, about ten seconds, and then returns null, so a
        // missing callback fails the caller's assertion instead of hanging.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    /**
     * Returns whatever Boolean the callback passed, or null on timeout; the tests use this only as
     * a wait until the catalogue is stored.
     */
    private Boolean updateInfo() throws InterruptedException {
        AtomicReference<Boolean> news = new AtomicReference<>();
        Firmware.UpdateFirmwaresInfo(context, db, queue, news::set);
        return await(news);
    }

    /**
     * The version is (generation - 6) * 10000, so device(7) gets 10000, device(8) gets 20000 and
     * device(10) gets 40000.
     */
    private static BTDevice device(int generation) throws Exception {
        BTDevice device = new BTDevice(null, null) {};
        // The field is private, so it is set by reflection; the name must match the declared field
        // exactly or getDeclaredField throws NoSuchFieldException.
        Field version = BTDevice.class.getDeclaredField("mFirmwareVersion");
        version.setAccessible(true);
        version.setInt(device, (generation - 6) * 10000);
        return device;
    }

    /**
     * The holder ends up with the Firmware on success or the VolleyError on failure, so callers
     * tell the two apart with instanceof.
     */
    private static AtomicReference<Object> download(Firmware firmware, RequestQueue queue) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        firmware.setDownloadListener(new Firmware.DownloadListener() {
            @Override
            public void onStart(Firmware f) {
                // The listener must already see isDownloading as true when onStart is called.
                assertTrue(f.isDownloading());
            }

            @Override
            public void onFinished(Firmware f) {
                result.set(f);
            }

            @Override
            public void onError(Firmware f, VolleyError error) {
                result.set(error);
            }
        });
        firmware.loadData(queue);
        // If neither callback arrives in time, result stays null and the caller's instanceof check
        // fails.
        await(result);
        // The downloading flag must be cleared after success and after error alike.
        assertFalse(firmware.isDownloading());
        return result;
    }

    @Test
    public void selectionFollowsGeneration() throws Exception {
        updateInfo();
        // Generation 7 has two matching firmwares; the newest is compared as a double with a 1e-9
        // tolerance.
        assertEquals(2, Firmware.GetFirmwaresForDevice(db, device(7)).size());
        assertEquals(7.0601, Firmware.GetNewestFirmware(db, device(7)).getVersionAsDouble(), 1e-9);
        // Generation 9 firmware also fits generation 8 devices, and is the newest there.
        assertEquals(2, Firmware.GetFirmwaresForDevice(db, device(8)).size());
        assertEquals(9, Firmware.GetNewestFirmware(db, device(8)).getVersionGeneration());
        assertEquals(1, Firmware.GetFirmwaresForDevice(db, device(9)).size());
        // No catalogue entry fits generation 10, so no newest firmware is found and the result is
        // null.
        assertNull(Firmware.GetNewestFirmware(db, device(10)));
    }

    @Test
    public void downloadIsStoredAndParsed() throws Exception {
        updateInfo();
        // Per selectionFollowsGeneration, this is the generation 9 firmware.
        Firmware firmware = Firmware.GetNewestFirmware(db, device(8));
        assertFalse(firmware.isDataLoaded());
        assertTrue(download(firmware, queue).get() instanceof Firmware);

        // Clearing the cache makes queryForId read the row back from the database instead of
        // returning the same in-memory object, so the checks prove the data was stored.
        db.getFirmwareDaoRe().clearObjectCache();
        Firmware stored = db.getFirmwareDaoRe().queryForId(firmware.get_id());
        assertTrue(stored.isDataLoaded());
        PicFirmware pic = stored.getPicFirmware();
        // 0x100 is 256 bytes of program data.
        assertEquals(0x100, pic.mData.length);
        assertArrayEquals(new byte[] {9, 1, 5, 1, 2, 3, 4, 5}, pic.mEEPROM);
    }

    @Test
    public void serverErrorReachesOnError() throws Exception {
        updateInfo();
        Firmware firmware = Firmware.GetAll(db).get(0);
        // A file the server does not have: it answers 404.
        db.getFirmwareDaoRe().updateRaw("UPDATE firmware SET filePath = filePath || ? WHERE _id = ?", ".missing", String.valueOf(firmware.get_id()));
        // refresh loads the changed filePath into the in-memory object, which loadData then
        // requests.
        db.getFirmwareDaoRe().refresh(firmware);
        assertTrue(download(firmware, queue).get() instanceof VolleyError);
        // A failed download must leave the firmware without data.
        assertFalse(firmware.isDataLoaded());
    }
}
