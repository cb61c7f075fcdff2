/*
 * Adds one content string to BaseModel; ShareSound builds on it.
 */
package com.ximalaya.subting.android.model.thirdBind;

import com.ximalaya.subting.android.model.BaseModel;

public class ThirdShare extends BaseModel {

    public String content;
}
