/*
 * Reports send results, received data and connection changes per device MAC, using state codes
 * from States.
 */
package com.selvovik.btdemo.sdk;

public interface BlueToothListen {

    //发送数据写操作回调-状态在States中
    void onSendState(int state,int commandType,String mac);

    //接收数据回调-状态在States中
    void onReceiveData(int state,byte[] data,String mac);

    //蓝牙连接状态
    void onConnectState(int state,String mac);



}
