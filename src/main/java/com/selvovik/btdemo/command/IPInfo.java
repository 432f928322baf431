/*
 * Holds the decoded network settings, the mode and four dotted addresses, filled by analysisNet.
 */
package com.selvovik.btdemo.command;

public class IPInfo {

    public int mode;
    public String ip;
    public String mask;
    public String wg;
    public String dns;
}
