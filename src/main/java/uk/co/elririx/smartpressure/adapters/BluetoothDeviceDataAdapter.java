/*
 * Shows Bluetooth device containers in a list, one row per item with the device's name and
 * address. Row views are reused through a holder kept in each view's tag. The contains method lets
 * callers test whether an entry with the same address, compared without regard to case, is already
 * listed.
 */
package uk.co.elririx.smartpressure.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.elririx.smartpressure.R;
import uk.co.elririx.smartpressure.objects.BluetoothDeviceContainer;

public class BluetoothDeviceDataAdapter extends ArrayAdapter<BluetoothDeviceContainer> {

    /**
     * Kept so a layout inflater can be fetched when a new row has to be built.
     */
    private Activity m_activity;

    public BluetoothDeviceDataAdapter(Activity context, int resource) {
        super(context, resource);
        m_activity = context;
    }

    private static class ViewHolder {
        TextView name;
        TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available. Inflating with attachToRoot false
        // leaves attaching to the list. Storing the holder as the tag lets later calls skip the
        // findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_picker_device_element, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.name = convertView.findViewById(R.id.picker_accessory_device_name);
            viewHolder.description = convertView.findViewById(R.id.picker_accessory_device_description);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BluetoothDeviceContainer item = getItem(position);

        // When getItem gives null, a recycled row keeps whatever text it showed before.
        if (item != null){
            viewHolder.name.setText(item.device.getName());

            viewHolder.description.setText(item.device.getAddress());

        }
        return convertView;
    }

    @Override
    public void add(BluetoothDeviceContainer object) {
        super.add(object);
    }

    public boolean contains(BluetoothDeviceContainer device){
        for (int i = 0; i < getCount(); i++) {
            // Scans every item and matches on address only, without regard to case, so "ab"
            // matches "AB".
            if (getItem(i).device.getAddress().equalsIgnoreCase(device.device.getAddress())) return true;
        }

        return false;
    }
}
