/*
 * A named category holding subcategories, each with its own id and name pairs.
 */
package com.ixlelin.data;

import java.util.ArrayList;

public class CategoryBookList {
    public String categoryName;
    public ArrayList<SubCategory> subcates = new ArrayList<SubCategory>();

    public class SubCategory {
        public String subCateName;
        public ArrayList<CateIdName> cates = new ArrayList<CateIdName>();
    }

    /**
     * SubCategory is an inner class, so each one made here is bound to this list object.
     */
    public SubCategory getSubCategory() {
        return new SubCategory();
    }
}
