package com.selvovik.btdemo.sdk.classic;

/**
 * @Description: 蓝牙功能接口类
 */

public interface IBlueTooth {
    /**
     * 检测设备
     */
    boolean checkDev();

    /**
     * 查看蓝牙是否已打开
     */
    boolean isOpen();

    /**
     * 设置打开或关闭蓝牙
     */
    boolean open(boolean val);

    /**
     * 搜索设备
     *
     * @param time 搜索时长
     */
    void searchDevices(int time);

    /**
     * 停止搜索设备
     */
    void stopSearch();

    /**
     * 建立连接
     */
    boolean connectDevice(String deviceId);

    /**
     * 取消连接
     */
    void cancelConnect(String deviceId);

    /**
     * 关闭连接
     */
    void closeConnected(String deviceId);

    /**
     * 发送数据
     */
    boolean sendData(String deviceId, byte[] value);

    /**
     * 读取数据
     */
    boolean readData(String deviceId);

    /**
     * 销毁
     */
    void releaseAll();
}
