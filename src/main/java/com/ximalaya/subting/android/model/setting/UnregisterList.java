/*
 * BaseModel subclass with one list of ThirdPartyUserInfo records, held in the field named
 * tpUerInfo.
 */
package com.ximalaya.subting.android.model.setting;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.personal_setting.ThirdPartyUserInfo;

import java.util.List;

public class UnregisterList extends BaseModel{

	public List<ThirdPartyUserInfo> tpUerInfo;
}
