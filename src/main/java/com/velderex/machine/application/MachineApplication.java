/*
 * Sets up process-wide state when the Android application starts. onCreate fixes the default time
 * zone, creates the cache directories, hands the application context to the singleton managers,
 * and then starts Bugly crash reporting tagged with the device serial number. The first three
 * steps share one try block, so a failure in an early step skips the later ones. Crash reporting
 * sits in its own try block and still runs. The remaining lifecycle callbacks only log.
 */
package com.velderex.machine.application;

import android.app.Application;
import android.util.Log;

import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.logic.BroadCastMgr;
import com.velderex.machine.logic.MSAudioMgr;
import com.velderex.machine.logic.MusicUploadMgr;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.ImageManager;
import com.velderex.machine.utils.SpeechHandle;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.TimeZone;

public class MachineApplication extends Application {
    private static String TAG = MachineApplication.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        try {
            initEnvironment();
            initCacheFolder();
            initContexts();
        } catch (Exception e) {
            // getMessage may return null, which logs as "null..."; the exception is swallowed so
            // the app start continues.
            Log.e(TAG, e.getMessage() + "...");
        }
        try {
            // Runs after initContexts, so PropsMgr has already been given its context when its
            // serial number is read for the crash reports.
            crashHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void crashHandler() {
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        CrashReport.setUserId(PropsMgr.getInstance().getSerialNo());

    }

    private void initEnvironment() {
        // A fixed offset of plus eight hours with no daylight saving; it is set first so that any
        // default-zone date handling done later in the process uses it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    private void initContexts() {
        // All managers share one try block, so if one throws, every manager after it stays
        // uninitialized; for example, a failure in StorageManager leaves SpeechHandle through
        // MusicUploadMgr untouched.
        try {
            MSAudioMgr.getInstance().initContext(this);
            PropsMgr.getInstance().initContext(this);
            StorageManager.getInstance().initContext(this);
            SpeechHandle.getInstance().initContext(this);
            AudioPoolHelper.getInstance().initContext();
            ImageManager.getInstance().initContext(this);
            BroadCastMgr.getInstance().initContext(this);
            MusicUploadMgr.getInstance().startService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCacheFolder() {
        //缓存录音 amr
        File micAmr = FileUtils.getMicAmrFile();
        // mkdirs also creates any missing parent directories, and a folder that already exists is
        // left as it is.
        if (!micAmr.exists()) {
            micAmr.mkdirs();
        }
        //缓存视频封面
        File videoCoverFolder = FileUtils.getVideoCoverFolder();
        if (!videoCoverFolder.exists()) {
            videoCoverFolder.mkdirs();
        }
        //缓存访客
        File visitorFolder = FileUtils.getVisitorFolder();
        if (!visitorFolder.exists()) {
            visitorFolder.mkdirs();
        }
        //缓存崩溃日志
        File crashFolder = FileUtils.getCrashFolder();
        if (!crashFolder.exists()) {
            crashFolder.mkdirs();
        }

        //缓存音乐
        File musicFolder = FileUtils.getMusicFile();
        if (!musicFolder.exists()) {
            musicFolder.mkdirs();
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
    }
}
