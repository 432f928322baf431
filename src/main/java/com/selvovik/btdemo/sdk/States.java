/*
 * Integer codes for the state argument of BlueToothListen callbacks. Search, connection, write and
 * receive codes run consecutively from 0 to 8, and ERROR is 10.
 */
package com.selvovik.btdemo.sdk;

public class States {

    public static final int SEARCH_START = 0;
    public static final int SEARCH_DEVICE = 1;
    public static final int SEARCH_END = 2;

    public static final int CONNECTED = 3;
    public static final int DISCONNECTED = 4;

    public static final int WRITE_OK = 5;
    public static final int WRITE_ERROR = 6;

    public static final int RECEIVE_OK  = 7;
    public static final int RECEIVE_ERROR= 8;
    public static final int ERROR= 10;

}
