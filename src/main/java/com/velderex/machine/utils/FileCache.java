/*
 * Maps a URL to a file named by the URL's hash code, inside an images folder of the app cache.
 * URLs with equal hash codes share one file.
 */
package com.velderex.machine.utils;

import android.content.Context;

import java.io.File;

/**
 * 图片文件缓存，位于应用的缓存目录
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
