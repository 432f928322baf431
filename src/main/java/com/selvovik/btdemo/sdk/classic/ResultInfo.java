/*
 * Mutable holder, sent in handler messages: command byte, payload, text.
 */
package com.selvovik.btdemo.sdk.classic;

public class ResultInfo {

	public int cmd;

	public byte[] value;

	public String msg;
}
