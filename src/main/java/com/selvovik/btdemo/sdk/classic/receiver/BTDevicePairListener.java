/*
 * Single callback, named for a Bluetooth device starting to pair.
 */
package com.selvovik.btdemo.sdk.classic.receiver;

public interface BTDevicePairListener {
    //蓝牙设备开始配对
    public void onDevicePair();
}
