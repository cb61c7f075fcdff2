/*
 * Serializable authorization result; expires_in and uid are strings, ret is an int code with two
 * message fields, plus a deviceId.
 */
package com.ximalaya.subting.android.model.auth;

import java.io.Serializable;

public class AuthInfo implements Serializable {

	private static final long serialVersionUID = 7316926330144414404L;

	public String access_token;

	public String expires_in;

	public String uid;

	public String remind_in;

	public String openid;

	public int ret;

	public String errorMsg;

	public String msg;

	// 自定义设备号
	public String deviceId;

}
