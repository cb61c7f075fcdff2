/*
 * Extends BaseModel with a list of tag strings and one category id.
 */
package com.ximalaya.subting.android.model.sound;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

public class RecordingTagsModel extends BaseModel {
	public List<String> tags;
	public int categoryId;
}
