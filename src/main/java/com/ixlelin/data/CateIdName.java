/*
 * Pairs a category id with its name, both as strings.
 */
package com.ixlelin.data;

public class CateIdName {
    public String cateId;
    public String cateName;
}
