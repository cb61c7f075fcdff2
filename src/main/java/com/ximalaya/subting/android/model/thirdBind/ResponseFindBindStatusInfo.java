/*
 * Carries a list of ThirdPartyUserInfo entries on top of BaseModel and is marked Serializable.
 */
package com.ximalaya.subting.android.model.thirdBind;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.personal_setting.ThirdPartyUserInfo;

import java.io.Serializable;
import java.util.List;

public class ResponseFindBindStatusInfo extends BaseModel implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized forms readable across builds while the class
     * shape stays compatible.
     */
    private static final long serialVersionUID = -2954786167809597274L;

    public List<ThirdPartyUserInfo> list;
}
