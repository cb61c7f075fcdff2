/* Stand-in for the Baidu push SDK (not served by any registry): starting work does nothing here; the app's
 * push receiver (push/PushMessageReceiver) is driven by its own intents. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
