package com.velderex.machine;

import android.content.Context;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.utils.SpeechHandle;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part around the real start: external storage is mounted, the device has the serial
 * number that the school server stand-in knows, its TTS engine and media decoders work. A device
 * starts the app once per process; the tests start it again in the same class loader, so the
 * announcement thread and the music of the previous start end, as its process would.
 */
public class TestMachineApplication extends MachineApplication {
    /**
     * The serial that bind uses in the file name; SyncTest gives 10002 to another terminal.
     */
    public static final String SERIAL_NO = "10001";

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        endAnnouncementThreads();
        // commit, not apply, so the value is stored synchronously before super.onCreate runs.
        getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("props_serialno", SERIAL_NO).commit();
        super.onCreate();
        MusicMgr.getInstance().resetMusicQueue();
        // The device's TTS engine is ready and its decoders play every file for half a second.
        SpeechHandle.getInstance().onInit(TextToSpeech.SUCCESS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private static void endAnnouncementThreads() {
        AudioPoolHelper pool = AudioPoolHelper.getInstance();
        // stop is raised only while the old threads are interrupted and joined, and lowered again
        // before the new start.
        ReflectionHelpers.setField(pool, "stop", true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in AudioPoolHelper are ended; join waits for each
            // one without a timeout.
            if (thread.getClass().getEnclosingClass() == AudioPoolHelper.class) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupted wait aborts the start instead of going on with old threads
                    // alive.
                    throw new IllegalStateException(e);
                }
            }
        }
        ReflectionHelpers.setField(pool, "stop", false);
    }
}
