/*
 * Drives the main screen against StandInPrinter over Robolectric's Bluetooth LE. Each test first
 * connects as the launcher screen would, opens the screen and waits for its four opening requests
 * to be answered. It then clicks buttons and checks which toasts appear and what the printer holds
 * under each command number: 101 SSID, 102 password, 103 IP settings, 104 domain and 80-82 print
 * jobs. Host.waitFor runs the main thread while the app's Bluetooth threads work, so every
 * asynchronous check goes through it.
 */
package com.selvovik.btdemo.ui;

import static com.selvovik.btdemo.stubs.StandInPrinter.GB18030;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;

// native graphics, so that the picture is compressed as a phone compresses it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInPrinter printer;
    private MainActivity activity;

    /**
     * The address is both saved and connected to, as the launcher screen does, and the setup fails
     * if the printer never reports connected.
     */
    @Before
    public void connectPrinter() {
        // what the launcher screen does before it opens the main screen
        Host.bluetooth(true);
        printer = new StandInPrinter();
        BaseMode mode = new BaseMode(app);
        mode.saveMac(StandInPrinter.ADDRESS);
        mode.connect(StandInPrinter.ADDRESS);
        assertTrue(Host.waitFor(printer::connected));
    }

    /**
     * BLEManage is reached through getInstance, so whatever connection a test leaves behind is
     * released before the next test runs.
     */
    @After
    public void release() {
        BLEManage.getInstance(app).releaseAll();
    }

    /** Opens the main screen and waits until its four requests on open are written and reported. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four toasts mark the four opening requests as written and reported, and the later toast
        // counts in these tests build on this number.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 4));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private byte[] asset(String name) throws IOException {
        InputStream in = activity.getAssets().open(name);
        return MainActivity.toByteArray(in);
    }

    @Test
    public void openShowsWhatThePrinterHoldsAndThePhonesWifi() {
        printer.held.put(101, "Office".getBytes(GB18030));
        printer.held.put(102, "secret".getBytes(GB18030));
        // IP settings as the printer holds them: a mode byte, 1 for static, then four 4-byte
        // addresses in the order IP, mask, gateway and DNS.
        printer.held.put(103, new byte[]{1, (byte) 192, 0, 2, 10, (byte) 255, (byte) 255, (byte) 255, 0,
                (byte) 192, 0, 2, 1, (byte) 192, 0, 2, 53});
        // The phone's Wi-Fi name differs from the printer's, so the test can tell that the SSID
        // field is filled from the phone while the info line is filled from the printer.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        open();

        String info = ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
        assertEquals("网络状态:已配置，未连接  SSID:Office  PWD:secret  域名:  IP模式:固定IP  IP:192.0.2.10  "
                + "子网掩码:255.255.255.0  网关:192.0.2.1  DNS:192.0.2.53  ", info);
        assertEquals(R.id.rb_static, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        assertEquals("192.0.2.1", field(R.id.et_wg).getText().toString());
        assertEquals("HomeNet", field(R.id.et_ssid).getText().toString());
    }

    @Test
    public void setWifiWritesSsidThenPassword() {
        open();
        field(R.id.et_ssid).setText("");
        click(R.id.bt_config_wifi);
        // An empty SSID stops at a prompt toast, with focus moved to the field.
        assertEquals("请输入WIFI名称", ShadowToast.getTextOfLatestToast());
        assertTrue(field(R.id.et_ssid).hasFocus());

        field(R.id.et_ssid).setText("Office-5G");
        field(R.id.et_pwd).setText("pa55word");
        click(R.id.bt_config_wifi);
        // Seven toasts: four from opening, one from the empty-SSID prompt and two after the valid
        // click, the last of which is the success message.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 7));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Office-5G", printer.text(101));
        assertEquals("pa55word", printer.text(102));
        // Writing an SSID changes the printer's state from 0 to 1.
        assertEquals(1, printer.state());
    }

    @Test
    public void setIpNamesTheEmptyFieldThenSendsStaticOrDynamic() {
        open();
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).check(R.id.rb_static);
        field(R.id.et_ip).setText("192.0.2.10");
        click(R.id.bt_config_ip);
        assertEquals("请输入子网掩码", ShadowToast.getTextOfLatestToast());
        assertTrue(field(R.id.et_mask).hasFocus());
        // With the mask empty, the check stops before anything is sent under 103.
        assertFalse(printer.held.containsKey(103));

        field(R.id.et_mask).setText("255.255.255.0");
        field(R.id.et_wg).setText("192.0.2.1");
        field(R.id.et_dns).setText("192.0.2.53");
        click(R.id.bt_config_ip);
        // Full static settings arrive as one value of 1 + 4 * 4 = 17 bytes.
        assertTrue(Host.waitFor(() -> printer.held.containsKey(103)));
        assertArrayEquals(new byte[]{1, (byte) 192, 0, 2, 10, (byte) 255, (byte) 255, (byte) 255, 0,
                (byte) 192, 0, 2, 1, (byte) 192, 0, 2, 53}, printer.held.get(103));

        ((RadioGroup) activity.findViewById(R.id.radioGroup)).check(R.id.rb_dynamic);
        click(R.id.bt_config_ip);
        // Dynamic mode replaces the value with the single byte 0, so the wait is on its length.
        assertTrue(Host.waitFor(() -> printer.held.get(103).length == 1));
        assertEquals(0, printer.held.get(103)[0]);
    }

    @Test
    public void domainFieldOffersPresetsAndSendsTheChosenOne() {
        open();
        AutoCompleteTextView domain = (AutoCompleteTextView) activity.findViewById(R.id.et_domain);
        // Clicking with an empty domain shows a prompt and opens the suggestion list with its two
        // presets.
        click(R.id.bt_config_domain);
        assertEquals("请输入域名：端口", ShadowToast.getTextOfLatestToast());
        assertTrue(domain.isPopupShowing());
        assertEquals(2, domain.getAdapter().getCount());

        domain.setText(domain.getAdapter().getItem(1).toString());
        click(R.id.bt_config_domain);
        assertTrue(Host.waitFor(() -> printer.held.containsKey(104)));
        // The second preset is sent as text, host and port together.
        assertEquals("print.beta.example:80", printer.text(104));
    }

    @Test
    public void testPrintsReachThePrinter() throws IOException {
        open();
        click(R.id.bt_esc);
        click(R.id.bt_png);
        click(R.id.bt_html);
        // The three jobs go under 80, 81 and 82, and the test waits for 82, the last one clicked,
        // before reading any of them.
        assertTrue(Host.waitFor(() -> printer.held.containsKey(82)));

        assertArrayEquals(asset("escprint.prn"), printer.held.get(80));
        byte[] png = printer.held.get(81);
        // The picture job is decoded and checked by its size, 64 by 48, instead of being compared
        // byte for byte.
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
        assertEquals(new String(asset("piao.html"), "UTF-8"), printer.text(82));
    }

    @Test
    public void backDisconnects() {
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back both finishes the screen and closes the link to the printer.
        assertFalse(printer.connected());
    }

    @Test
    public void lostConnectionClosesTheScreen() {
        open();
        printer.dropConnection();
        // The result of the wait is ignored, and the assertions below report any failure instead.
        Host.waitFor(activity::isFinishing);
        assertEquals("连接已断开", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
