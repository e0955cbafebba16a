/*
 * A category id and name holding its subcategory book lists.
 */
package com.ixlelin.data;

import java.util.ArrayList;

public class RecommendBookList {
    public String cateID;
    public String cateName;
    public ArrayList<FreeBookList> subCate = new ArrayList<FreeBookList>();
}
