/*
 * Printer kinds; SendThread picks its write chunk size from PT_THERMAL versus the rest.
 */
package com.selvovik.btdemo.sdk.classic;

public enum PrinterType {
    PT_DOT9, PT_DOT24, PT_THERMAL, PT_INK
}
