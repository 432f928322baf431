/*
 * Keeps one process-wide last-error code that code elsewhere sets after a failure and reads back
 * either as the number or as a Chinese message. getLastErrorMsg maps the stored code to its text
 * with a switch over the twelve defined codes, and both getters only read the one static field.
 * Nothing in this class resets the code, so a later read still sees the most recent failure even
 * after successful operations. SendThread, for example, reads the message right after a Bluetooth
 * write reports failure.
 */
package com.selvovik.btdemo.sdk.classic;

public final class MsgCode {
    /**
     * Starting value of errCode, meaning no error recorded yet; no case in getLastErrorMsg matches
     * it, so its message is the empty string.
     */
    static final int ER_NULL = 0xFFFF;

    /**
     * Codes are grouped by hundreds: 1xx for the Bluetooth link, 2xx for printer checks, 3xx for
     * pictures; only the picture codes are public outside this package.
     */
    static final int ER_BT_ADDRESS_NULL = 100;
    static final int ER_BT_CONNECT = 101;
    static final int ER_BT_DEV_BOND_FAIL = 102;
    static final int ER_BT_SEND = 103;
    static final int ER_BT_RECEIVE = 104;

    // 打印机异常码
    static final int ER_RECEIVE_LEN = 200;
    static final int ER_VERIFY = 201;
    static final int ER_TIMEOUT = 202;
    static final int ER_PRINTER_TYPE = 203;

    public static final int ER_PIC_NOT_EXISTS = 300;
    public static final int ER_PIC_DECODE = 301;
    public static final int ER_PIC_MAKE_FAIL = 302;

    private static final String STR_ER_BT_ADDRESS_NULL = "蓝牙设备地址为空";
    private static final String STR_ER_BT_CONNECT = "蓝牙设备连接失败";
    private static final String STR_ER_BT_BOND = "蓝牙设备配对失败";
    private static final String STR_ER_BT_SEND = "蓝牙socket写失败";
    private static final String STR_ER_BT_RECEIVE = "蓝牙socket读失败";

    private static final String STR_ER_RECEIVE_LEN = "打印机校验应答包返回长度有误";
    private static final String STR_ER_VERIFY = "打印机校验不通过";
    private static final String STR_ER_TIMEOUT = "打印机校验等待应答包超时";
    private static final String STR_ER_PRINTER_TYPE = "打印机类型获取有误";

    private static final String STR_ER_PIC_NOT_EXISTS = "本地图片不存在";
    private static final String STR_ER_PIC_DECODE = "图片解码失败";
    private static final String STR_ER_PIC_MAKE_FAIL = "图片转换打印指令失败";

    /**
     * A single static value shared by every caller; each setLastErrorCode replaces the previous
     * code.
     */
    private static int errCode = ER_NULL;

    public static int getLastErrorCode() {
        return errCode;
    }

    public static String getLastErrorMsg() {
        // Starting from "" means ER_NULL or any unlisted code returns an empty string rather than
        // null.
        String msg = "";
        switch (errCode) {
            case ER_BT_ADDRESS_NULL:
                msg = STR_ER_BT_ADDRESS_NULL;
                break;
            case ER_BT_CONNECT:
                msg = STR_ER_BT_CONNECT;
                break;
            case ER_BT_DEV_BOND_FAIL:
                msg = STR_ER_BT_BOND;
                break;
            case ER_BT_SEND:
                msg = STR_ER_BT_SEND;
                break;
            case ER_BT_RECEIVE:
                msg = STR_ER_BT_RECEIVE;
                break;
            case ER_RECEIVE_LEN:
                msg = STR_ER_RECEIVE_LEN;
                break;
            case ER_VERIFY:
                msg = STR_ER_VERIFY;
                break;
            case ER_TIMEOUT:
                msg = STR_ER_TIMEOUT;
                break;
            case ER_PRINTER_TYPE:
                msg = STR_ER_PRINTER_TYPE;
                break;
            case ER_PIC_NOT_EXISTS:
                msg = STR_ER_PIC_NOT_EXISTS;
                break;
            case ER_PIC_DECODE:
                msg = STR_ER_PIC_DECODE;
                break;
            case ER_PIC_MAKE_FAIL:
                msg = STR_ER_PIC_MAKE_FAIL;
                break;
        }
        return msg;
    }

    /**
     * Any int is stored as given; a value outside the defined codes later yields "" from
     * getLastErrorMsg.
     */
    public static void setLastErrorCode(int lastErrCode) {
        errCode = lastErrCode;
    }
}
