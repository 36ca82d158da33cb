package com.seltevo.wenat;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; gives code without a Context the application context.
 */
public class MyApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
