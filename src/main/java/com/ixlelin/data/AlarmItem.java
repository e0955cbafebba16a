/*
 * Plain holder of bid, a name, a numeric type and a URL.
 */
package com.ixlelin.data;

public class AlarmItem {
    public String bid;
    public String name;
    public int type;
    public String url;
}
