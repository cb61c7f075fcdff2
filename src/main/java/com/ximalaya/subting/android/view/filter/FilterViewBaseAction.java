/*
 * Declares a show and hide pair for filter views to implement.
 */
package com.ximalaya.subting.android.view.filter;

public interface FilterViewBaseAction {

	public abstract void show();

	public abstract void hide();

}
