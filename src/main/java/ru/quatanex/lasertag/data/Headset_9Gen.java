package ru.quatanex.lasertag.data;

import android.bluetooth.BluetoothDevice;

import ru.quatanex.lasertag.MainActivity;

/**
 * Generation 9 headband (lw_headband_v9). It is not a Tager, so it stays off the rifle lists; the
 * firmware page reads and flashes it through BTDevice.
 */
public class Headset_9Gen extends BTDevice {
    public Headset_9Gen(MainActivity activity, BluetoothDevice device)
    {
        super(activity, device);
    }
}
