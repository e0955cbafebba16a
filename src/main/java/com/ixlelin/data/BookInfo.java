/*
 * Mutable record of a book's catalogue details, cover, price, reading progress and chapter list,
 * with a static field that can hold one shared instance.
 */
package com.ixlelin.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BookInfo {
    public String bid;
    public String bookname;
    public String catName;
    public int isComplete;
    public int id;
    public int isContinue;
    public String coverUrl;
    public String coverName;
    public String author;
    public Bitmap coverImage;
    public int bookmark;
    public String tags;
    public String introduction;
    public String currentChapterPath;
    /**
     * Starts at -1, which lies below every valid list index, until a chapter is assigned.
     */
    public int currentChapterIndex = -1;
    public String currentChapterID;
    public ArrayList<ChapterInfo> chapterList;
    public String coverPath;
    public int bookIcon;
    public String status;
    public double bookPrice;
    public String bookVipPrice; 
    public int bookChargeMode;
    
    public static BookInfo mBookInfo;
    public String getBookName() {
        return bookname;
    }
    public int getBookId() {
        return id;
    }
    /**
     * Returns an empty string in place of a null author, so callers can display or join it without
     * a null check.
     */
    public String getAuthorName() {
        if(author == null) {
            return "";
        } else {
            return author;
        }
    }
}
