/*
 * Serializable tag with a position, a name and a cover.
 */
package com.ximalaya.subting.android.model.category;

import java.io.Serializable;

public class CategoryTag implements Serializable {
	public int position;
	public String name;
	public String cover;
}
