/*
 * Relays Android bond-state broadcasts to an optional listener, calling onBTDeviceBonded,
 * onBTDeviceBonding or onBTDeviceBondNone for BOND_BONDED, BOND_BONDING and BOND_NONE, and only
 * logging when no listener is set.
 */
package com.selvovik.btdemo.sdk.classic.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvovik.btdemo.sdk.util.Tools;

public class BTDeviceBondReceiver extends BroadcastReceiver {

    /**
     * Null until set; every callback is guarded by a null check.
     */
    public BTDeviceBondListener btDeviceBondListener;

    public void setBtDeviceBondListener(BTDeviceBondListener btDeviceBondListener) {
        this.btDeviceBondListener = btDeviceBondListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACTION_BOND_STATE_CHANGED is handled; a null action makes the String switch throw
        // NullPointerException.
        switch (action) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // A missing extra yields -1, which matches none of the three states, so nothing is
                // called.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (state == BluetoothDevice.BOND_BONDED) {//已配对
                    Tools.logd("BTDeviceBondReceiver -> bt device bonded");
                    if (btDeviceBondListener != null) {
                        btDeviceBondListener.onBTDeviceBonded();
                    }
                } else if (state == BluetoothDevice.BOND_BONDING) {//配对中
                    Tools.logd("BTDeviceBondReceiver -> bluetooth device bonding");
                    if (btDeviceBondListener != null) {
                        btDeviceBondListener.onBTDeviceBonding();
                    }
                } else if (state == BluetoothDevice.BOND_NONE) {//未配对
                    Tools.logd("BTDeviceBondReceiver -> bluetooth device none bond");
                    if (btDeviceBondListener != null) {
                        btDeviceBondListener.onBTDeviceBondNone();
                    }
                }
                break;
        }
    }
}
