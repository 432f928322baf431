/*
 * Carries one data event from the BLE layer to listeners: command, payload, characteristic UUID,
 * device address, and a type that is READ or WRITE. Fields are public and are set directly after
 * construction.
 */
package com.selvovik.btdemo.sdk.ble;

import java.util.Arrays;

public class ResultData {

    /**
     * 发送数据
     */
    public static int WRITE = 0;

    /**
     * 接收数据
     */
    public static int READ = 1;

    public int cmd;

    public String uuid;

    public byte[] value;

    public String mac;

    public int type;

    public ResultData(int type, String uuid, byte[] value) {
        this.uuid = uuid;
        this.value = value;
        this.type = type;
    }

    public ResultData(int type, String uuid) {
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public String toString() {
        return "ResultData{" +
                "uuid=" + uuid +
                ", value=" + Arrays.toString(value) +
                ", type=" + type +
                '}';
    }
}
