package com.xiaowei.core;

import android.app.Application;

/**
 * Replacement for the base Application of the vendor's core library: the app's
 * MainApplication extends it and calls only Application's own members through it.
 */
public class CoreApplication extends Application {
}
