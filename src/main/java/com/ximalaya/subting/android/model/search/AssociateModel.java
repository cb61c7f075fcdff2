/*
 * Plain holder of a long id, a type string and a title.
 */
package com.ximalaya.subting.android.model.search;

public class AssociateModel {
    public long id;
    public String type;
    public String title;
}
