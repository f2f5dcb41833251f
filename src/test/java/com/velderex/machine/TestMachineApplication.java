package com.velderex.machine;

import android.content.Context;
import android.os.Environment;

import com.velderex.machine.application.MachineApplication;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part before the real start: external storage is mounted and the device has the
 * serial number that the school server stand-in knows.
 */
public class TestMachineApplication extends MachineApplication {
    public static final String SERIAL_NO = "10001";

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("props_serialno", SERIAL_NO).commit();
        super.onCreate();
    }
}
