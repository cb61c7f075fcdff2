/*
 * Serializable BaseModel subclass whose only added state is a list of ThirdPartyUserInfo records
 * in data.
 */
package com.ximalaya.subting.android.model.personal_setting;

import com.ximalaya.subting.android.model.BaseModel;

import java.io.Serializable;
import java.util.List;

public class BindStatus extends BaseModel implements Serializable {

	public List<ThirdPartyUserInfo> data;

}
