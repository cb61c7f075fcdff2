/*
 * Declares one callback through which an implementer receives a FragmentManager.
 */
package com.ximalaya.subting.android.fragment;

import android.support.v4.app.FragmentManager;

public interface BaseActionInterface {
	void setFragmentManager(FragmentManager fragmentManager);
}
