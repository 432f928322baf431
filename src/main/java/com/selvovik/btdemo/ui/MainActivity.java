/*
 * Screen for setting a device's WiFi credentials, IP settings and server domain, for showing the
 * values read back, and for sending three bundled sample print jobs. All requests go through the
 * presenter. Its results come back through the View callbacks, and each callback stores a field
 * and rebuilds the summary text with setInfo. initEventAndData gets the WifiManager that getSSid
 * uses on resume and asks the presenter for all current settings. Any connection state other than
 * connected closes the screen.
 */
package com.selvovik.btdemo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovik.btdemo.R;
import com.selvovik.btdemo.base.IBaseActivity;
import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;
import com.selvovik.btdemo.ui.mode.MainContract;
import com.selvovik.btdemo.ui.mode.MainPresenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends IBaseActivity<MainPresenter> implements MainContract.View {

    private EditText etSSid;
    private EditText etPwd;

    private EditText etIp;
    private EditText etMask;
    private EditText etWg;
    private EditText etDns;

    private AutoCompleteTextView etDomain;

    private RadioGroup radioGroup;

    private TextView tvInfo;

    /**
     * Last values reported through the View callbacks; they stay empty until the presenter reports
     * them.
     */
    private String ssid = "";
    private String pwd = "";

    private String ip = "";
    private String mask = "";
    private String wg = "";
    private String dns = "";

    private String domain = "";

    /**
     * -1 matches no case in getState or getMode, so both show the unknown label until a value is
     * reported.
     */
    private int state = -1;
    private int mode = -1;


    @Override
    protected MainPresenter onLoadPresenter() {
        return new MainPresenter(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true); // 显示返回按钮
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon only calls finish and does not go through onBackPressed, so
        // closeConnect is not called on this path.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        tvInfo = findViewById(R.id.tv_info);
        etSSid = findViewById(R.id.et_ssid);
        etPwd = findViewById(R.id.et_pwd);
        etIp = findViewById(R.id.et_ip);
        etMask = findViewById(R.id.et_mask);
        etWg = findViewById(R.id.et_wg);
        etDns = findViewById(R.id.et_dns);
        etDomain = findViewById(R.id.et_domain);
        radioGroup = findViewById(R.id.radioGroup);


        // The suggestions come from the static domains array declared further down.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, domains);
        etDomain.setAdapter(adapter);
        // Opens the suggestion list as soon as the field gains focus, without waiting for typed
        // text, and closes it when focus leaves.
        etDomain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Tools.loge("onFocusChange= " + hasFocus);
                if (hasFocus) {
                    if (!etDomain.isPopupShowing()) {
                        etDomain.showDropDown();
                    }
                } else {
                    etDomain.dismissDropDown();
                }
            }
        });
        // Shows the placeholder values before anything has been reported.
        setInfo();

    }

    /**
     * Rebuilds the whole summary from the fields each time, so each setter only has to update its
     * field and call this.
     */
    private void setInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("网络状态:" + getState(state) + "  ");
        sb.append("SSID:" + ssid + "  ");
        sb.append("PWD:" + pwd + "  ");

        sb.append("域名:" + domain + "  ");

        sb.append("IP模式:" + getMode(mode) + "  ");
        sb.append("IP:" + ip + "  ");
        sb.append("子网掩码:" + mask + "  ");
        sb.append("网关:" + wg + "  ");
        sb.append("DNS:" + dns + "  ");
        tvInfo.setText(sb.toString());
    }

    /**
     * Labels the reported network state 0 to 3; any other value, including the initial -1, gives
     * the unknown label.
     */
    private String getState(int state) {
        String str = "";
        switch (state) {
            case 0:
                str = "未配网";
                break;
            case 1:
                str = "已配置，未连接";
                break;
            case 2:
                str = "已连接";
                break;
            case 3:
                str = "WIFI";
                break;
            default:
                str = "未知";
                break;
        }
        return str;

    }

    /**
     * 0 is dynamic and 1 is fixed, the same values onClick passes to setIP.
     */
    private String getMode(int mode) {
        String str = "";
        switch (mode) {
            case 0:
                str = "动态IP";
                break;
            case 1:
                str = "固定IP";
                break;
            default:
                str = "未知";
                break;
        }
        return str;
    }

    @Override
    protected void initEventAndData() {

        // getSSid reads this manager each time the screen resumes.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Asks for every stored setting; the callbacks below store and show what is reported.
        getPresenter().getAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the SSID field with the phone's current network name on every resume, replacing
        // any typed text, and moves the cursor to the end.
        etSSid.setText(getSSid());
        etSSid.setSelection(etSSid.length());
    }

    private WifiManager mWifiManager;

    /**
     * If WifiInfo is null the result is empty. For example, "Office" with its quotes comes back as
     * Office, and a value of two characters or fewer is returned unchanged.
     */
    public String getSSid() {
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        String id = "";
        if (mWifiInfo != null) {
            id = mWifiInfo.getSSID();
        }
        // the system reports the SSID wrapped in quotes
        if (id.length() > 2 && id.charAt(0) == '"'
                && id.charAt(id.length() - 1) == '"') {
            return id.substring(1, id.length() - 1);
        } else {
            return id;
        }
    }

    /**
     * Closes the presenter's connection after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getPresenter().closeConnect();
    }


    private void showMsg(String msg) {
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Validation stops at the first empty required field, shows a prompt, focuses that field and
     * sends nothing. The password may be empty.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.bt_config_wifi) {
            String ssid = etSSid.getText().toString();
            if (TextUtils.isEmpty(ssid)) {
                showMsg("请输入WIFI名称");
                etSSid.requestFocus();
                return;
            }
            String pwd = etPwd.getText().toString();

            getPresenter().setWiFi(ssid, pwd);

        } else if (view.getId() == R.id.bt_config_ip) {
            // Anything other than the dynamic button being checked, including no selection, is
            // treated as fixed mode 1.
            int mode = (radioGroup.getCheckedRadioButtonId() == R.id.rb_dynamic) ? 0 : 1;
            if (mode == 0) {
                // Dynamic mode sends null for all four addresses.
                getPresenter().setIP(mode, null, null, null, null);
            } else {
                String ip = etIp.getText().toString();
                if (TextUtils.isEmpty(ip)) {
                    showMsg("请输入IP");
                    etIp.requestFocus();
                    return;
                }
                String mask = etMask.getText().toString();
                if (TextUtils.isEmpty(mask)) {
                    showMsg("请输入子网掩码");
                    etMask.requestFocus();
                    return;
                }
                String wg = etWg.getText().toString();
                if (TextUtils.isEmpty(wg)) {
                    showMsg("请输入网关");
                    etWg.requestFocus();
                    return;
                }

                String dns = etDns.getText().toString();
                if (TextUtils.isEmpty(dns)) {
                    showMsg("请输入DNS");
                    etDns.requestFocus();
                    return;
                }

                getPresenter().setIP(mode, ip, mask, wg, dns);
            }
        } else if (view.getId() == R.id.bt_config_domain) {
            String domain = etDomain.getText().toString();
            if (TextUtils.isEmpty(domain)) {
                showMsg("请输入域名：端口");
                etDomain.requestFocus();
                return;
            }

            getPresenter().setDomain(domain);
        } else if (view.getId() == R.id.bt_esc) {
            print(0);
        } else if (view.getId() == R.id.bt_png) {
            print(1);
        } else if (view.getId() == R.id.bt_html) {
            print(2);
        } else if (view.getId() == R.id.bt_read) {
            getPresenter().getAll();
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and returns them joined; the stream is left
     * open for the caller to close.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 0 sends the bytes of escprint.prn unchanged, 1 decodes 6.png to a bitmap, and any other
     * value reads piao.html as a string. On IOException the stack trace is printed and nothing is
     * sent.
     */
    private void print(int type) {

        try {
            if (type == 0) {
                InputStream in = getAssets().open("escprint.prn");
                byte[] b = toByteArray(in);
                getPresenter().printESC(b);
                in.close();
            } else if (type == 1) {
                InputStream in = getAssets().open("6.png");
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                getPresenter().printPNG(bitmap);
                in.close();
            } else {
                InputStream in = getAssets().open("piao.html");
                String data = getPresenter().convertStreamToString(in);
                getPresenter().printHTML(data);
                in.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Left empty, so print results have no effect on the screen.
     */
    @Override
    public void setPrintResult(int cmd, int result) {
    }

    /**
     * Any state other than CONNECTED shows a toast and closes the screen.
     */
    @Override
    public void onConnectState(int state) {
        if (state != States.CONNECTED) {
            Toast.makeText(this, "连接已断开", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onSendState(int state, int cmd, String msg) {

        showMsg(state == States.WRITE_OK ? "设置成功" : "设置失败");
    }

    /**
     * Suggestions for the domain field in host:port form, the format its empty-field prompt asks
     * for. The array is static, so it is set before initViews builds the adapter.
     */
    private static final String[] domains = new String[]{"print.alpha.example:80", "print.beta.example:80",};

    @Override
    public void setState(int state) {
        this.state = state;
        setInfo();
    }

    /**
     * Besides updating the summary, this fills the editing fields, so a later static-IP submit
     * starts from the reported values. Mode 0 checks the dynamic button and any other value checks
     * the static one.
     */
    @Override
    public void setIP(int mode, String ip, String mask, String wg, String dns) {
        this.mode = mode;
        this.ip = ip;
        this.mask = mask;
        this.wg = wg;
        this.dns = dns;
        setInfo();
        radioGroup.check(mode == 0 ? R.id.rb_dynamic : R.id.rb_static);
        etIp.setText(ip);
        etMask.setText(mask);
        etWg.setText(wg);
        etDns.setText(dns);
    }

    @Override
    public void setSSid(String ssid) {
        this.ssid = ssid;
        setInfo();
    }

    @Override
    public void setPwd(String pwd) {
        this.pwd = pwd;
        setInfo();
    }

    /**
     * Also puts the reported domain into the editable field, replacing any typed text.
     */
    @Override
    public void setDomain(String domain) {
        this.domain = domain;
        setInfo();
        etDomain.setText(domain);
    }
}
