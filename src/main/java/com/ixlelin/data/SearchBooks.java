/*
 * Search result holding a total count that starts at zero and a result list that starts as null.
 */
package com.ixlelin.data;

import java.util.ArrayList;

public class SearchBooks {
    public int total;
    public ArrayList<BookInfo> list;
    public SearchBooks() {
        total = 0;
    }
}
