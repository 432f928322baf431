/*
 * Joins the main screen's view to a MainModel and handles the model's Bluetooth callbacks.
 * attachView creates the model and registers this presenter as its callback listener. Request
 * methods forward to the model and return whether the send succeeded. Replies arrive later in
 * onReceiveData, which picks a view setter by command id. Each callback checks getView() first, so
 * events arriving while no view is attached are dropped.
 */
package com.selvovik.btdemo.ui.mode;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvovik.btdemo.base.BasePresenter;
import com.selvovik.btdemo.command.CommandConstant;
import com.selvovik.btdemo.command.IPInfo;
import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainPresenter extends BasePresenter<MainContract.View, MainContract.Model> implements MainContract.Presenter, BlueToothListen {

    public MainPresenter(Context ctx) {
        super(ctx);
    }

    @Override
    public void attachView(MainContract.View baseView) {
        super.attachView(baseView);
        // A new model is built on every attach and this presenter is set as its listener, so
        // replies for its commands reach onReceiveData here.
        mModel = new MainModel(getContext());
        mModel.setBlueToothCallback(this);
    }

    public void closeConnect() {
        mModel.closeConnect();
    }

    /**
     * Fires the state, Wi-Fi, IP and data requests one after another and ignores their results;
     * the domain is not requested, and each answer arrives on its own in onReceiveData.
     */
    public void getAll() {
        getState();
        getWiFiInfo();
        getIP();
        readData();
    }

    @Override
    public boolean readData() {
        return mModel.readData();
    }

    @Override
    public boolean getState() {
        return mModel.getState();
    }

    @Override
    public boolean getWiFiInfo() {
        return mModel.getWiFiInfo();
    }

    @Override
    public boolean getIP() {
        return mModel.getIP();
    }

    @Override
    public boolean getDomain() {
        return mModel.getDomain();
    }

    @Override
    public boolean getPrintResult(int type) {
        return mModel.getPrintResult(type);
    }

    @Override
    public boolean setWiFi(String ssid, String pwd) {
        return mModel.setWiFi(ssid, pwd);
    }

    @Override
    public boolean setIP(int mode, String ip, String mask, String wg, String dns) {
        return mModel.setIP(mode, ip, mask, wg, dns);
    }

    @Override
    public boolean setDomain(String domain) {
        return mModel.setDomain(domain);
    }

    @Override
    public boolean printESC(byte[] command) {
        return mModel.printESC(command);
    }

    @Override
    public boolean printPNG(Bitmap bitmap) {
        return mModel.printPNG(bitmap);
    }

    public boolean printPNG(byte[] png) {
        return mModel.printPNG(png);
    }

    @Override
    public boolean printHTML(String html) {
        return mModel.printHTML(html);
    }

    /**
     * Reads line by line with the platform default charset, appending "\n" after each line, so
     * "a\r\nb" becomes "a\nb\n". An IOException is printed and whatever text was read so far is
     * returned. The stream is closed in finally even after a read failure.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public void onConnectState(int state, String msg) {
        // Only the state is passed on; msg is dropped.
        if (getView() != null) getView().onConnectState(state);
    }

    @Override
    public void onSendState(int state, int cmd, String msg) {
        Tools.loge("发送状态: " + state + " [" + cmd + " - " + msg + "]");
        if (getView() != null) getView().onSendState(state, cmd, msg);


    }

    @Override
    public void onReceiveData(int cmd, byte[] data, String msg) {
        if (getView() != null) {
            // Empty replies are ignored, which also keeps the data[0] reads below in bounds.
            if (data.length > 0) {
                if (cmd == CommandConstant.GET_STATE) {
                    // The first byte is widened as a signed value, so a reply byte 0xFF reaches
                    // the view as -1.
                    getView().setState(data[0]);
                } else if (cmd == CommandConstant.GET_SSID) {
                    // Decoded with the platform default charset, as are the password and domain
                    // replies below.
                    getView().setSSid(new String(data));
                } else if (cmd == CommandConstant.GET_PWD) {
                    getView().setPwd(new String(data));
                } else if (cmd == CommandConstant.GET_IP) {
                    // The raw reply is parsed into mode, address, mask, gateway and DNS fields
                    // before being handed to the view.
                    IPInfo info = CommandConstant.analysisNet(data);
                    getView().setIP(info.mode, info.ip, info.mask, info.wg, info.dns);
                } else if (cmd == CommandConstant.GET_DOMAIN) {
                    getView().setDomain(new String(data));
                } else if (cmd == CommandConstant.GET_ESC_PRINT_RESULT) {
                    // Each of the three print-result ids passes its own command id plus the first
                    // reply byte, so the view can tell which print job the status belongs to.
                    getView().setPrintResult(cmd, data[0]);
                } else if (cmd == CommandConstant.GET_ESC_PNG_RESULT) {
                    getView().setPrintResult(cmd, data[0]);
                } else if (cmd == CommandConstant.GET_ESC_HTML_RESULT) {
                    getView().setPrintResult(cmd, data[0]);
                }

            }


        }
    }
}
