/*
 * Makes one connection attempt for a given address on its own thread, optionally waiting three
 * seconds first. It reports the outcome to the owner's Handler as CONNECTED, or as ERROR carrying
 * the address.
 */
package com.selvovik.btdemo.sdk.classic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

public class ConnectThread extends Thread {
    private boolean retry;
    private String address;
    private Handler handler;
    private Context context;
    /**
     * Read once before connecting and set once the attempt ends, so the owner can tell a finished
     * thread from a running one.
     */
    public boolean stop;
    private BluetoothBase bluetoothBase;


    public ConnectThread(Context context, boolean retry, String address, Handler handler,
                         BluetoothBase bluetoothBase) {
        this.retry = retry;
        this.address = address;
        this.handler = handler;
        this.context = context;
        this.bluetoothBase = bluetoothBase;
        this.stop = false;
    }

    @Override
    public void run() {
        // An interrupted wait is only logged; the attempt still goes ahead unless stop was set.
        if (retry) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This is the only check, so a stop set after this point does not abort a connect already
        // in progress.
        if (stop) {
            return;
        }
        connect(address);
        stop = true;
    }

    public void connect(String address) {
        Tools.logd("开始连接: " + address);
        try {
            boolean ret = bluetoothBase.openTrans(context, address);
            if (ret) {
                handler.sendEmptyMessage(States.CONNECTED);
            } else {
                Tools.logd("连接失败");
                Message.obtain(handler, States.ERROR, address).sendToTarget();
            }
        } catch (Exception e) {
            Tools.logd("连接失败: " + e.getMessage());
            Message.obtain(handler, States.ERROR, address).sendToTarget();
        }
    }
}
