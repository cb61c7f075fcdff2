/*
 * Adds a list of RecordingModel entries to BaseListModel.
 */
package com.ximalaya.subting.android.model.sound;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

public class RecordingModelList extends BaseListModel{
	public List<RecordingModel> rmList;
}
