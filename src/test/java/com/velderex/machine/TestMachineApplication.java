package com.velderex.machine;

import android.content.Context;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.utils.SpeechHandle;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part around the real start: external storage is mounted, the device has the serial
 * number that the school server stand-in knows, its TTS engine and media decoders work.
 */
public class TestMachineApplication extends MachineApplication {
    public static final String SERIAL_NO = "10001";

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("props_serialno", SERIAL_NO).commit();
        super.onCreate();
        // The device's TTS engine is ready and its decoders play every file for half a second.
        SpeechHandle.getInstance().onInit(TextToSpeech.SUCCESS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }
}
