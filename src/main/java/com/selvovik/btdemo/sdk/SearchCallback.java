/*
 * Notifies scan start, each discovered device, and scan end.
 */
package com.selvovik.btdemo.sdk;

import android.bluetooth.BluetoothDevice;

public interface SearchCallback {
    void onStartSearch();

    void onFindDev(BluetoothDevice device);

    void onStopSearch();
}
