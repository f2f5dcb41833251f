/*
 * Small bitmap helpers that return null instead of throwing. decodeFile decodes a local file,
 * loadBitmapFromWeb downloads to a file and decodes that file, bitmapToFile writes a JPEG at
 * quality 90, and getImageUrl inserts a suffix before a path's extension.
 */
package com.velderex.machine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类：解码、下载与保存
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getName();

    /**
     * Returns null when the file is absent or can't be decoded.
     */
    public static Bitmap decodeFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 下载图片到文件并解码，失败时返回 null
     */
    public static Bitmap loadBitmapFromWeb(String url, File file) {
        try {
            HttpUtils.downloadRemoteFile(url, file.getAbsolutePath());
            // The bitmap is decoded from the saved file, not from the network stream. Nothing here
            // deletes the file afterwards.
            return decodeFile(file);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "=");
            return null;
        }
    }

    /**
     * 保存为 JPEG 文件，失败时返回 null
     */
    public static File bitmapToFile(Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            // The stream is closed in the finally block whether compress succeeds or fails.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "=");
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 在扩展名前加后缀，如 a/b.jpg 加 _max 为 a/b_max.jpg
     */
    public static String getImageUrl(String photo, String suffix) {
        if (photo == null || photo.isEmpty()) {
            return photo;
        }
        int dot = photo.lastIndexOf('.');
        // A dot before the last slash is part of a folder name, not an extension. For a.b/c the
        // dot is at 1 and the slash at 3, so the suffix is appended, giving a.b/c_max. A path with
        // no dot at all also gets the suffix appended.
        if (dot <= photo.lastIndexOf('/')) {
            return photo + suffix;
        }
        return photo.substring(0, dot) + suffix + photo.substring(dot);
    }
}
