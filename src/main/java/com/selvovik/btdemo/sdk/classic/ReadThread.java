package com.selvovik.btdemo.sdk.classic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Parses frames of [cmd][len][len payload bytes] from the socket and posts each one to the handler
 * as message 7. A read exception, or the end of the stream, posts message 8 and ends the thread.
 */
public class ReadThread extends Thread{

    /**
     * Bytes that did not make a complete frame are kept here, under this buffer's own lock, and
     * the next read is joined to them.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(102400);
    private final Object mPauseLock;
    public boolean stop;//停止线程
    private Handler handler;
    private BluetoothBase bluetoothBase;

    public ReadThread(BluetoothBase bluetoothBase, Handler handler) {
        this.handler = handler;
        this.bluetoothBase = bluetoothBase;
        this.stop = false;
        mPauseLock = new Object();
    }

    /**
     * 用于给外部调用
     */
    public void read() {
        // After stop is set, calls do nothing.
        if(stop) return;
        onResume();
    }


    /**
     * 唤醒线程
     */
    private void onResume(){
        synchronized (mPauseLock) {
            Tools.logd("read onResume");
            mPauseLock.notifyAll();
        }
    }

    /**
     * 暂停线程
     */
    private void pauseThread(){
        synchronized (mPauseLock) {
            try {
                Tools.logd("read pauseThread");
                mPauseLock.wait();
            } catch (InterruptedException e) {
                Log.v("thread", "wait fails");
            }
        }
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                readData();
            } catch (Exception e) {
                e.printStackTrace();
                //读数据异常
                Message.obtain(handler, States.RECEIVE_ERROR).sendToTarget();
                break;
            }
        }
    }

    //读数据
    private void readData() throws Exception{
        InputStream input = bluetoothBase.getIns();
        byte[] buf = new byte[500];
        int len;
        // When the bytes read so far end in a whole frame, this method returns and run calls it
        // again. The end of the stream means the remote side closed the link.
        while ((len = input.read(buf)) != -1) {
            //解析数据
            if (analysisData(Arrays.copyOf(buf, len))) {
                break;
            }
        }
        if (len == -1) {
            throw new EOFException("连接已断开");
        }
    }

    //解析数据
    private boolean analysisData(byte[] data) {
        synchronized (buffer) {
            buffer.write(data, 0, data.length);
            byte[] result = checkCommand(buffer.toByteArray());
            buffer.reset();
            if (result != null) {
                buffer.write(result, 0, result.length);
            }
            // A true result, meaning every byte was consumed as frames, ends the read loop in
            // readData.
            return result == null;
        }
    }

    //校验数据
    private byte[] checkCommand(byte[] data) {
        ResultInfo receiveData = new ResultInfo();
        if (data.length >= 2) {//确保读到的数据至少两个字节，后面才能读取
            //opt 指令
            receiveData.cmd = data[0];
            //数据长度
            int len = data[1] & 0xFF;
            Tools.logd("len = " + len);
            if (len >= 0) {// 长度为0是没有数据的完整帧
                byte[] nData = new byte[len];
                if (len == data.length - 2) {//长度相等
                    System.arraycopy(data, 2, nData, 0, len);
                    receiveData.value = nData;
                    Message.obtain(handler, States.RECEIVE_OK, receiveData).sendToTarget();
                    return null;
                } else if (len < data.length - 2) {//解析数据的长度小于读到数据的长度
                    System.arraycopy(data, 2, nData, 0, len);
                    receiveData.value = nData;
                    Message.obtain(handler, States.RECEIVE_OK, receiveData).sendToTarget();
                    byte[] trueData = new byte[data.length - len - 2];
                    System.arraycopy(data, len + 2, trueData, 0, trueData.length);
                    return checkCommand(trueData);
                }
            }
        }
        // Leftover bytes are returned: fewer than 2 bytes, or a length longer than the bytes that
        // remain.
        return data;
    }
}
