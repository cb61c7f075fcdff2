/*
 * An Android Handler that also declares Serializable; each of its four constructors hands its
 * arguments straight to the matching Handler constructor.
 */
package com.ximalaya.subting.android.model.upload;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;

public class ExtHandler extends Handler implements Serializable{
	private static final long serialVersionUID = -8115974877529978758L;

	public ExtHandler() {
		super();
	}

	public ExtHandler(Callback callback) {
		super(callback);
	}

	public ExtHandler(Looper looper) {
		super(looper);
	}

	public ExtHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}
}
