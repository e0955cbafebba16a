/*
 * A category id and name, with the books listed under it.
 */
package com.ixlelin.data;

import java.util.ArrayList;

public class FreeBookList {
    public String cateID;
    public String cateName;
    public ArrayList<BookInfo> subCateList = new ArrayList<BookInfo>();
}
