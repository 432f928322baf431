/*
 * Holds one queued job. The four-argument constructor leaves type at 0 and open false, which makes
 * a write. The five-argument one leaves data null and is used for a notification switch.
 */
package com.selvovik.btdemo.sdk.ble;

/**
 * One job for SendDataThread: bytes to write (type 0), or a notification switch (type 1).
 */
public class SendValue {

    public int type;

    /**
     * uuid names the service and fuuid the characteristic; both are parsed with UUID.fromString.
     */
    public String uuid;

    public String fuuid;

    public String address;

    public byte[] data;

    public boolean open;

    public SendValue(String uuid, String fuuid, String address, byte[] data) {
        this.uuid = uuid;
        this.fuuid = fuuid;
        this.address = address;
        this.data = data;
    }

    public SendValue(int type, String uuid, String fuuid, String address, boolean open) {
        this.type = type;
        this.uuid = uuid;
        this.fuuid = fuuid;
        this.address = address;
        this.open = open;
    }
}
