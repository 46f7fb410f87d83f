package com.android.jacoustic;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: keeps its context for the code that has no other, the screen width, and sets up
 * the image loader that every list and page uses.
 */
public class SCSDBaseApplication extends Application {

    private static Context mAppContext;

    /**
     * The screen's width in pixels, read once at start.
     */
    public static int mWidth;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        mWidth = getResources().getDisplayMetrics().widthPixels;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getAppContext() {
        return mAppContext;
    }
}
