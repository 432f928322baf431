/*
 * Declares what a BLE manager offers: adapter checks and switching, scanning, connecting and
 * closing by address, writes, and turning notifications on or off, plus releaseAll to free
 * everything it holds.
 */
package com.selvovik.btdemo.sdk.ble;

public interface IBle {

    public boolean checkDev();

    public boolean isOpen();

    public boolean open(boolean enable);

    public void searchDevices(int timeout);

    public void stopSearch();

    public boolean connectDevice(String address);

    public void cancelConnect(String address);

    public void closeConnected(String address);

    public boolean sendData(String address, byte[] datas);

    public boolean sendData(String uuid, String fuuid, String address, byte[] datas);

    public boolean readData(String address, String uuid, String fuuid);

    public boolean setNotification(String address, boolean open);

    public boolean setNotification(String address, String uuid, String fuuid, boolean open);

    public void releaseAll();

}
