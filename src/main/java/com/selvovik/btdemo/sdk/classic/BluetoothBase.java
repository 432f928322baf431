/*
 * Opens, uses and closes a single RFCOMM socket to a remote device. openTrans closes any earlier
 * socket, connects a new one to the Serial Port Profile service and keeps its streams. sendData
 * writes through the kept output stream. closeTrans closes the socket and clears all three fields,
 * so the same object can be opened again.
 */
package com.selvovik.btdemo.sdk.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.selvovik.btdemo.sdk.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One Serial Port Profile (RFCOMM) link to a printer. Failures set MsgCode's last error code and
 * return false.
 */
public class BluetoothBase {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private InputStream ins;
    private OutputStream outs;

    public boolean openTrans(Context context, String address) {
        // A null or empty address is rejected before any socket work and gets its own error code.
        if (TextUtils.isEmpty(address)) {
            MsgCode.setLastErrorCode(MsgCode.ER_BT_ADDRESS_NULL);
            return false;
        }
        // Closing first means a second openTrans replaces the earlier link instead of leaving it
        // open.
        closeTrans();
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is made or fails, so openTrans must not be called on
            // the main thread.
            socket.connect();
            ins = socket.getInputStream();
            outs = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            Tools.logd("openTrans: " + e.getMessage());
            MsgCode.setLastErrorCode(MsgCode.ER_BT_CONNECT);
            // After a failed connect the fields are null again, leaving no half-open socket
            // behind.
            closeTrans();
            return false;
        }
    }

    public boolean sendData(byte[] data) {
        try {
            outs.write(data);
            outs.flush();
            return true;
        } catch (Exception e) {
            Tools.logd("sendData: " + e.getMessage());
            MsgCode.setLastErrorCode(MsgCode.ER_BT_SEND);
            return false;
        }
    }

    public InputStream getIns() {
        return ins;
    }

    public void closeTrans() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Tools.logd("closeTrans: " + e.getMessage());
            }
        }
        socket = null;
        ins = null;
        outs = null;
    }
}
