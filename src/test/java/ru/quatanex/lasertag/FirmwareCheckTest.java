/*
 * Checks the firmware catalog check that runs when the activity starts, and the timer thread's
 * lifetime. After startup the database must hold four firmware entries, the menu's firmware bubble
 * must be visible, and a LastUpdateDate key must exist in the shared preferences named after the
 * Firmware class. A second UpdateFirmwaresInfo call must report no news and leave the count at
 * four. The second test builds its own MainActivity so that destroying it leaves the shared
 * activity alone.
 */
package ru.quatanex.lasertag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.HandlerThread;
import android.view.View;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.quatanex.lasertag.data.Firmware;

public class FirmwareCheckTest extends AppHost {

    @Test
    public void checkAtStartStoresCatalogAndShowsNewsOnce() {
        List<Firmware> all = Firmware.GetAll(activity.getHelper());
        assertEquals(4, all.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_firmware_bubble).getVisibility());
        assertTrue(activity.getSharedPreferences(Firmware.class.getName(), Context.MODE_PRIVATE).contains("LastUpdateDate"));
        // The newest entry is chosen by getVersionAsDouble, so versions compare as numbers and not
        // as text.
        Firmware newest = Collections.max(all, Comparator.comparing(Firmware::getVersionAsDouble));
        assertEquals("9.01.05 (Russian, English)", newest.getFullName(activity));
        assertEquals("Headband support and damage statistics.", newest.getFirmwareDescriptionLocalized(activity).getDescription());

        AtomicReference<Boolean> news = new AtomicReference<>();
        Firmware.UpdateFirmwaresInfo(activity, activity.getHelper(), MainActivity.GetMainRequestQueue(activity), news::set);
        // The looper is run and the test sleeps 20 ms, up to 500 times (about 10 s), until the
        // callback stores a value. If it never fires, news.get() stays null and unboxing it for
        // assertFalse throws.
        for (int i = 0; i < 500 && news.get() == null; i++) {
            idle();
            sleep(20);
        }
        // The catalog was already stored at startup, so the same catalog is no longer news and the
        // count does not grow.
        assertFalse(news.get());
        assertEquals(4, Firmware.GetAll(activity.getHelper()).size());
    }

    @Test
    public void checkThreadEndsWithItsActivity() throws InterruptedException {
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        HandlerThread thread = other.get().timerThread;
        // The activity goes through pause, stop and destroy. join waits at most 5 s, so a thread
        // that never ends fails the assert and does not hang the test.
        other.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
