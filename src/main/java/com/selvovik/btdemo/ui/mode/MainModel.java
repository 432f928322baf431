/*
 * Turns each main-screen request into a command byte array from CommandConstant and sends it to a
 * single device with the inherited sendData. Read requests use getReadCommand with a command id.
 * Writes use getWriteCommand with a string, byte array or bitmap payload, or getWriteIP for the
 * network settings. A method's boolean is only the result of the send; reply data does not come
 * back through these methods but through the callback the presenter registers with
 * setBlueToothCallback.
 */
package com.selvovik.btdemo.ui.mode;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvovik.btdemo.base.BaseMode;
import com.selvovik.btdemo.command.CommandConstant;

public class MainModel extends BaseMode implements MainContract.Model {

    /**
     * Read once from getMac in the constructor and reused by every command, so one model addresses
     * the same device throughout its life.
     */
    private String mac;

    public MainModel(Context ctx) {
        super(ctx);
        mac = getMac();
    }

    @Override
    public boolean readData() {
        // Delegates to the inherited overload that takes the device address.
        return readData(mac);
    }

    @Override
    public boolean getState() {
        byte[] command = CommandConstant.getReadCommand(CommandConstant.GET_STATE);
        return sendData(mac, command);
    }

    @Override
    public boolean getWiFiInfo() {
        // Sends two reads in order; the password is requested only if the SSID send succeeded, so
        // true means both sends went out.
        byte[] command0 = CommandConstant.getReadCommand(CommandConstant.GET_SSID);
        boolean state = sendData(mac, command0);
        if (state) {
            byte[] command1 = CommandConstant.getReadCommand(CommandConstant.GET_PWD);
            return sendData(mac, command1);
        }
        return false;
    }

    @Override
    public boolean getIP() {
        byte[] command = CommandConstant.getReadCommand(CommandConstant.GET_IP);
        return sendData(mac, command);
    }

    @Override
    public boolean getDomain() {
        byte[] command = CommandConstant.getReadCommand(CommandConstant.GET_DOMAIN);
        return sendData(mac, command);
    }

    @Override
    public boolean getPrintResult(int type) {
        byte[] command = CommandConstant.getReadCommand(type);
        return sendData(mac, command);
    }

    @Override
    public boolean setWiFi(String ssid, String pwd) {
        // The password is written only after the SSID write succeeded; if the SSID send fails, no
        // password command is sent and false is returned.
        byte[] command = CommandConstant.getWriteCommand(CommandConstant.SET_SSID, ssid);
        boolean state = sendData(mac, command);
        if (state) {
            byte[] command1 = CommandConstant.getWriteCommand(CommandConstant.SET_PWD, pwd);
            return sendData(mac, command1);
        }
        return false;
    }

    @Override
    public boolean setIP(int mode, String ip, String mask, String wg, String dns) {
        byte[] command = CommandConstant.getWriteIP(mode, ip, mask, wg, dns);
        return sendData(mac, command);
    }

    @Override
    public boolean setDomain(String domain) {
        byte[] command = CommandConstant.getWriteCommand(CommandConstant.SET_DOMAIN, domain);
        return sendData(mac, command);
    }

    @Override
    public boolean retryConnect() {
        // Has no payload of its own, so an empty array is passed to getWriteCommand.
        byte[] command = CommandConstant.getWriteCommand(CommandConstant.SET_RETRY_CONNECT, new byte[0]);
        return sendData(mac, command);
    }

    @Override
    public boolean printESC(byte[] command) {
        // Wraps the caller's raw ESC bytes as the payload of a print command rather than sending
        // them as-is.
        byte[] w = CommandConstant.getWriteCommand(CommandConstant.SET_ESC_PRINT, command);
        return sendData(mac, w);
    }

    @Override
    public boolean printPNG(Bitmap bitmap) {
        byte[] w = CommandConstant.getWriteCommand(CommandConstant.SET_PNG_PRINT, bitmap);
        return sendData(mac, w);
    }

    @Override
    public boolean printPNG(byte[] png) {
        byte[] w = CommandConstant.getWriteCommand(CommandConstant.SET_PNG_PRINT, png);
        return sendData(mac, w);
    }

    @Override
    public boolean printHTML(String html) {
        byte[] w = CommandConstant.getWriteCommand(CommandConstant.SET_HTML_PRINT, html);
        return sendData(mac, w);
    }

    @Override
    public void closeConnect() {
        // Closes the link to the same address that all commands used.
        disConnect(mac);
    }
}
