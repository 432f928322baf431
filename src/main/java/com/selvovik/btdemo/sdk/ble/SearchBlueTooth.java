/*
 * Runs a timed Bluetooth LE scan and reports it to a Handler as start, device-found and end
 * messages. startSearch first stops any running scan, then starts the scanner and posts a timeout
 * that calls stopSearch. stopSearch cancels that timeout, and only when a scan is running does it
 * stop the scan and send the end message. The searching flag keeps the end message from being sent
 * twice for one scan.
 */
package com.selvovik.btdemo.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Message;

import com.selvovik.btdemo.sdk.States;

/**
 * An LE scan for BLEManage: posts 0 when it starts, 1 with each device found, and 2 when it ends,
 * after the given seconds or on stopSearch.
 */
public class SearchBlueTooth {

    private Handler handler;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private boolean searching = false;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each scan result is forwarded with its device, and repeats for the same device are
            // not filtered here.
            Message.obtain(handler, States.SEARCH_DEVICE, result.getDevice()).sendToTarget();
        }
    };

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopSearch();
        }
    };

    public SearchBlueTooth(Handler handler, BluetoothAdapter adapter) {
        this.handler = handler;
        this.adapter = adapter;
    }

    public void startSearch(int time) {
        stopSearch();
        // 蓝牙未打开时没有扫描器
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // With no scanner the end message is still sent, so the listener sees the search
            // finish without ever seeing a start.
            handler.sendEmptyMessage(States.SEARCH_END);
            return;
        }
        searching = true;
        handler.sendEmptyMessage(States.SEARCH_START);
        scanner.startScan(scanCallback);
        // time is in seconds, so 10 posts the stop 10000 ms later.
        handler.postDelayed(timeout, time * 1000L);
    }

    public void stopSearch() {
        handler.removeCallbacks(timeout);
        if (searching) {
            searching = false;
            scanner.stopScan(scanCallback);
            handler.sendEmptyMessage(States.SEARCH_END);
        }
    }
}
