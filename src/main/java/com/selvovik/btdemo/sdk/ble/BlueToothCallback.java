package com.selvovik.btdemo.sdk.ble;

/**
 * Not used by BLEManage, which reports through BlueToothListen.
 */
public interface BlueToothCallback {

    /**
     * 连接状态
     *
     * @param code 状态码
     * @param msg  连接信息
     */
    void onBleConnectState(int code, String msg);

    /**
     * 接收到的数据
     *
     * @param cmd   指令
     * @param uuid  服务ID
     * @param datas 接收到的数据
     */
    void onReceiveData(int cmd, String uuid, byte[] datas);

}
