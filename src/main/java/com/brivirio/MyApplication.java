/*
 * Holds the running Application as a static instance set in onCreate, plus a public cheat-mode
 * flag.
 */
package com.brivirio;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;

    public boolean isCheatMode = false;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
