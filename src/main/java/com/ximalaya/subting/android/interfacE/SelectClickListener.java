/*
 * Callback that receives the position of a clicked item.
 */
package com.ximalaya.subting.android.interfacE;

public interface SelectClickListener {
	public void onClick(int position);
}
