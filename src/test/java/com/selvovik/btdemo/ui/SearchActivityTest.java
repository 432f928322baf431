/*
 * Checks the device search screen against StandInPrinter, whose constructor puts it into the LE
 * scanner's results. Starting the screen and idling the main thread lists the printer, a repeated
 * advertisement adds no second entry, and after SEARCH_TIME seconds the scan stops with a toast.
 * Tapping the entry connects to the printer. A connection that finds the printer's service saves
 * the address and starts the main screen, while one that does not shows a message and does
 * neither.
 */
package com.selvovik.btdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.widget.ListView;

import com.selvovik.btdemo.R;
import com.selvovik.btdemo.base.BaseMode;
import com.selvovik.btdemo.sdk.ble.BLEManage;
import com.selvovik.btdemo.stubs.Host;
import com.selvovik.btdemo.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPrinter printer;
    private SearchActivity activity;
    private ListView devices;

    @Before
    public void printerInRange() {
        Host.bluetooth(true);
        printer = new StandInPrinter();
    }

    @After
    public void release() {
        BLEManage.getInstance(app).releaseAll();
    }

    private void start() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The list is read only after the main looper has run the work queued during setup.
        ShadowLooper.idleMainLooper();
        devices = (ListView) activity.findViewById(R.id.lv_devices);
    }

    @Test
    public void scanListsThePrinterOnceAndEnds() {
        start();
        assertEquals(1, devices.getCount());
        // Each entry reads the name, a newline, then the address.
        assertEquals("WiFi-Printer\n" + StandInPrinter.ADDRESS, devices.getItemAtPosition(0));

        // the printer advertises again while the scan runs
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Every callback the scanner holds receives the same device again, as a second
            // advertisement would deliver it.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(printer.device, null, -40, 1L));
        }
        ShadowLooper.idleMainLooper();
        // There is still one entry, because a device already listed is not added twice, and no
        // toast is shown while the scan runs.
        assertEquals(1, devices.getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Advancing the clock by the full search time ends the scan: the end toast shows and no
        // scan callback stays registered.
        ShadowLooper.idleMainLooper(SearchActivity.SEARCH_TIME, TimeUnit.SECONDS);
        assertEquals("搜索结束", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffIsToldAndNothingIsScanned() {
        Host.bluetooth(false);
        start();
        // With Bluetooth off, the screen prompts the user to turn it on and lists nothing.
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertEquals(0, devices.getCount());
    }

    @Test
    public void tappingThePrinterSavesItsAddressAndOpensTheMainScreen() {
        start();
        devices.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog shows while connecting and is gone once the main screen has been started.
        assertTrue(dialog.isShowing());

        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The tapped printer's address is saved through BaseMode.
        assertEquals(StandInPrinter.ADDRESS, new BaseMode(app).getMac());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedConnectionShowsItsMessageAndOpensNothing() {
        // A different primary service UUID means the connection finds no printer service.
        printer.serviceId = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        start();
        devices.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(Host.waitFor(() -> "未找到服务ID".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No address is saved when the connection fails.
        assertEquals("", new BaseMode(app).getMac());
    }
}
