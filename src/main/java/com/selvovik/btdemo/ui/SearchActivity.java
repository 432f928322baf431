/*
 * A search starts when the screen is created and on the search button. The presenter fills its
 * device list and calls updateDevices, which rebuilds the rows from that list. A connection result
 * either opens the main screen or shows the message. onResume takes the model's callbacks back,
 * and onDestroy releases all Bluetooth resources.
 */
package com.selvovik.btdemo.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selvovik.btdemo.R;
import com.selvovik.btdemo.base.IBaseActivity;
import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.ui.mode.SearchContract;
import com.selvovik.btdemo.ui.mode.SearchPresenter;

/**
 * The launcher screen: scans for printers, lists them, and connects to the one tapped.
 */
public class SearchActivity extends IBaseActivity<SearchPresenter> implements SearchContract.View, AdapterView.OnItemClickListener {

    //搜索时间秒
    public static final int SEARCH_TIME = 10;

    private ArrayAdapter<String> adapter;

    @Override
    protected SearchPresenter onLoadPresenter() {
        return new SearchPresenter(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lvDevices = findViewById(R.id.lv_devices);
        lvDevices.setAdapter(adapter);
        lvDevices.setOnItemClickListener(this);
    }

    @Override
    protected void initEventAndData() {
        search();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the main screen, whose presenter may
        // have taken the callbacks.
        getPresenter().takeCallbacks();
    }

    @Override
    protected void onDestroy() {
        // Releasing happens before super.onDestroy, which detaches the view; the presenter still
        // has its model at this point.
        getPresenter().releaseAll();
        super.onDestroy();
    }

    /**
     * Only the search button's id starts a new search.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.bt_search) {
            search();
        }
    }

    private void search() {
        if (!getPresenter().searchDevices(SEARCH_TIME)) {
            showMsg("请打开蓝牙");
        }
        // The rows are rebuilt even when Bluetooth is off. After a successful start they are
        // empty, because searchDevices cleared the device list.
        updateDevices();
    }

    private void showMsg(String msg) {
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the presenter's list directly; this holds because updateDevices adds
        // the rows in list order.
        getPresenter().connect(getPresenter().getDevices().get(position).getAddress());
    }

    @Override
    public void onConnectState(int state, String msg) {
        if (state == States.CONNECTED) {
            // The search screen stays beneath the main screen and resumes when the user comes
            // back.
            startActivity(new Intent(this, MainActivity.class));
        } else {
            showMsg(msg);
        }
    }

    @Override
    public void onSearchStop() {
        showMsg("搜索结束");
    }

    @Override
    public void updateDevices() {
        adapter.clear();
        for (BluetoothDevice device : getPresenter().getDevices()) {
            // A device with no name shows the text null on its first line, since string
            // concatenation prints null.
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    }
}
