/*
 * Stores the running Application in a static field when the process starts, so helpers without a
 * context of their own can still reach one.
 */
package com.fenbemex;

import android.app.Application;
import android.content.Context;

/**
 * The application; it holds the context that the helpers in libs use.
 */
public class AppImpl extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
