/*
 * Checks that GpsUtils sends the user to the location settings screen when the GPS provider is off
 * and reports the outcome to its listeners afterwards, and reports at once when the provider is
 * on. The test builds a full MainActivity, switches the provider through the LocationManager
 * shadow and initialises the GpsUtils singleton with that activity. A listener records each status
 * and then removes itself. Three rounds follow: the user refuses, the user turns location on in
 * settings, and location is already on.
 */
package ru.quatanex.lasertag.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import ru.quatanex.lasertag.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsUtilsTest {

    @Test
    public void locationOffAsksTheUserAndLocationOnReportsAtOnce() {
        // setup takes the activity through create, start and resume, so it can start activities
        // and receive results.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // init must come before getInstance is used, and the provider state is set before it.
        GpsUtils.init(activity);
        List<Boolean> told = new ArrayList<>();
        // A listener removes itself when told, as the pages do.
        GpsUtils.onGpsListener listener = new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                told.add(isGPSEnable);
                // Because the listener removes itself, each later round must add it again before
                // calling turnGPSOn.
                GpsUtils.getInstance().removeListener(this);
            }
        };

        GpsUtils.getInstance().addListener(listener);
        GpsUtils.getInstance().turnGPSOn();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(GpsUtils.GPS_REQUEST, asked.requestCode);
        // Nothing is reported while the settings screen is open.
        assertEquals(0, told.size());
        // The user came back without turning location on; MainActivity hands the answer over.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), told);

        // The user turned location on in the settings (they answer without RESULT_OK).
        GpsUtils.getInstance().addListener(listener);
        GpsUtils.getInstance().turnGPSOn();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // Location is switched on before the result arrives, and the reported status is true even
        // though the result code is RESULT_CANCELED, so the status follows the provider rather
        // than the result code.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false, true), told);

        // Location on: reported at once, nothing started.
        GpsUtils.getInstance().addListener(listener);
        GpsUtils.getInstance().turnGPSOn();
        assertEquals(List.of(false, true, true), told);
        // No settings screen is started when the provider is already on.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Releases the database helper, which ORMLite keeps for the next activity otherwise.
        controller.pause().stop().destroy();
    }
}
