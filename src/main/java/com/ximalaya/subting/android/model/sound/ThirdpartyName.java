/*
 * Wraps a single public name string with no behavior.
 */
package com.ximalaya.subting.android.model.sound;

public class ThirdpartyName {

	public String name;

}
