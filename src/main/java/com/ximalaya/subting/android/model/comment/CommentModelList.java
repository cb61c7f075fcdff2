/*
 * Wraps a list of CommentModel entries on top of BaseListModel.
 */
package com.ximalaya.subting.android.model.comment;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

public class CommentModelList extends BaseListModel {
	public List<CommentModel> list;
}
