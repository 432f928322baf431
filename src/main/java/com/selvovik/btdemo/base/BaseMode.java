/*
 * Forwards every model call to the BLE manager and stores the last connected device address.
 * Scanning, callback registration, connecting, sending, reading and releasing all go to the
 * BLEManage instance fetched at the time of the call. readData fixes the service and
 * characteristic to the command constants, so callers only pick the device. The saved address sits
 * in a private preferences file, so it outlives the process.
 */
package com.selvovik.btdemo.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvovik.btdemo.command.CommandConstant;
import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.SearchCallback;
import com.selvovik.btdemo.sdk.ble.BLEManage;

/**
 * Every BaseContract.Model call, over the BLEManage singleton of the application context. The last
 * device address is kept in the app's SharedPreferences.
 */
public class BaseMode implements BaseContract.Model {

    private static final String PREFS = "btdemo";
    private static final String KEY_MAC = "mac";

    private Context context;

    public BaseMode(Context ctx) {
        // The application context is kept rather than the caller's, so this model does not hold on
        // to an activity after it is destroyed.
        this.context = ctx.getApplicationContext();
    }

    // releaseAll drops the singleton, so it is looked up on each call
    private BLEManage ble() {
        return BLEManage.getInstance(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void searchDevices(int time) {
        ble().searchDevices(time);
    }

    @Override
    public void stopSearch() {
        ble().stopSearch();
    }

    @Override
    public void setBlueToothCallback(BlueToothListen blueToothListen) {
        ble().setBlueToothCallback(blueToothListen);
    }

    @Override
    public void setSearchCallback(SearchCallback searchCallback) {
        ble().setSearchCallback(searchCallback);
    }

    @Override
    public void connect(String mac) {
        ble().connectDevice(mac);
    }

    @Override
    public boolean sendData(String mac, byte[] data) {
        return ble().sendData(mac, data);
    }

    @Override
    public boolean readData(String mac) {
        // Reads always target the command service's read characteristic.
        return ble().readData(mac, CommandConstant.SID, CommandConstant.READ_CID);
    }

    @Override
    public void disConnect(String mac) {
        ble().closeConnected(mac);
    }

    @Override
    public void cancelConnect(String mac) {
        ble().cancelConnect(mac);
    }

    @Override
    public void releaseAll() {
        ble().releaseAll();
    }

    @Override
    public boolean isOpenBlue() {
        return ble().isOpen();
    }

    @Override
    public String getMac() {
        // Before any address has been saved, this returns an empty string, not null.
        return prefs().getString(KEY_MAC, "");
    }

    @Override
    public void saveMac(String mac) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so getMac sees the new address immediately.
        prefs().edit().putString(KEY_MAC, mac).apply();
    }
}
