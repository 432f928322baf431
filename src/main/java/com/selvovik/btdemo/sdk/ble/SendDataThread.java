/*
 * Serialises GATT operations for one connection on its own thread. Callers enqueue SendValue jobs
 * through sendData. run takes them one at a time and either switches notifications or writes the
 * data packet by packet, pausing between packets. Each write's outcome goes to the handler
 * together with the frame's command byte. closeSendThread sets the stop flag and interrupts the
 * blocked take, which ends the loop; after that, sendData refuses new jobs.
 */
package com.selvovik.btdemo.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Message;

import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Works one device's queue in order. BLEManage never starts it, so the constructor does. A write
 * goes out in 20-byte packets and is reported to the handler as 5, or 6 once a packet is refused.
 */
public class SendDataThread extends Thread {

    private static final int PACKET_SIZE = 20;
    //包间隔毫秒
    private static final int PACKET_GAP = 50;
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing it tells the
     * remote device whether to send notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The queue has no capacity set, so offer in practice fails only through the stop check in
     * sendData.
     */
    private LinkedBlockingQueue<SendValue> values = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private Handler handler;
    /**
     * volatile because closeSendThread sets it from another thread while run and sendData read it.
     */
    private volatile boolean stop = false;

    public SendDataThread(BluetoothGatt gatt, Handler handler) {
        this.gatt = gatt;
        this.handler = handler;
        // The fields are assigned before start, so run sees them; the thread is live as soon as
        // the constructor returns.
        start();
    }

    public boolean sendData(SendValue value) {
        // Jobs offered after stop are refused, and jobs still queued when the interrupt arrives
        // are never processed.
        return !stop && values.offer(value);
    }

    public boolean isStop() {
        return stop;
    }

    public void closeSendThread() {
        stop = true;
        // The interrupt wakes run out of take, or out of the sleep between packets, with
        // InterruptedException, which ends the loop.
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (!stop) {
                SendValue value = values.take();
                // The data constructor of SendValue leaves type at 0, so any type other than 1 is
                // treated as a write.
                if (value.type == 1) {
                    setNotification(value);
                } else {
                    write(value);
                }
            }
        } catch (InterruptedException e) {
            Tools.logd("send thread closed");
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(SendValue value) {
        BluetoothGattService service = gatt.getService(UUID.fromString(value.uuid));
        // Null when the device lacks the service or the characteristic; write and setNotification
        // both treat that as failure.
        return service == null ? null : service.getCharacteristic(UUID.fromString(value.fuuid));
    }

    private void write(SendValue value) throws InterruptedException {
        ResultData result = new ResultData(ResultData.WRITE, value.fuuid);
        result.mac = value.address;
        // The second byte of a frame is its command code. For example, a SET_DOMAIN frame starting
        // 1, 104 is reported with command 104; frames shorter than two bytes report 0.
        result.cmd = value.data.length > 1 ? value.data[1] : 0;
        BluetoothGattCharacteristic characteristic = getCharacteristic(value);
        // A missing characteristic sends nothing, and a refused packet stops the loop before the
        // next one. Empty data sends no packet and is reported as success when the characteristic
        // exists.
        boolean ok = characteristic != null;
        for (byte[] packet : Tools.fen(value.data, PACKET_SIZE)) {
            if (!ok) {
                break;
            }
            characteristic.setValue(packet);
            ok = gatt.writeCharacteristic(characteristic);
            // The pause follows every packet, so a three-packet write waits about 150 ms in total.
            Thread.sleep(PACKET_GAP);
        }
        Tools.logd("write " + value.data.length + " bytes: " + ok);
        // Message.obtain targets the handler, so the result is handled on the handler's thread
        // rather than this one.
        Message.obtain(handler, ok ? States.WRITE_OK : States.WRITE_ERROR, result).sendToTarget();
    }

    private void setNotification(SendValue value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(value);
        // setCharacteristicNotification only enables local delivery; the descriptor write below is
        // what tells the device to notify.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, value.open)) {
            Tools.logd("setNotification failed: " + value.fuuid);
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(value.open ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }
}
