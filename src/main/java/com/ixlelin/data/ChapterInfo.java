/*
 * Public-field record of one chapter's ids, fee status, names and word count.
 */
package com.ixlelin.data;

public class ChapterInfo {
    public int seriesID;
    public String chapterID;
    public String feeStatus;
    public String chapterName;
    public String volumeName;
    public String wordCount;
}
