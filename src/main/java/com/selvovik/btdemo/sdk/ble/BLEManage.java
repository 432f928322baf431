/*
 * Manages Bluetooth Low Energy links on the default adapter as one shared instance per process. It
 * scans through SearchBlueTooth, opens GATT connections, queues writes and notification changes
 * per device on a SendDataThread, and rebuilds notified bytes into frames. GATT callbacks run off
 * the main thread and report by posting Messages to a main-looper Handler, which drops repeated
 * scan results and calls the SearchCallback and BlueToothListen listeners. A connection counts as
 * usable only once service discovery finds the SID service and it joins mBluetoothGatts; sends and
 * notification changes look it up there and fail without it. releaseAll unregisters the receiver,
 * stops threads, closes every GATT and clears the instance, so the next getInstance builds a fresh
 * manager.
 */
package com.selvovik.btdemo.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.selvovik.btdemo.command.CommandConstant;
import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.SearchCallback;
import com.selvovik.btdemo.sdk.States;
import com.selvovik.btdemo.sdk.util.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BLEManage implements IBle {

    //分包器
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024 * 100);
    /**
     * Null when the platform has no default adapter, and after releaseAll.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds only connections whose service discovery found the SID service. A connection still
     * being set up is not in this list. GATT callbacks change it on their own thread, so loops
     * over it walk a snapshot.
     */
    private List<BluetoothGatt> mBluetoothGatts = new CopyOnWriteArrayList<>();
    /**
     * Created on the first search, reused by later searches, and dropped in releaseAll.
     */
    private SearchBlueTooth searchBlueTooth;
    /**
     * Devices already reported in the current scan, so each address is passed to the listener only
     * once; cleared when a scan starts, is stopped or ends.
     */
    private List<BluetoothDevice> findDevices = new ArrayList<>();
    private Context context;
    private boolean isRegister = false;
    /**
     * The latest connectGatt result, kept even before discovery so cancelConnect and releaseAll
     * can close an attempt that is not yet in mBluetoothGatts; a second connectDevice overwrites
     * it.
     */
    private BluetoothGatt curBluetoothGatt;
    /**
     * One SendDataThread per device address, bound to that address's GATT; a missing or stopped
     * entry is replaced on the next send.
     */
    private HashMap<String, SendDataThread> threadHashMap = new HashMap<>();

    private static BLEManage instance;

    /**
     * The state receiver is registered at once, so the context must stay valid until releaseAll
     * unregisters it.
     */
    private BLEManage(Context context) {
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerDev();
    }

    /**
     * Synchronized so only one instance is built; the context from the first call is kept and
     * later contexts are ignored.
     */
    public static synchronized BLEManage getInstance(Context context) {
        if(instance == null) {
            instance = new BLEManage(context);
        }

        return instance;
    }

    private void registerDev() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mStateReceiver, iFilter);
        isRegister = true;
    }

    private SearchCallback searchCallback;

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    private BlueToothListen blueToothCallback;

    public void setBlueToothCallback(BlueToothListen blueToothCallback) {
        this.blueToothCallback = blueToothCallback;
    }

    @Override
    public boolean checkDev() {
        // True only when the system reports the LE feature and a default adapter exists.
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && mBluetoothAdapter != null);
    }

    @Override
    public boolean isOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean open(boolean isOpen) {
        if (mBluetoothAdapter != null) {
            // Returns the adapter's own result for the request; false when there is no adapter.
            return isOpen ? mBluetoothAdapter.enable() : mBluetoothAdapter.disable();
        }
        return false;
    }

    @Override
    public void searchDevices(int time) {
        if (searchBlueTooth == null) {
            searchBlueTooth = new SearchBlueTooth(handler, mBluetoothAdapter);
        }
        // Clearing here lets devices seen in an earlier scan be reported again.
        findDevices.clear();
        searchBlueTooth.startSearch(time);
    }

    @Override
    public void stopSearch() {
        if (searchBlueTooth != null) {
            searchBlueTooth.stopSearch();
        }
        findDevices.clear();
    }

    @Override
    public boolean connectDevice(final String address) {
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            Tools.logd("connectDev error: mBluetoothAdapter= " + mBluetoothAdapter + " and  address= " + address);
            if (blueToothCallback != null) {
                blueToothCallback.onConnectState(States.ERROR, "初始化失败:" + address);
            }
            return false;
        }
        // An address already in mBluetoothGatts is reported connected at once, with no new GATT.
        if (!mBluetoothGatts.isEmpty()) {
            for (BluetoothGatt mBluetoothGatt : mBluetoothGatts) {
                if (mBluetoothGatt.getDevice().getAddress().equals(address)) {
                    Tools.logd("已经连接: " + address);
                    if (blueToothCallback != null) {
                        blueToothCallback.onConnectState(States.CONNECTED, "已连接:" + address);
                    }
                    return true;
                }
            }
        }
        // getRemoteDevice throws for a string that is not a valid MAC address form, so the null
        // check only covers a null return.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        Tools.logd("开始连接: " + address);
        if (device == null) {
            Tools.logd("未找到指定设备: " + address);
            if (blueToothCallback != null) {
                blueToothCallback.onConnectState(States.ERROR, "未找到指定设备:" + address);
            }
            return false;
        }
        // From API 23 the transport is forced to LE, so a dual-mode device is not reached over
        // classic Bluetooth; autoConnect false asks for a direct attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            curBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            curBluetoothGatt = device.connectGatt(context, false, mGattCallback);

        }
        Tools.logd("正在创建一个新的连接" + curBluetoothGatt);
        if(curBluetoothGatt == null) {
            if (blueToothCallback != null) {
                blueToothCallback.onConnectState(States.ERROR, "连接异常: bluetoothGatt is null");
            }
            return false;
        }
        return true;
    }

    @Override
    public void cancelConnect(String address) {
        if (curBluetoothGatt != null) {
            if (curBluetoothGatt.getDevice().getAddress().equals(address)) {
                curBluetoothGatt.close();
                mBluetoothGatts.remove(curBluetoothGatt);
                curBluetoothGatt = null;
            }
        }
    }

    @Override
    public void closeConnected(String address) {
        Tools.logd("close= " + address);
        // The send thread for this address is stopped even when the link already dropped.
        if (!mBluetoothGatts.isEmpty()) {
            BluetoothGatt bg = null;
            for (BluetoothGatt mBluetoothGatt : mBluetoothGatts) {
                if (mBluetoothGatt.getDevice().getAddress().equals(address)) {
                    Tools.logd("remove gatt= " + address);
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    bg = mBluetoothGatt;
                    break;
                }
            }
            if (bg != null) {
                mBluetoothGatts.remove(bg);
            }
        }

        SendDataThread sendDataThread = threadHashMap.get(address);
        if (sendDataThread != null) {
            sendDataThread.closeSendThread();
            threadHashMap.remove(address);
        }
    }

    /**
     * Null when the address has no usable connection.
     */
    private List<BluetoothGattService> getServices(String address) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
        if (bluetoothGatt != null && bluetoothGatt.getDevice().getAddress().equals(address)) {
            return bluetoothGatt.getServices();
        }
        return null;
    }

    /**
     * First usable connection whose device address equals the given one, or null.
     */
    private BluetoothGatt getBluetoothGatt(String address) {
        if (!mBluetoothGatts.isEmpty()) {
            for (BluetoothGatt mgatt : mBluetoothGatts) {
                if (mgatt.getDevice().getAddress().equals(address)) {
                    return mgatt;
                }
            }
        }
        return null;
    }

    @Override
    public boolean sendData(String address, byte[] datas) {
        return sendData(CommandConstant.SID, CommandConstant.WRITE_CID, address, datas);
    }

    @Override
    public boolean sendData(String uuid, String fuuid, String address, byte[] datas) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
        if (bluetoothGatt == null) {
            Tools.logd("发送失败");
            return false;
        }
        SendDataThread sendDataThread = threadHashMap.get(address);
        // A stopped thread is replaced by a new one bound to the current GATT.
        if(sendDataThread == null || sendDataThread.isStop()) {
            sendDataThread = new SendDataThread(bluetoothGatt, handler);
            threadHashMap.put(address, sendDataThread);
        }

        return sendDataThread.sendData(new SendValue(uuid, fuuid, address, datas));
    }

    @Override
    public boolean readData(String address, String uuid, String fuuid) {
        return setNotification(address, uuid, fuuid, true);
    }

    @Override
    public boolean setNotification(String address, boolean open) {
        // Default notifications come from the READ_CID characteristic of the SID service.
        return setNotification(address, CommandConstant.SID, CommandConstant.READ_CID, open);
    }

    @Override
    public boolean setNotification(String address, String uuid, String fuuid, boolean open) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
        if (bluetoothGatt == null) {
            Tools.logd("setNotification error");
            return false;
        }

        SendDataThread sendDataThread = threadHashMap.get(address);
        if(sendDataThread == null || sendDataThread.isStop()) {
            sendDataThread = new SendDataThread(bluetoothGatt, handler);
            threadHashMap.put(address, sendDataThread);
        }

        // Notification changes go through the same per-address send thread as writes instead of
        // calling the GATT here.
        return sendDataThread.sendData(new SendValue(1, uuid, fuuid, address, open));
    }

    /**
     * One counter for all addresses; reset when a link comes up and when retries are given up.
     */
    int retryCount = 0;
    /**
     * Runs on the main thread after a failed connection state. Counts 0, 1 and 2 each start a new
     * attempt and go up by one; on the fourth failure the count is 3, so it resets to 0 and
     * reports ERROR. An attempt connectDevice refuses leaves the count unchanged, and
     * connectDevice has already reported its own ERROR.
     */
    private void retryConnect(final String address) {
        Tools.logd("retryConnect: " + retryCount + " - " + address);
        if (retryCount < 3) {
            if(connectDevice(address)) {
                retryCount++;
            }
        } else {
            retryCount = 0;
            if (blueToothCallback != null) {
                blueToothCallback.onConnectState(States.ERROR, "连接失败");
            }
        }
    }

    /**
     * Called on a Bluetooth binder thread, so listener work is handed to the handler.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Tools.logd("onConnectionStateChange= " + status + " <> " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        Thread.sleep(500);
                        gatt.discoverServices();
                        // Reset as soon as the link is up, before discovery has found the service.
                        retryCount = 0;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (gatt != null) {
                        gatt.close();
                    }
                    // The DISCONNECTED message carries the address so the main thread can stop
                    // that device's send thread.
                    mBluetoothGatts.remove(gatt);
                    Message.obtain(handler, States.DISCONNECTED, gatt.getDevice().getAddress()).sendToTarget();
                }
            } else {
                // Any non-success status drops and closes the GATT, then retries the same address
                // on the main thread, where listeners are called.
                mBluetoothGatts.remove(gatt);
                gatt.close();
                final String address = gatt.getDevice().getAddress();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        retryConnect(address);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Tools.logd("onServicesDiscovered= " + status + ":" + gatt.getDevice().getAddress());

            // Every discovered service UUID is logged, whatever the status.
            for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                Tools.logd("bluetoothGattService= " + bluetoothGattService.getUuid().toString());
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothGattService service = gatt.getService(UUID.fromString(CommandConstant.SID));
                if (service != null) {
                    // Only from here can sends and notification changes find this GATT; the
                    // CONNECTED message carries no address.
                    mBluetoothGatts.add(gatt);
                    handler.sendEmptyMessage(States.CONNECTED);
                } else {
                    // This GATT was never added to the list, so closing it and reporting ERROR is
                    // enough.
                    gatt.close();
                    Message.obtain(handler, States.ERROR, "未找到服务ID").sendToTarget();
                }
            } else {
                mBluetoothGatts.remove(gatt);
                gatt.close();
                Message.obtain(handler, States.ERROR, "服务搜索失败").sendToTarget();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results are only logged; values reach listeners through notifications.
            Tools.logd("read= " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notified bytes go to the shared buffer, tagged with the sending device's address.
            onCheckData(characteristic, gatt.getDevice().getAddress());

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // 写数据回复
        }
    };

    // 0 开始搜索, 1 发现设备, 2 搜索结束, 3 已连接, 4 已断开, 5 发送成功, 6 发送失败, 7 收到数据, 10 连接异常
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == States.SEARCH_START) {
                if (searchCallback != null) {
                    searchCallback.onStartSearch();
                }
            } else if (msg.what == States.SEARCH_DEVICE) {
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                // Devices are only recorded while a searchCallback is set, and a repeated address
                // is dropped.
                if (searchCallback != null && !deviceExisted(device)) {
                    synchronized (findDevices) {
                        findDevices.add(device);
                        searchCallback.onFindDev(device);
                    }
                }
            } else if (msg.what == States.SEARCH_END) {
                if (searchCallback != null) {
                    searchCallback.onStopSearch();
                }
                findDevices.clear();
            } else if (msg.what == States.CONNECTED) {
                if (blueToothCallback != null) {
                    blueToothCallback.onConnectState(States.CONNECTED, "连接成功");
                }
            } else if (msg.what == States.DISCONNECTED) {
                // The send thread is bound to the closed GATT, so a new connection gets a new one.
                closeConnected((String) msg.obj);
                if (blueToothCallback != null) {
                    blueToothCallback.onConnectState(States.DISCONNECTED, "连接已断开");
                }
            } else if (msg.what == States.ERROR) {
                if (blueToothCallback != null) {
                    String err = (String) msg.obj;
                    blueToothCallback.onConnectState(States.ERROR, err);
                }
            } else if (msg.what == States.RECEIVE_OK) {
                // The listener gets the command, payload and characteristic UUID of each whole
                // frame.
                ResultData blueData = (ResultData) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onReceiveData(blueData.cmd, blueData.value, blueData.uuid);
                }
            } else if (msg.what == States.WRITE_OK) {
                ResultData blueData = (ResultData) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onSendState(States.WRITE_OK, blueData.cmd, blueData.uuid);
                }
            } else if (msg.what == States.WRITE_ERROR) {
                ResultData blueData = (ResultData) msg.obj;
                if (blueToothCallback != null) {
                    blueToothCallback.onSendState(States.WRITE_ERROR, blueData.cmd, blueData.uuid);
                }
            }
        }
    };

    /**
     * Example: buffer 05 02 AA BB 06 01 gives cmd 5 and length 2, which is less than the 4 bytes
     * after the header, so AA BB is posted and 06 01 is written back. The next pass reads length 1
     * with 0 bytes after the header and breaks; a later notification CC makes 06 01 CC, an exact
     * fit, so CC is posted and the buffer emptied.
     */
    private void onCheckData(BluetoothGattCharacteristic characteristic, String mac) {
        synchronized (buffer) {
            byte[] v = characteristic.getValue();
            buffer.write(v, 0, v.length);
            byte[] data;
            // With fewer than 2 bytes the length is unknown, so the bytes stay buffered. Each whole
            // frame in the buffer is posted in turn; a part frame waits for the next notification.
            while ((data = buffer.toByteArray()).length >= 2) {
                ResultData blueData = new ResultData(ResultData.READ, characteristic.getUuid().toString());
                blueData.mac = mac;
                // data[0] is a signed byte, so commands 0x80 to 0xFF reach cmd as negative ints.
                blueData.cmd = data[0];
                // The length byte is unsigned, so a payload can be up to 255 bytes.
                int len = data[1] & 0xFF;
                if (len > 0) {
                    byte[] b = new byte[len];
                    // An exact fit empties the buffer, so the loop ends.
                    if (len == data.length - 2) {
                        System.arraycopy(data, 2, b, 0, len);
                        blueData.value = b;
                        Message.obtain(handler, States.RECEIVE_OK, blueData).sendToTarget();
                        buffer.reset();
                    } else if (len < (data.length - 2)) {
                        System.arraycopy(data, 2, b, 0, len);
                        blueData.value = b;
                        Message.obtain(handler, States.RECEIVE_OK, blueData).sendToTarget();
                        buffer.reset();
                        // The bytes after this frame are put back so the next pass parses them.
                        buffer.write(data, (len + 2), (data.length - (len + 2)));
                    } else {
                        break;
                    }
                } else {
                    // A zero length byte discards everything buffered, any frames after it
                    // included.
                    buffer.reset();
                }
            }
        }
    }

    @Override
    public void releaseAll() {
        findDevices.clear();
        if (isRegister) {
            context.unregisterReceiver(mStateReceiver);
            isRegister = false;
        }
        if (searchBlueTooth != null) {
            searchBlueTooth.stopSearch();
            searchBlueTooth = null;
        }
        if(!threadHashMap.isEmpty()) {
            for(String key : threadHashMap.keySet()) {
                SendDataThread sendDataThread = threadHashMap.get(key);
                if(sendDataThread != null) {
                    sendDataThread.closeSendThread();
                }
            }
            threadHashMap.clear();
        }
        // An attempt still setting up is not in the list, so it is closed here.
        if (curBluetoothGatt != null && !mBluetoothGatts.contains(curBluetoothGatt)) {
            curBluetoothGatt.close();
        }
        // Each usable connection is disconnected and then closed before the list is emptied.
        if (!mBluetoothGatts.isEmpty()) {
            for (BluetoothGatt mgatt : mBluetoothGatts) {
                mgatt.disconnect();
                mgatt.close();
            }
            mBluetoothGatts.clear();
        }
        context = null;
        mBluetoothAdapter = null;
        // Cleared so the next getInstance builds a new manager and registers the receiver again.
        instance = null;
    }

    /**
     * Only ACL_DISCONNECTED has an effect: it drops that device's GATT from the usable list
     * without closing it. Removing during iteration works because the CopyOnWriteArrayList
     * iterator walks a snapshot.
     */
    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                    case BluetoothAdapter.STATE_OFF:

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!mBluetoothGatts.isEmpty()) {

                    Iterator<BluetoothGatt> iterator = mBluetoothGatts.iterator();
                    while (iterator.hasNext()) {
                        BluetoothGatt mgatt = iterator.next();
                        if (mgatt.getDevice().getAddress().equals(device.getAddress())) {
                            mBluetoothGatts.remove(mgatt);
                        }
                    }
                }
            }
        }
    };

    /**
     * Linear match by address over the devices reported in the current scan.
     */
    private boolean deviceExisted(BluetoothDevice device) {
        for (BluetoothDevice info : findDevices) {
            if (info.getAddress().equals(device.getAddress())) {
                return true;
            }
        }

        return false;
    }

}
