package com.selvovik.btdemo.sdk.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logging for the whole app, and the splitting of data into chunks for sending.
 */
public class Tools {

    private static final String TAG = "btdemo";

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 分包: the data cut into consecutive chunks of at most size bytes; the last may be shorter.
     */
    public static List<byte[]> fen(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            list.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return list;
    }
}
