/*
 * Holds the data needed to open a screen: a class, a fragment manager, a title and optional
 * arguments.
 */
package com.ximalaya.subting.android.model;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class ClassInfo {
	public Class<?> className;
	public FragmentManager fragmentManager;
	public String title;
	public Bundle bundle=null;
	
}
