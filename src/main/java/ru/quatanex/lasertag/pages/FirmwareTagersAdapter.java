/*
 * Supplies one list row per device in the map it is given, and reads that map on every call, so
 * changes made elsewhere show after notifyDataSetChanged. Each row binds a toggle to the device's
 * check flag, shows the current version and serial number, and has a button that opens
 * FirmwaresPopup to choose the firmware to flash. Toggle changes are reported through checkChanged
 * together with the list-wide check state.
 */
package ru.quatanex.lasertag.pages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Hashtable;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.BTDevice;
import ru.quatanex.lasertag.popup.FirmwaresPopup;

public class  FirmwareTagersAdapter extends BaseAdapter {

    Context _context;
    LayoutInflater _lInflater;
    Hashtable<String,BTDevice> mBTDevices;

    public interface  CheckChanged
    {
        void checkChanged(boolean hasCheckedItems, boolean isAllChecked);
    }

    /**
     * Set by the owner; called after each row toggle with whether any and whether all devices are
     * ticked.
     */
    public CheckChanged checkChanged;

    FirmwaresPopup firmwaresPopup;

    public FirmwareTagersAdapter(Context context, Hashtable<String,BTDevice> objects, FirmwaresPopup firmwaresPopup) {
        _context = context;
        mBTDevices = objects;
        this.firmwaresPopup = firmwaresPopup;
        _lInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBTDevices.size();
    }


    public boolean hasCheckedItems()
    {
        return mBTDevices.values().stream().anyMatch( x -> x.isChecked() );
    }

    public boolean isAllChecked()
    {
        // An empty map counts as not all checked, although allMatch alone would give true.
        return !mBTDevices.isEmpty() && mBTDevices.values().stream().allMatch( x -> x.isChecked() );
    }

    @Override
    public Object getItem(int position) {
        // Positions index into a new array of the map's values, built on each call in Hashtable
        // iteration order, so they can shift when the map changes.
        Object[] arrayOfTagers =  mBTDevices.values().toArray();
        return arrayOfTagers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // используем созданные, но не используемые view
        View rowView = view;

        if (rowView == null) {
            rowView =_lInflater .inflate(R.layout.row_firmware, viewGroup, false);
            // Применяем шрифт
            FontHelper.applyFont(_context, rowView, "fonts/roboto_light.ttf");
        }

        final BTDevice device = (BTDevice) getItem(position);

        ToggleButton checking = (ToggleButton)rowView.findViewById (R.id.row_firmware_check);
        // The old listener is removed before setChecked; otherwise a recycled row's listener would
        // fire and write this state onto the device the row showed before.
        checking.setOnCheckedChangeListener(null);
        checking.setChecked(device.isChecked());
        checking.setOnCheckedChangeListener((buttonView, isChecked) -> {
            device.setChecked(isChecked);

            if(checkChanged != null)
                checkChanged.checkChanged(hasCheckedItems(), isAllChecked());
        });

       TextView version = (TextView)rowView.findViewById (R.id.row_firmware_version);
       version.setText(device.getFirmwareVersion());

        TextView serialNumber = (TextView)rowView.findViewById (R.id.row_firmware_serialNumber);
        serialNumber.setText(device.getSerialNumber());

        /// Кнопка "Сменить версию"...
        Button selectNewVersion = (Button)rowView.findViewById (R.id.row_firmware_chooseVersion);
        // The button shows no text when the device has no firmware chosen.
        selectNewVersion.setText(device.getFirmwareForUpdate() == null ? null : device.getFirmwareForUpdate().getFullName(_context));
        // The picked firmware is stored on this row's device and the list is redrawn to show it.
        selectNewVersion.setOnClickListener(v -> firmwaresPopup.showForDevice(device, firmware -> {

            device.setFirmwareForUpdate(firmware);

            notifyDataSetChanged();
        }));

        return rowView;
    }

}
