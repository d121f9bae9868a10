package ru.quatanex.lasertag.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for location before a Bluetooth search. MainActivity creates the instance in onCreate and
 * hands the answer of the location settings screen (started for GPS_REQUEST) to publishStatus.
 */
public class GpsUtils {

    public static final int GPS_REQUEST = 1001;

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }

    private static GpsUtils instance;

    private final Activity mActivity;
    private final LocationManager mLocationManager;
    private final List<onGpsListener> mListeners = new ArrayList<>();

    private GpsUtils(Activity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void init(Activity activity) {
        instance = new GpsUtils(activity);
    }

    public static GpsUtils getInstance() {
        return instance;
    }

    public void addListener(onGpsListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(onGpsListener listener) {
        mListeners.remove(listener);
    }

    private boolean isGpsEnabled() {
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reports true at once when location is on. Otherwise opens the location settings; the answer
     * comes back through MainActivity.onActivityResult and publishStatus.
     */
    public void turnGPSOn() {
        if (isGpsEnabled())
            publishStatus(true);
        else
            mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
    }

    /**
     * The settings screen returns without RESULT_OK even when the user turned location on, so
     * location being on now also counts. Listeners may remove themselves while being told.
     */
    public void publishStatus(boolean isGPSEnable) {
        boolean enabled = isGPSEnable || isGpsEnabled();
        for (onGpsListener listener : new ArrayList<>(mListeners))
            listener.gpsStatus(enabled);
    }
}
