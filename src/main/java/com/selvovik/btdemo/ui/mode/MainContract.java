/*
 * Declares the main screen's view, model and presenter roles for talking to one Bluetooth device.
 * The View receives connection state, send status and decoded device settings or print results.
 * Model and Presenter expose matching read, write and print requests, each returning a boolean.
 * Only View is public; Model and Presenter are package-private, so outside code can implement the
 * view but not the other two.
 */
package com.selvovik.btdemo.ui.mode;

import android.graphics.Bitmap;

import com.selvovik.btdemo.base.BaseContract;

public class MainContract {
    public interface View extends BaseContract.View {

        void onConnectState(int state);

        void onSendState(int cmdId, int state, String msg);

        void setState(int state);

        void setSSid(String ssid);

        void setPwd(String pwd);

        void setDomain(String domain);

        /**
         * cmd is the result command id the reply came back under, and result is the reply's first
         * byte.
         */
        void setPrintResult(int cmd, int result);

        /**
         * 设置IP
         */
        void setIP(final int mode, final String ip, final String mask, final String wg, final String dns);

    }

    interface Model extends BaseContract.Model {
        boolean readData();

        boolean getState();

        boolean getWiFiInfo();

        boolean getIP();

        boolean getDomain();

        /**
         * type is used directly as the read command id, so a caller passes a print-result command
         * id here.
         */
        boolean getPrintResult(int type);

        boolean setWiFi(String ssid, String pwd);

        boolean setIP(int mode, String ip, String mask, String wg, String dns);

        boolean setDomain(String domain);

        boolean retryConnect();

        boolean printESC(byte[] command);

        boolean printPNG(Bitmap bitmap);

        /**
         * Only the model declares this overload; MainPresenter adds a public method that forwards
         * to it.
         */
        boolean printPNG(byte[] png);

        boolean printHTML(String html);

        void closeConnect();

    }

    /**
     * Declares fewer operations than Model: retryConnect, closeConnect and printPNG(byte[]) are
     * not part of it.
     */
    interface Presenter extends BaseContract.Presenter<View> {

        boolean readData();

        boolean getState();

        boolean getWiFiInfo();

        boolean getIP();

        boolean getDomain();

        boolean getPrintResult(int type);

        boolean setWiFi(String ssid, String pwd);

        boolean setIP(int mode, String ip, String mask, String wg, String dns);

        boolean setDomain(String domain);

        boolean printESC(byte[] command);

        boolean printPNG(Bitmap bitmap);

        boolean printHTML(String html);

    }
}
