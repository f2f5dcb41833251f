/*
 * Lists Bluetooth devices for a ListView, one row per device with its name above its address. The
 * adapter works directly on the list it is given. addItem, removeItem and clearItems change that
 * list and then call notifyDataSetChanged so the view redraws. getView reads each row through
 * getItem.
 */
package com.velderex.machine.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 查找到的蓝牙设备列表，每行显示名称和地址
 */
public class BluetoothListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * This is the caller's own list, not a copy. Changes made to it outside these methods show up
     * only after notifyDataSetChanged is called.
     */
    private List<BluetoothDevice> deviceList;

    public BluetoothListAdapter(Context context, List<BluetoothDevice> deviceList) {
        this.inflater = LayoutInflater.from(context);
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return deviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when an earlier device is removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the two-line layout, so only a new row is inflated. Either
        // way both texts are set again below.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }

    /**
     * 加入设备，空值和已在列表中的设备不加入
     */
    public void addItem(BluetoothDevice device) {
        // contains goes by equals, which for BluetoothDevice compares addresses, so a device found
        // twice is listed once. The view is notified only when the list actually grew.
        if (device != null && !deviceList.contains(device)) {
            deviceList.add(device);
            notifyDataSetChanged();
        }
    }

    public void removeItem(BluetoothDevice device) {
        // remove returns false for a device not in the list, and then no redraw is requested.
        if (deviceList.remove(device)) {
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        deviceList.clear();
        notifyDataSetChanged();
    }
}
