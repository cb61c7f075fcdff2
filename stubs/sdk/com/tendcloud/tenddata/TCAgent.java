/* Stand-in for the TalkingData analytics SDK (not served by any registry): the calls this app makes; it records nothing. */
package com.tendcloud.tenddata;

import android.app.Activity;

public class TCAgent {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
