/*
 * Drives BLEManage against a test printer under Robolectric and checks its reports through a Heard
 * recorder. Before each test, Bluetooth is switched on, a fresh printer is in range and the shared
 * manager reports to a new recorder; afterwards the manager is released. The tests cover reusing a
 * ready connection and a missing service. They also cover packet splitting, rejoining a reply
 * split over notifications and several frames in one notification. The rest check failure
 * reporting on the main thread, reconnecting and closing.
 */
package com.selvovik.btdemo.sdk.ble;

import static com.selvovik.btdemo.stubs.StandInPrinter.ADDRESS;
import static com.selvovik.btdemo.stubs.StandInPrinter.GB18030;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.selvovik.btdemo.Heard;
import com.selvovik.btdemo.command.CommandConstant;
import com.selvovik.btdemo.stubs.Host;
import com.selvovik.btdemo.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEManageTest {

    private static final String OTHER_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = new Heard();
    private StandInPrinter printer;
    private BLEManage ble;

    @Before
    public void printerInRange() {
        Host.bluetooth(true);
        printer = new StandInPrinter();
        ble = BLEManage.getInstance(app);
        ble.setBlueToothCallback(heard);
    }

    @After
    public void release() {
        ble.releaseAll();
    }

    private void connect() {
        assertTrue(ble.connectDevice(ADDRESS));
        // Connecting finishes asynchronously, so success is judged by the report rather than by
        // the return value.
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 3 连接成功")));
    }

    @Test
    public void aReadyPrinterIsReportedAtOnceWithoutANewConnection() {
        connect();
        // A second connect to a ready device reports the already-connected message at once. The
        // single GATT client on the device shows no new connection was opened.
        assertTrue(ble.connectDevice(ADDRESS));
        assertEquals("state 3 已连接:" + ADDRESS, heard.lines.get(heard.lines.size() - 1));
        assertEquals(1, shadowOf(printer.device).getBluetoothGatts().size());
    }

    @Test
    public void aDeviceWithoutThePrinterServiceFailsToConnect() {
        // With the printer offering a different service, connecting ends in a failure report, and
        // sendData afterwards refuses that address.
        printer.serviceId = UUID.fromString(OTHER_SERVICE);
        assertTrue(ble.connectDevice(ADDRESS));
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 10 未找到服务ID")));
        assertFalse(ble.sendData(ADDRESS, CommandConstant.getReadCommand(CommandConstant.GET_STATE)));
    }

    @Test
    public void aWriteGoesOutIn20BytePacketsAndIsReported() {
        connect();
        // 43 characters plus the 5-byte header make 48 bytes, which go out as packets of 20, 20
        // and 8.
        String domain = "print.alpha.example:80/registration/0123456";
        assertTrue(ble.sendData(ADDRESS, CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, domain)));
        // State 5 with command 104 is the success report for this SET_DOMAIN frame.
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 5 104")));
        assertEquals(3, printer.packets.size());
        assertEquals(20, printer.packets.get(1).length);
        assertEquals(domain.length() + 5 - 40, printer.packets.get(2).length);
        assertEquals(domain, printer.text(104));
    }

    @Test
    public void aWriteToAServiceTheDeviceLacksIsReportedFailed() {
        connect();
        // This sendData overload names the service explicitly. The device lacks it, so the write
        // fails before any packet and is reported as 6.
        assertTrue(ble.sendData(OTHER_SERVICE, CommandConstant.WRITE_CID, ADDRESS, CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, "x")));
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 6 104")));
        assertTrue(printer.packets.isEmpty());
    }

    @Test
    public void aReplySplitAcrossNotificationsIsReportedOnceWhole() {
        String ssid = "Printer-Office-Floor-3-Room-12";
        // held is what the printer replies for this command. The 30-byte name makes the reply long
        // enough to arrive in more than one notification.
        printer.held.put(CommandConstant.SET_SSID, ssid.getBytes(GB18030));
        connect();
        // Reading is set up on the read characteristic before the request is sent, so the reply
        // can come back as notifications.
        assertTrue(ble.readData(ADDRESS, CommandConstant.SID, CommandConstant.READ_CID));
        assertTrue(ble.sendData(ADDRESS, CommandConstant.getReadCommand(CommandConstant.GET_SSID)));
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 5 101")));
        // A single receive line shows the parts were joined before being reported.
        assertEquals(1, heard.lines.stream().filter(h -> h.startsWith("receive")).count());
        assertTrue(heard.lines.contains("receive 101 " + Arrays.toString(ssid.getBytes(GB18030))));
    }

    @Test
    public void everyWholeFrameInANotificationIsReported() {
        connect();
        BluetoothGatt gatt = shadowOf(printer.device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(CommandConstant.SID))
                .getCharacteristic(UUID.fromString(CommandConstant.READ_CID));
        // One notification carries two frames: 100 with one data byte 1, then 104 with 130 bytes.
        // 130 is written as a signed byte, so the parser has to read the length unsigned.
        byte[] domain = new byte[130];
        Arrays.fill(domain, (byte) 'd');
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(new byte[]{100, 1, 1, 104, (byte) 130}, 0, 5);
        frames.write(domain, 0, domain.length);
        characteristic.setValue(frames.toByteArray());
        // The callback is invoked directly on the test thread. Draining the main looper then lets
        // the posted reports reach the recorder.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.lines.contains("receive 100 [1]"));
        assertTrue(heard.lines.contains("receive 104 " + Arrays.toString(domain)));
    }

    @Test
    public void aFailedAttemptIsReportedOnTheMainThread() throws InterruptedException {
        connect();
        BluetoothGatt gatt = shadowOf(printer.device).getBluetoothGatts().get(0);
        ble.retryCount = 3;
        // Status 133 with a disconnect arrives on a separate thread, as GATT callbacks do on a
        // binder thread. The failure is heard only after the main looper runs, which shows the
        // report was posted there.
        Thread binder = new Thread(() -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        binder.start();
        binder.join();
        assertFalse(heard.lines.contains("state 10 连接失败"));
        ShadowLooper.idleMainLooper();
        assertTrue(heard.lines.contains("state 10 连接失败"));
    }

    @Test
    public void aReconnectedPrinterTakesWritesAgain() {
        connect();
        assertTrue(ble.sendData(ADDRESS, CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, "a")));
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 5 104")));
        // After the link drops, a fresh connect must bring back a working send path; the printer's
        // stored text is the second write's.
        printer.dropConnection();
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 4 连接已断开")));
        heard.lines.clear();
        connect();
        assertTrue(ble.sendData(ADDRESS, CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, "b")));
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 5 104")));
        assertEquals("b", printer.text(104));
    }

    @Test
    public void aClosedConnectionTakesNoMoreData() {
        connect();
        // The disconnect report is delivered through the main looper, hence the idle before
        // checking.
        ble.closeConnected(ADDRESS);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.lines.contains("state 4 连接已断开"));
        assertFalse(printer.connected());
        assertFalse(ble.sendData(ADDRESS, CommandConstant.getReadCommand(CommandConstant.GET_STATE)));
    }
}
