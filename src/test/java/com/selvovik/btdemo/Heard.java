/*
 * Lets tests assert on callbacks as plain strings such as send 5 104, receive 101 [79, 75] or
 * state 3 连接成功. In connection states, the argument named mac carries the message text.
 */
package com.selvovik.btdemo;

import com.selvovik.btdemo.sdk.BlueToothListen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records what a Bluetooth manager reports, a line a report. */
public class Heard implements BlueToothListen {

    public final List<String> lines = new ArrayList<>();

    @Override
    public void onSendState(int state, int commandType, String mac) {
        // The device address is not recorded, so reports from different devices produce identical
        // lines.
        lines.add("send " + state + " " + commandType);
    }

    @Override
    public void onReceiveData(int state, byte[] data, String mac) {
        lines.add("receive " + state + " " + Arrays.toString(data));
    }

    @Override
    public void onConnectState(int state, String mac) {
        lines.add("state " + state + " " + mac);
    }
}
