/*
 * Holds keyword-linked books and a fixed array of sixteen preset keyword strings.
 */
package com.ixlelin.data;

public class SearchKeyWord {
    public BookInfo[] keybooks;
    public String[] keywords = {
            "言情","武侠","冒险","科幻","主题","盗墓","玄幻","古代",
            "安全","科技","小三","总裁","外星人","韩国","日本","科技"};
}
