/*
 * Keeps the found devices and the address being connected, and turns model callbacks into view
 * updates. attachView creates the model and registers this object for search and connection
 * callbacks. connect shows the progress dialog, and onConnectState hides it, saving the address
 * only on success. Each callback checks for a detached view, because the model can report after
 * the activity is gone.
 */
package com.selvovik.btdemo.ui.mode;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.selvovik.btdemo.base.BasePresenter;
import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.SearchCallback;
import com.selvovik.btdemo.sdk.States;

import java.util.ArrayList;
import java.util.List;

public class SearchPresenter extends BasePresenter<SearchContract.View, SearchContract.Model> implements SearchContract.Presenter, SearchCallback, BlueToothListen {

    /**
     * Devices in arrival order; the list is cleared only when a new search actually starts.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    //正在连接的设备
    private String mac;

    public SearchPresenter(Context ctx) {
        super(ctx);
    }

    @Override
    public void attachView(SearchContract.View baseView) {
        super.attachView(baseView);
        // The model is created here, so every method that uses mModel requires attachView to have
        // run first.
        mModel = new SearchModel(getContext());
        takeCallbacks();
    }

    /**
     * The main screen's presenter takes the model's callbacks while it is open, so the search
     * screen takes them back when it shows again.
     */
    public void takeCallbacks() {
        mModel.setSearchCallback(this);
        mModel.setBlueToothCallback(this);
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    /**
     * time is the scan time in seconds. False when Bluetooth is off.
     */
    @Override
    public boolean searchDevices(int time) {
        // Returning early without clearing keeps the previous results listed when Bluetooth is
        // off.
        if (!isOpenBlue()) {
            return false;
        }
        devices.clear();
        mModel.searchDevices(time);
        return true;
    }

    @Override
    public void stopSearch() {
        mModel.stopSearch();
    }

    @Override
    public boolean isOpenBlue() {
        return mModel.isOpenBlue();
    }

    public void connect(String mac) {
        // Remembered so that a later CONNECTED report saves this address; a second connect before
        // that report replaces it.
        this.mac = mac;
        getView().setShowText("正在连接...");
        getView().showProDialog();
        mModel.connect(mac);
    }

    public void releaseAll() {
        mModel.releaseAll();
    }

    @Override
    public void onStartSearch() {
    }

    @Override
    public void onFindDev(BluetoothDevice device) {
        // There is no duplicate check here, so any filtering has to happen before onFindDev is
        // called.
        devices.add(device);
        if (getView() != null) getView().updateDevices();
    }

    @Override
    public void onStopSearch() {
        if (getView() != null) getView().onSearchStop();
    }

    @Override
    public void onConnectState(int state, String msg) {
        if (state == States.CONNECTED) {
            // The address saved is the one passed to connect, not anything taken from the report.
            mModel.saveMac(mac);
        }
        if (getView() != null) {
            getView().dismissProDialog();
            getView().onConnectState(state, msg);
        }
    }

    /**
     * Send and receive reports are not used on this screen.
     */
    @Override
    public void onSendState(int state, int commandType, String mac) {
    }

    @Override
    public void onReceiveData(int state, byte[] data, String mac) {
    }
}
