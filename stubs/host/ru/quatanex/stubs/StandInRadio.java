package ru.quatanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth radio (the host has none): Robolectric shadows of BluetoothAdapter
 * and BluetoothDevice, registered with @Config(shadows = {StandInRadio.class,
 * StandInRadio.Device.class}). The code that starts the host puts devices in range with
 * addDevice; a search then broadcasts DISCOVERY_STARTED, one FOUND per device in range and
 * DISCOVERY_FINISHED, and an RFCOMM socket to a device in range talks to its StandInDevice;
 * clear takes them all out of range again.
 */
@Implements(BluetoothAdapter.class)
public class StandInRadio extends ShadowBluetoothAdapter {

    private static final Map<String, StandInDevice> inRange = new LinkedHashMap<>();

    public static StandInDevice addDevice(StandInDevice device) {
        inRange.put(device.address, device);
        return device;
    }

    /** Takes every device out of range (Robolectric resets only its own shadows between tests). */
    public static void clear() {
        inRange.clear();
    }

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInDevice d : inRange.values()) {
            BluetoothDevice device = adapter.getRemoteDevice(d.address);
            shadowOf(device).setName(d.name);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, d.name));
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            StandInDevice d = inRange.get(device.getAddress());
            if (d == null) throw new IOException("No device in range at " + device.getAddress());
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket pipes = shadowOf(socket);
            pipes.setOutputStream(d.link(pipes.getInputStreamFeeder()));
            return socket;
        }
    }
}
