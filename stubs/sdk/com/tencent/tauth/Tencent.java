/* Stand-in for the QQ open SDK (not served by any registry): only the members this app calls.
 * There is no QQ here: a share reports to the caller's listener as the SDK does when the user cancels. The parameters
 * of each share are kept in {@link #sharedToQQ} and {@link #sharedToQzone}, so that the host can see what the app
 * handed to QQ. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tencent {

	/** the parameters of each shareToQQ, oldest first */
	public static final List<Bundle> sharedToQQ = new CopyOnWriteArrayList<Bundle>();
	/** the parameters of each shareToQzone, oldest first */
	public static final List<Bundle> sharedToQzone = new CopyOnWriteArrayList<Bundle>();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		sharedToQQ.add(params);
		listener.onCancel();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		sharedToQzone.add(params);
		listener.onCancel();
	}
}
