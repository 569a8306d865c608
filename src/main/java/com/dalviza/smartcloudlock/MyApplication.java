/*
 * Runs once when the process starts. It keeps the application Context in a static field for code
 * that has no Context of its own, sets up the shared image loader, and then initialises the cloud
 * SDK.
 */
package com.dalviza.smartcloudlock;

import android.app.Application;
import android.content.Context;

import com.aliyun.alink.LinkSDK;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 应用入口：初始化图片加载与云端SDK，并提供全局Context
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else is initialised, so getContext returns null only if it is called
        // before onCreate.
        context = getApplicationContext();
        // 图片加载（设备缩略图等）
        initImageLoader(this);
        // 云端SDK（设备、推送）
        LinkSDK.init(this);
    }

    public static Context getContext() {
        return context;
    }

    private static void initImageLoader(Context context) {
        // Loader threads run two below normal priority, and only one size per image is kept in
        // memory. Disk cache files are named by the MD5 of the image URI, within a 50 MB
        // (52,428,800-byte) cache. The most recently queued request is served first (LIFO).
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Must run before any ImageLoader display call, because the singleton cannot load images
        // uninitialised.
        ImageLoader.getInstance().init(configuration);
    }
}
