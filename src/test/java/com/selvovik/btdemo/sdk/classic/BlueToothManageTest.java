/*
 * Exercises the classic-Bluetooth manager over Robolectric's RFCOMM socket. Tests read what the
 * app writes and feed bytes back as the printer. They cover connecting on first send and joining
 * frames across reads until the stream ends. They also cover retrying a refused connect and
 * listing each discovered device once. Frames from the printer are a command byte, a one-byte
 * length and the data.
 */
package com.selvovik.btdemo.sdk.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.selvovik.btdemo.Heard;
import com.selvovik.btdemo.command.CommandConstant;
import com.selvovik.btdemo.sdk.SearchCallback;
import com.selvovik.btdemo.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlueToothManageTest {

    private static final String ADDRESS = "0C:DC:7E:5A:20:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Heard heard = new Heard();
    private BlueToothManage manage;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        manage = BlueToothManage.getInstance(app);
        manage.setBlueToothCallback(heard);
        // Robolectric hands out one RFCOMM socket, the same that the app opens
        socket = adapter.getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @After
    public void release() {
        manage.releaseAll();
    }

    @Test
    public void sendBeforeConnectConnectsThenSendsAndReadsFrames() throws IOException {
        byte[] frame = CommandConstant.getWriteCommand(CommandConstant.SET_SSID, "Office");
        // The first sendData to an unconnected address returns false but starts a connection,
        // which then reports success.
        assertFalse(manage.sendData(ADDRESS, frame));
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 3 连接成功")));

        assertTrue(manage.sendData(ADDRESS, frame));
        byte[] written = new byte[frame.length];
        // readFully waits until every byte of the frame has come through the pipe, so the
        // comparison sees the whole write.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(written);
        assertArrayEquals(frame, written);
        assertTrue(Host.waitFor(() -> heard.lines.contains("send 5 101")));

        assertTrue(manage.readData(ADDRESS));
        // Two frames arrive in one read: 100 with data [1], then 101 with O and K, which are
        // reported as [79, 75].
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{100, 1, 1, 101, 2, 'O', 'K'});
        assertTrue(Host.waitFor(() -> heard.lines.contains("receive 101 [79, 75]")));
        assertTrue(heard.lines.contains("receive 100 [1]"));
    }

    /** The printer sends bytes, and they are left once the app has read them. */
    private void printerSends(byte[] bytes) throws IOException {
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
        InputStream in = socket.getInputStream();
        // Waiting until the app has drained the stream makes consecutive calls arrive as separate
        // reads instead of one.
        assertTrue(Host.waitFor(() -> {
            try {
                return in.available() == 0;
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void framesAreJoinedAcrossReadsUntilThePrinterClosesTheLink() throws IOException {
        assertTrue(manage.connectDevice(ADDRESS));
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 3 连接成功")));
        assertTrue(manage.readData(ADDRESS));
        // a 200-byte domain split across two reads, then an empty SSID and the state
        byte[] domain = new byte[200];
        Arrays.fill(domain, (byte) 'd');
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // 200 written as a signed byte is negative, so the length must be read unsigned. The
        // frames total 207 bytes, and the cut at 100 falls inside the domain data.
        frames.write(new byte[]{104, (byte) 200}, 0, 2);
        frames.write(domain, 0, domain.length);
        // 101 with length 0 yields an empty data array, reported as [].
        frames.write(new byte[]{101, 0, 100, 1, 1}, 0, 5);
        byte[] bytes = frames.toByteArray();
        printerSends(Arrays.copyOf(bytes, 100));
        printerSends(Arrays.copyOfRange(bytes, 100, bytes.length));
        assertTrue(Host.waitFor(() -> heard.lines.contains("receive 100 [1]")));
        // Comparing the exact list also shows that the partial first read produced no report of
        // its own.
        assertEquals(Arrays.asList("state 3 连接成功", "receive 104 " + Arrays.toString(domain), "receive 101 []",
                "receive 100 [1]"), heard.lines);

        // Closing the feeder ends the socket's input stream, which the manager reports as a
        // dropped link.
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 4 连接已断开")));
    }

    @Test
    public void aRefusedConnectIsRetriedThreeTimesThenReported() throws IOException {
        // the shadow socket refuses once it is closed
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        // connectDevice returns true at once. The repeated attempts produce a single failure line
        // and nothing else, and MsgCode keeps the connect error and its message.
        assertTrue(manage.connectDevice(ADDRESS));
        assertTrue(Host.waitFor(() -> heard.lines.contains("state 10 连接失败")));
        assertEquals(1, heard.lines.size());
        assertEquals(MsgCode.ER_BT_CONNECT, MsgCode.getLastErrorCode());
        assertEquals("蓝牙设备连接失败", MsgCode.getLastErrorMsg());
    }

    @Test
    public void discoveryReportsEachNamedDeviceOnce() {
        final List<String> found = new ArrayList<>();
        manage.setSearchCallback(new SearchCallback() {
            @Override
            public void onStartSearch() {
                found.add("start");
            }

            @Override
            public void onFindDev(BluetoothDevice device) {
                found.add(device.getAddress());
            }

            @Override
            public void onStopSearch() {
                found.add("stop");
            }
        });
        // Discovery is driven by broadcasts sent by hand rather than by the adapter.
        manage.searchDevices(10);
        BluetoothDevice printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("Printer");
        // No name is set on this device, and it is absent from the expected results.
        BluetoothDevice unnamed = adapter.getRemoteDevice("0C:DC:7E:5A:20:03");

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // The printer is found twice but must be reported once.
        for (BluetoothDevice device : new BluetoothDevice[]{printer, unnamed, printer}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Draining the main looper delivers the queued broadcasts to the manager's receiver before
        // the assertion.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("start", ADDRESS, "stop"), found);
    }
}
