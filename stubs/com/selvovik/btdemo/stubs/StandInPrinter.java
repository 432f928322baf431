package com.selvovik.btdemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.selvovik.btdemo.command.CommandConstant;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: a plain stand-in for the Wi-Fi printer (a device, not rebuilt), for use under
 * Robolectric. It is a BLE peripheral that the phone's LE scan finds; on a connection it offers
 * the SID service with the WRITE_CID characteristic (write and notify) and reports connected. It
 * joins the written packets into frames (01, cmd, 3-byte length, payload and 02, cmd), keeps what
 * is written, and answers each read request 100 to 104 with notifications (cmd, len, payload)
 * built from what it holds. Its state is 0 until a Wi-Fi name is written, then 1.
 */
public class StandInPrinter {

    public static final String NAME = "WiFi-Printer";
    public static final String ADDRESS = "0C:DC:7E:5A:10:01";
    public static final Charset GB18030 = Charset.forName("GB18030");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_SIZE = 20;

    public final BluetoothDevice device;
    /** The service it offers; another UUID makes a device without the printer's service. */
    public UUID serviceId = UUID.fromString(CommandConstant.SID);
    /** What it holds, by command: SSID, password, IP info, domain and the last print job of each kind. */
    public final Map<Integer, byte[]> held = new ConcurrentHashMap<>();
    /** Every packet written to it, in order, each added once it is taken in and answered. */
    public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private BluetoothGatt gatt;

    /** Puts the printer in range of the phone's LE scan (the phone's Bluetooth must be on). */
    public StandInPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -45, 0L));
    }

    public String text(int cmd) {
        byte[] b = held.get(cmd);
        return b == null ? null : new String(b, GB18030);
    }

    public int state() {
        return held.containsKey(CommandConstant.SET_SSID) ? 1 : 0;
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The connection drops, as when the printer is switched off. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CommandConstant.WRITE_CID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Passes the phone's callbacks on, and takes what the phone writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (shadowOf(g).isClosed()) {
                return;// a closed link carries nothing
            }
            byte[] packet = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            receive(g, c, packet);
        }

        private synchronized void receive(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] packet) {
            buffer.write(packet, 0, packet.length);
            byte[] b = buffer.toByteArray();
            int used = 0;
            while (used < b.length) {
                int left = b.length - used;
                if (b[used] == 2 && left >= 2) {
                    answer(g, c, b[used + 1] & 0xff);
                    used += 2;
                } else if (b[used] == 1 && left >= 5) {
                    int len = ((b[used + 2] & 0xff) << 16) | ((b[used + 3] & 0xff) << 8) | (b[used + 4] & 0xff);
                    if (left < 5 + len) {
                        break;
                    }
                    held.put(b[used + 1] & 0xff, Arrays.copyOfRange(b, used + 5, used + 5 + len));
                    used += 5 + len;
                } else if (b[used] == 1 || b[used] == 2) {
                    break;
                } else {
                    used = b.length;
                }
            }
            buffer.reset();
            buffer.write(b, used, b.length - used);
            packets.add(packet);
        }

        private void answer(BluetoothGatt g, BluetoothGattCharacteristic c, int cmd) {
            byte[] payload;
            if (cmd == CommandConstant.GET_STATE) {
                payload = new byte[]{(byte) state()};
            } else if (cmd >= CommandConstant.GET_SSID && cmd <= CommandConstant.GET_DOMAIN) {
                payload = held.containsKey(cmd) ? held.get(cmd) : new byte[0];
            } else {
                return;
            }
            byte[] reply = new byte[payload.length + 2];
            reply[0] = (byte) cmd;
            reply[1] = (byte) payload.length;
            System.arraycopy(payload, 0, reply, 2, payload.length);
            for (int i = 0; i < reply.length; i += NOTIFY_SIZE) {
                c.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + NOTIFY_SIZE)));
                app.onCharacteristicChanged(g, c);
            }
        }
    }
}
