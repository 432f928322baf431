/*
 * Builds the byte frames sent to the device and parses its network-settings reply. getWriteCommand
 * frames a write as a 1 marker, the command byte, a three-byte length and the payload; the String,
 * Bitmap and IP overloads only produce payload bytes first. getReadCommand sends a 2 marker and
 * the command byte. analysisNet reads the same 17-byte layout that getWriteIP writes.
 */
package com.selvovik.btdemo.command;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class CommandConstant {
    /**
     * Service UUID used with WRITE_CID and READ_CID; both characteristic constants hold the same
     * value.
     */
    public static String SID = "000000ff-0000-1000-8000-00805f9b34fb";
    public static String WRITE_CID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static String READ_CID = "0000ff01-0000-1000-8000-00805f9b34fb";

    /**
     * Text is encoded as GB18030; null or empty text, or an unsupported charset, yields an empty
     * payload rather than null.
     */
    private static byte[] sToB(String data){
        if(TextUtils.isEmpty(data)){
            return new byte[0];
        }
        try {
            return data.getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }


    /**
     * ------------------------------
     * doXXX on device
     * -------------------------------
     */

	
	public static int SET_SSID = 101;
    public static int SET_PWD = 102;
    public static int SET_IP = 103;
    public static int SET_DOMAIN = 104;
    public static int SET_RETRY_CONNECT = 51;
    public static int SET_ESC_PRINT = 80;
    public static int SET_PNG_PRINT = 81;
    public static int SET_HTML_PRINT = 82;


    public static byte[] getWriteCommand(int cmdType, Bitmap bitmap){
        return getWriteCommand(cmdType,bitmapToB(bitmap));
    }


    /**
     * Example: SET_SSID with "ab" gives two payload bytes and the frame 1, 101, 0, 0, 2, 'a', 'b'.
     */
    public static byte[] getWriteCommand(int cmdType, String data){

        return getWriteCommand(cmdType,sToB(data));
    }

    public static byte[] getWriteIP(int type,String ip,String mask,String wg,String dns){
        // Mode 0 sends only the mode byte, so the address arguments are ignored.
        if(type == 0){
            byte[] data = new byte[1];
            data[0] = (byte) type;
            return getWriteCommand(SET_IP,data);
        }

        // Any other mode sends the mode byte followed by four dotted quads at offsets 1, 5, 9 and
        // 13. An empty field leaves its bytes zero, and a non-numeric part throws
        // NumberFormatException.
        byte[] data = new byte[17];
        data[0] = (byte) type;
        if(!TextUtils.isEmpty(ip)){
            String[] str = ip.split("\\.");
            if(str != null){
                for(int i = 0;i< str.length;i++){
                    // Octets above 127 are stored as negative bytes, so 192 becomes -64;
                    // analysisNet masks with 0xff to read 192 back.
                    data[i+1] = (byte)Integer.parseInt(str[i]);
                }
            }
        }

        if(!TextUtils.isEmpty(mask)){
            String[] str = mask.split("\\.");
            if(str != null){
                for(int i = 0;i< str.length;i++){
                    data[i+1+4] = (byte)Integer.parseInt(str[i]);
                }
            }
        }

        if(!TextUtils.isEmpty(wg)){
            String[] str = wg.split("\\.");
            if(str != null){
                for(int i = 0;i< str.length;i++){
                    data[i+1+8] = (byte)Integer.parseInt(str[i]);
                }
            }
        }

        if(!TextUtils.isEmpty(dns)){
            String[] str = dns.split("\\.");
            if(str != null){
                for(int i = 0;i< str.length;i++){
                    data[i+1+12] = (byte)Integer.parseInt(str[i]);
                }
            }
        }

        return getWriteCommand(SET_IP,data);
    }

    public static byte[] getWriteCommand(int cmdType, byte[] data){
        // Five header bytes come before the payload, and the length counts only the payload, so an
        // empty payload still makes a five-byte frame.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 5);
        buf.put((byte) 1).put((byte) cmdType).put(intToByte3(data.length)).put(data);

        return buf.array();
    }

    /**
     * ----------------------
     *  get data from device
     * ----------------------
     */


    public static int GET_STATE = 100;
    /**
     * The get codes reuse the set codes; the leading 2 in read requests, versus 1 in write frames,
     * tells them apart.
     */
    public static int GET_SSID = 101;
    public static int GET_PWD = 102;
    public static int GET_IP = 103;
    public static int GET_DOMAIN = 104;
    public static int GET_ESC_PRINT_RESULT = 80;
    public static int GET_ESC_PNG_RESULT = 81;
    public static int GET_ESC_HTML_RESULT = 82;

    public static int GET_PRINT_INFO = 90;


    public static byte[] getReadCommand(int cmdType){
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) 2).put((byte) cmdType);

        return buf.array();
    }

    /**
     * int转换为len==3的byte[]
     * @param i
     * @return
     */
    public static byte[] intToByte3(int i){
        // Big-endian low 24 bits: 300 gives 0x00, 0x01, 0x2C; higher bits are dropped, so lengths
        // must stay below 16,777,216.
        byte[] targets = new byte[3];

        targets[0] = (byte) (i >> 16 & 0xFF);
        targets[1] = (byte)((i >> 8) & 0xFF);
        targets[2] = (byte)(i & 0xFF);
        return targets;
    }





    /**
     * bitmap to byte[]
     * @param bitmap
     * @return
     */
    public static byte[] bitmapToB(Bitmap bitmap){
        try {
            if(bitmap == null){
                return new byte[0];
            }
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
            byte[] b = bao.toByteArray();
            bao.close();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }



    /**
     * byte[] to java-bean
     */


    //获取IP信息
    public static IPInfo analysisNet(byte[] b){
        // Null input gives mode 0 and null strings. Each address is set only when enough bytes
        // exist, so a 9-byte reply sets ip and mask but leaves wg and dns null.
        IPInfo info = new IPInfo();
        if(b != null){
            info.mode = b[0]&0xff;
            if(b.length>=5){
                info.ip = (b[1]&0xff) +"."+ (b[2]&0xff)+"."+(b[3]&0xff)+"."+(b[4]&0xff);
            }
            if(b.length>=9){
                info.mask  = (b[5]&0xff) +"."+ (b[6]&0xff)+"."+(b[7]&0xff)+"."+(b[8]&0xff);
            }
            if(b.length>=13){
                info.wg = (b[9]&0xff) +"."+ (b[10]&0xff)+"."+(b[11]&0xff)+"."+(b[12]&0xff);
            }
            if(b.length>=17){
                info.dns = (b[13]&0xff) +"."+ (b[14]&0xff)+"."+(b[15]&0xff)+"."+(b[16]&0xff);
            }
        }
        return info;
    }

}
