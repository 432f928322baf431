/*
 * Checks that the bond receiver turns each bond-state broadcast into the matching listener call. A
 * listener records one word per callback, and the receiver is registered for the bond-state action
 * on the Robolectric application. Three broadcasts carrying BOND_BONDING, BOND_BONDED and
 * BOND_NONE are sent, plus one with no state. The recorded words are compared once the main looper
 * has run.
 */
package com.selvovik.btdemo.sdk.classic.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTDeviceBondReceiverTest {

    @Test
    public void forwardsEachBondStateToItsListener() {
        final List<String> heard = new ArrayList<>();
        BTDeviceBondReceiver receiver = new BTDeviceBondReceiver();
        receiver.setBtDeviceBondListener(new BTDeviceBondListener() {
            @Override
            public void onBTDeviceBonded() {
                heard.add("bonded");
            }

            @Override
            public void onBTDeviceBonding() {
                heard.add("bonding");
            }

            @Override
            public void onBTDeviceBondNone() {
                heard.add("none");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // The states are sent in this order so that the recorded list also proves each broadcast
        // is handled once, and in order.
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        // without a state nothing is forwarded
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // Sent broadcasts wait on the main looper, so without idling it the list would still be
        // empty.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("bonding", "bonded", "none"), heard);
    }
}
