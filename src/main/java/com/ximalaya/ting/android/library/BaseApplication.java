/*
 * Empty Application subclass that adds nothing to android.app.Application.
 */
package com.ximalaya.ting.android.library;

import android.app.Application;

public class BaseApplication extends Application {
}
