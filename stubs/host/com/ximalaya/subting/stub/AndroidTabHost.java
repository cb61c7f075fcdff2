/*
 * Part of the device's stand-in: Robolectric's default TabHost and TabSpec shadows are a simplified fake that keeps
 * the tab indicators out of the TabWidget. These shadows implement nothing, so the device runs Android's own code.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.ximalaya.subting.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
