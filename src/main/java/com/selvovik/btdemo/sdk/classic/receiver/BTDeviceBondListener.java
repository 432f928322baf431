package com.selvovik.btdemo.sdk.classic.receiver;

/**
 * BTDeviceBondReceiver calls one of these methods for each recognised bond state.
 */
public interface BTDeviceBondListener {
    /**
     * BOND_BONDED: 已配对
     */
    void onBTDeviceBonded();

    /**
     * BOND_BONDING: 配对中
     */
    void onBTDeviceBonding();

    /**
     * BOND_NONE: 未配对
     */
    void onBTDeviceBondNone();
}
