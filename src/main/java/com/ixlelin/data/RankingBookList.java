/*
 * A ranking list with a name, subcategories and books. getBookInfos replaces bookList with a new
 * empty list sized for length and returns it for the caller to fill. getSubCates returns an array
 * of length new SubCate objects but does not store it in subCateList.
 */
package com.ixlelin.data;

import java.util.ArrayList;

public class RankingBookList {
    public String hotName;
    public SubCate[] subCateList;
    public ArrayList<BookInfo> bookList;

    public class SubCate {
        public String catName;
        public String catId;
    }

    public ArrayList<BookInfo> getBookInfos(int length) {
        bookList = new ArrayList<BookInfo>(length);
        return bookList;
    }

    public SubCate[] getSubCates(int length) {
        SubCate[] subCateList = new SubCate[length];
        for (int i = 0; i < length; i++) {
            subCateList[i] = new SubCate();
        }
        return subCateList;
    }
}
