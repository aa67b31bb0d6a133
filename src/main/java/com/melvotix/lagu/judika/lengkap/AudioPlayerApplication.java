package com.melvotix.lagu.judika.lengkap;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the classes that have none of
 * their own (NetworkUtils and AudioCacheMap).
 */
public class AudioPlayerApplication extends Application {

    private static Context context;

    /**
     * Null until onCreate has run, so callers that run earlier get null.
     */
    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
