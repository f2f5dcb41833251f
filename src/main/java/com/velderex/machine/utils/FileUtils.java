/*
 * Builds paths under an "asxmachine" folder. This folder is on external storage when it is mounted
 * and under the data directory otherwise. The storage state is checked on every call, so the base
 * can change between calls. Every getter adds a subfolder or file name to getRootFilePath(). Only
 * getApkUpdateFile creates its directory; the others return File objects that may not exist.
 */
package com.velderex.machine.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * 文件路径转文件名，如/xml/music.mp3转换后为music.mp3，music.mp3不变
     */
    public static String getBaseName(String fileName) {
        // Returns the text after the last '/', or the whole string when there is no slash (index
        // -1). It returns null when the string ends with '/' or is empty, because then index is
        // not below length - 1.
        if (fileName == null) {
            throw new IllegalArgumentException("fileName can't be null.");
        }
        String basename = null;
        int index = fileName.lastIndexOf('/');
        if (index < fileName.length() - 1) {
            basename = fileName.substring(index + 1);
        }
        return basename;
    }

    public static String getRootFilePath() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Both branches end with a separator, so callers append names directly.
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "asxmachine" + File.separator;
        } else {
            return Environment.getDataDirectory().getAbsolutePath()
                    + File.separator + "asxmachine" + File.separator;
        }
    }

    /**
     * 获取下载更新apk路径地址
     */
    public static File getApkUpdateFile() {
        File file = new File(getRootFilePath() + "update");
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the File is returned even if the directory
            // could not be made.
            file.mkdirs();
        }
        return file;
    }


    public static File getRootFile() {
        return new File(getRootFilePath());
    }

    public static String getMusicPath() {
        // The root already ends with a separator, so this gives a doubled one, such as
        // ".../asxmachine//msmusic/". java.io.File collapses the doubled separator when it builds
        // the path.
        return getRootFilePath() + File.separator + "msmusic" + File.separator;
    }

    public static File getMusicFile() {
        return new File(getMusicPath());
    }

    public static String getMicAmrPath() {
        return getRootFilePath() + File.separator + "micamr" + File.separator;
    }

    public static File getMicAmrFile() {
        return new File(getMicAmrPath());
    }

    public static File getAmrFile(String fileName) {
        // fileName is appended straight after the trailing separator of the micamr path.
        return new File(getMicAmrPath() + fileName);
    }

    /**
     * This getter and the three below it never create the folder, so a writer must call mkdirs
     * itself.
     */
    public static File getVideoFolder() {
        return new File(getRootFilePath() + File.separator + "videos" + File.separator);
    }

    public static File getVideoCoverFolder() {
        return new File(getRootFilePath() + File.separator + "videoconvers" + File.separator);
    }

    public static File getVisitorFolder() {
        return new File(getRootFilePath() + File.separator + "visitors" + File.separator);
    }

    public static File getCrashFolder() {
        return new File(getRootFilePath() + File.separator + "crashs" + File.separator);
    }
}
