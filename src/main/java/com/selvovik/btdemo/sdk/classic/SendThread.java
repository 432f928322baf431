/*
 * Worker thread that drains a queue of byte-array commands and writes each one to the Bluetooth
 * link in chunks, reporting WRITE_OK or WRITE_ERROR with a ResultInfo to the handler. Callers on
 * any thread use sendData to enqueue and, if no send is running, wake the worker through
 * mPauseLock. run repeats processCommand, which polls until the queue is empty and then waits on
 * that lock. The volatile isSendingData flag and the public stop field are shared between callers
 * and the worker.
 */
package com.selvovik.btdemo.sdk.classic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendThread extends Thread {
    /**
     * A concurrent queue because sendData offers from caller threads while run polls from this
     * thread.
     */
    private ConcurrentLinkedQueue<byte[]> commands = new ConcurrentLinkedQueue<>();
    private BluetoothBase myPrinter;
    private PrinterType printerType;
    private final Object mPauseLock;
    public boolean stop;//停止线程
    /**
     * Set true by printData and false once the queue is drained; sendData reads it to skip a
     * needless wake-up.
     */
    private volatile boolean isSendingData = false;
    private Handler handler;

    public SendThread(BluetoothBase myPrinter, PrinterType printerType, Handler handler) {
        this.handler = handler;
        this.myPrinter = myPrinter;
        this.printerType = printerType;
        commands.clear();
        this.stop = false;
        mPauseLock = new Object();
    }

    /**
     * 用于给外部调用
     */
    public void sendData(byte[] value) {
        // Once stop is set, new commands are dropped without any handler message.
        if (stop) return;
        commands.offer(value);
        // While a send is in progress the worker polls the queue again before pausing, so it will
        // pick this command up without a notify.
        if (!isSendingData) {
            onResume();
        }
    }


    /**
     * 唤醒线程
     */
    private void onResume() {
        synchronized (mPauseLock) {
            Tools.logd("onResume");
            mPauseLock.notifyAll();
        }
    }

    /**
     * 暂停线程
     */
    private void pauseThread() {
        synchronized (mPauseLock) {
            try {
                Tools.logd("pauseThread");
                // Checked under the lock that sendData notifies with, so a command queued after
                // the queue was found empty is not left waiting.
                if (commands.isEmpty()) {
                    mPauseLock.wait();
                }
            } catch (InterruptedException e) {
                Log.v("thread", "wait fails");
            }
        }
    }

    @Override
    public void run() {

        while (!stop) {
            processCommand();
        }
    }

    //处理指令
    private void processCommand() {
        byte[] sendData;
        // poll returns null on an empty queue, ending the loop; consecutive commands are spaced
        // 200 ms apart.
        while ((sendData = commands.poll()) != null) {
            printData(sendData);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared before pausing so the next sendData call notifies the lock.
        isSendingData = false;
        // When stop is set the wait is skipped, letting run's loop test stop and end.
        if (!stop) {
            this.pauseThread();
        }

    }

    //发送数据
    private void printData(byte[] sendData) {
        Tools.logd("send= " + sendData.length);
        isSendingData = true;
        ResultInfo resultInfo = new ResultInfo();
        // Each command needs at least two bytes; the second one becomes the reported cmd, and this
        // line runs before the try.
        resultInfo.cmd = sendData[1];
        try {
            List<byte[]> dataList;
            // Chunk length handed to Tools.fen: 4950 bytes for thermal printers, 2048 for all
            // other types.
            if(printerType == PrinterType.PT_THERMAL){
                dataList = Tools.fen(sendData, 4950);
            }else {
                dataList = Tools.fen(sendData, 2048);
            }
            for (int i = 0; i < dataList.size(); i++) {
                boolean b = myPrinter.sendData(dataList.get(i));
                // The first failed chunk ends this command with WRITE_ERROR and MsgCode's current
                // message; remaining chunks are not sent, but later queued commands still are.
                if (!b) {
                    Tools.logd("发送异常：" + MsgCode.getLastErrorCode());
                    resultInfo.msg = MsgCode.getLastErrorMsg();
                    Message.obtain(handler, States.WRITE_ERROR, resultInfo).sendToTarget();
                    return;
                }
                try {
                    // 100 ms pause after every chunk, including the last.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            resultInfo.msg = "发送成功";
            Message.obtain(handler, States.WRITE_OK, resultInfo).sendToTarget();
        } catch (Exception e) {
            Tools.logd("捕获到异常= " + e.getMessage());
            resultInfo.msg = e.getMessage();
            Message.obtain(handler, States.WRITE_ERROR, resultInfo).sendToTarget();
        }
    }
}
