/*
 * Wraps a list of CarePersonModel entries on top of BaseModel.
 */
package com.ximalaya.subting.android.model.comment;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

/**
 * 查找用户 model
 * 
 * 
 */
public class CarePersonModelList extends BaseModel {

	public List<CarePersonModel> list;
}
