/*
 * Manages classic Bluetooth for the app as a single shared object. It checks and toggles the
 * adapter, and runs discovery through a registered broadcast receiver that reports named,
 * de-duplicated devices to a SearchCallback. Connecting, sending and reading run on ConnectThread,
 * SendThread and ReadThread, which all share one BluetoothBase transport. Those threads report
 * back by posting States codes to a main-looper Handler, which updates isConnected, retries failed
 * connects and forwards results to the BlueToothListen callback. Messages that arrive while no
 * listener is set still change state, but nobody is notified.
 */
package com.selvovik.btdemo.sdk.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.SearchCallback;
import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class BlueToothManage implements IBlueTooth {

    /**
     * The single instance; releaseAll clears it, so the next getInstance builds a fresh one and
     * registers the receiver again.
     */
    private static BlueToothManage instance = null;

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private SearchCallback searchCallback;
    private BlueToothListen blueToothCallback;
    /**
     * Devices reported in the current search, kept to skip repeats by MAC address; emptied when a
     * search starts or stops.
     */
    private List<BluetoothDevice> findDevices = new ArrayList<>();
    private ConnectThread connectThread;
    private SendThread sendThread;
    private ReadThread readThread;
    private boolean isRegister = false;
    /**
     * Set only by handler messages and the close methods; sendData and readData use it to choose
     * between starting I/O and starting a connection.
     */
    private boolean isConnected = false;
    private BluetoothBase bluetoothBase;
    private PrinterType printerType = PrinterType.PT_THERMAL;

    private BlueToothManage(Context context) {
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothBase = new BluetoothBase();
        registerDev();
    }

    /**
     * The Context passed on the first call is kept for the life of the instance; later calls
     * return that instance and ignore their argument.
     */
    public static synchronized BlueToothManage getInstance(Context context) {
        if (instance == null) {
            instance = new BlueToothManage(context);
        }
        return instance;
    }

    private void registerDev() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mSearchReceiver, iFilter);
        isRegister = true;
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setBlueToothCallback(BlueToothListen blueToothCallback) {
        this.blueToothCallback = blueToothCallback;
    }

    @Override
    public boolean checkDev() {
        // True only when the system reports the Bluetooth feature and a default adapter was found.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && mBluetoothAdapter != null;
    }

    @Override
    public boolean isOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean open(boolean enable) {
        if (mBluetoothAdapter != null) {
            // Returns the adapter's answer to the request; the actual state change is announced
            // later through ACTION_STATE_CHANGED.
            return enable ? mBluetoothAdapter.enable() : mBluetoothAdapter.disable();
        } else {
            return false;
        }
    }

    @Override
    public void searchDevices(int time) {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
        // The list is cleared after discovery is requested, so a device found in an earlier search
        // can be reported again.
        findDevices.clear();
    }

    @Override
    public void stopSearch() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        findDevices.clear();
    }

    @Override
    public boolean connectDevice(String deviceId) {
        // Only one ConnectThread may be live: a thread counts as finished once its stop flag is
        // set, either at the end of run or by a cancel or close call; otherwise the request is
        // refused with false.
        if (connectThread != null && !connectThread.stop) {
            return false;
        }
        connectThread = new ConnectThread(context, false, deviceId, handler, bluetoothBase);
        connectThread.start();
        return true;
    }

    @Override
    public void cancelConnect(String deviceId) {
        if (connectThread != null) {
            // Setting stop keeps a thread that has not yet reached its check from connecting, and
            // lets connectDevice start a new one.
            connectThread.stop = true;
        }
        if (bluetoothBase != null) {
            bluetoothBase.closeTrans();
        }
        isConnected = false;
    }

    @Override
    public void closeConnected(String deviceId) {
        if (connectThread != null) {
            connectThread.stop = true;
        }
        // Send and read workers are flagged too, so the next sendData or readData creates new
        // ones.
        if (sendThread != null) {
            sendThread.stop = true;
        }
        if (readThread != null) {
            readThread.stop = true;
        }
        if (bluetoothBase != null) {
            bluetoothBase.closeTrans();
        }
        isConnected = false;
    }

    @Override
    public boolean sendData(String deviceId, byte[] value) {
        if (isConnected) {
            // The worker is created on first use and replaced when the previous one was stopped.
            if (sendThread == null || sendThread.stop) {
                sendThread = new SendThread(bluetoothBase, printerType, handler);
                sendThread.start();
            }
            sendThread.sendData(value);
            return true;
        } else {
            // When not connected, a connection is started instead and the bytes are not kept, so
            // the caller must send again after the CONNECTED callback.
            connectDevice(deviceId);
            return false;
        }
    }

    @Override
    public boolean readData(String deviceId) {
        if (isConnected) {
            if (readThread == null || readThread.stop) {
                readThread = new ReadThread(bluetoothBase, handler);
                readThread.start();
            }
            readThread.read();
            return true;
        } else {
            connectDevice(deviceId);
            return false;
        }
    }

    /**
     * Counts attempts started by retryConnect. After three it resets to 0 and reports state 10; a
     * connection also resets it.
     */
    int retryCount = 0;

    private void retryConnect(String address) {
        Tools.logd("retryConnect: " + retryCount + " - " + address);
        if (retryCount < 3) {
            // The count grows only when connectDevice actually starts a thread, which it refuses
            // while the previous thread has not set stop. At counts 0, 1 and 2 a retry starts, so
            // a device that never answers gets four attempts; the fourth ERROR, seen at count 3,
            // reports States.ERROR.
            if (connectDevice(address)) {
                retryCount++;
            }
        } else {
            retryCount = 0;
            if (blueToothCallback != null) {
                blueToothCallback.onConnectState(States.ERROR, "连接失败");
            }
        }
    }

    @Override
    public void releaseAll() {
        findDevices.clear();
        closeConnected("");
        if (isRegister) {
            context.unregisterReceiver(mSearchReceiver);
            isRegister = false;
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // After this the old object has no adapter or context; callers should obtain a new one
        // through getInstance.
        context = null;
        mBluetoothAdapter = null;
        instance = null;
    }

    /**
     * Bound to the main looper, so every state change and callback coming from the worker threads
     * runs on the main thread in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == States.CONNECTED) {
                isConnected = true;
                retryCount = 0;
                if (blueToothCallback != null) {
                    blueToothCallback.onConnectState(States.CONNECTED, "连接成功");
                }
            } else if (msg.what == States.DISCONNECTED) {
                isConnected = false;
                if (blueToothCallback != null) {
                    blueToothCallback.onConnectState(States.DISCONNECTED, "连接已断开");
                }
            } else if (msg.what == States.ERROR) {
                isConnected = false;
                // ConnectThread puts the target address in obj, so the retry aims at the same
                // device.
                String mac = (String) msg.obj;
                retryConnect(mac);
            } else if (msg.what == States.WRITE_OK) {
                ResultInfo resultInfo = (ResultInfo) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onSendState(States.WRITE_OK, resultInfo.cmd, resultInfo.msg);
                }
            } else if (msg.what == States.WRITE_ERROR) {
                ResultInfo resultInfo = (ResultInfo) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onSendState(States.WRITE_ERROR, resultInfo.cmd, resultInfo.msg);
                }
            } else if (msg.what == States.RECEIVE_OK) {
                ResultInfo receiveData = (ResultInfo) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onReceiveData(receiveData.cmd, receiveData.value, "");
                }
            } else if (msg.what == States.RECEIVE_ERROR) {
                // A read failure is treated as a lost link: all workers are stopped and the
                // listener is told DISCONNECTED.
                closeConnected("");
                if (blueToothCallback != null) {
                    blueToothCallback.onConnectState(States.DISCONNECTED, "连接已断开");
                }
            }
        }
    };

    /**
     * A linear scan comparing MAC addresses, because discovery can report the same device more
     * than once.
     */
    private boolean deviceExisted(BluetoothDevice device) {
        for (BluetoothDevice info : findDevices) {
            if (info.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                if (searchCallback != null) {
                    searchCallback.onStartSearch();
                }
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped entirely and never reach the list or the
                // callback.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                Tools.logd("found device[" + device.getName() + "," + device.getAddress() + "]");
                // Nothing is recorded while no SearchCallback is set, so duplicates are filtered
                // only for searches that have a listener.
                if (searchCallback != null && !deviceExisted(device)) {
                    synchronized (findDevices) {
                        findDevices.add(device);
                        searchCallback.onFindDev(device);
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                if (searchCallback != null) {
                    searchCallback.onStopSearch();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (state) {
                    // Turning the adapter off tears down any connection and its workers.
                    case BluetoothAdapter.STATE_OFF:
                        // 蓝牙已关闭
                        closeConnected("");
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
