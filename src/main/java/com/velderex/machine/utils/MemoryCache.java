/*
 * Keeps bitmaps by URL in a synchronized map so several threads can read and write it. Nothing is
 * evicted; entries stay until clear is called.
 */
package com.velderex.machine.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片内存缓存，按 url 保存
 */
public class MemoryCache {

    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
