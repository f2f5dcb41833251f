/*
 * Sets the music stream volume by percentage through a lazily created singleton and listens for
 * the volume broadcasts that BroadCastMgr sends. initContext must run first: it fetches the
 * AudioManager, records the starting volume as a percent and registers the receiver. currentVolume
 * is the percent to restore, settingVolume the percent last requested, and musicVolume the last
 * background-music percent. Muting drives the stream to zero while keeping settingVolume, so
 * unmuting restores it.
 */
package com.velderex.machine.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.velderex.machine.constants.IMachine;

/**
 * 按百分比设置媒体音量的音量管理
 */
public class MSAudioMgr {

    private static final String TAG = MSAudioMgr.class.getName();
    private AudioManager audioManager;
    private volatile int settingVolume; //当前设置的音量
    private int currentVolume; //原有的音量值
    private int maxVolume;
    private boolean mute; //状态的静音

    private volatile int musicVolume;  //背景音乐的音量

    private MSAudioMgr() {
    }

    public static MSAudioMgr getInstance() {
        return MSAudioMgrHolder.instance;
    }

    private static class MSAudioMgrHolder {
        private static MSAudioMgr instance = new MSAudioMgr();
    }

    public void initContext(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With level 7 of max 15, this gives 47, rounded up, so that setPercentVolume gives level 7
        // back. Multiplying first keeps the percentage from truncating to 0.
        currentVolume = (100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + maxVolume - 1) / maxVolume;
        settingVolume = currentVolume;

        IntentFilter filter = new IntentFilter();
        filter.addAction(IMachine.BROADCAST_VOLUME);
        context.registerReceiver(new VolumeReceiver(), filter);
    }

    /**
     * Unmuting reapplies settingVolume, so changes requested while muted take effect then.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
        if (mute) {
            setPercentVolume(0);
        } else {
            setPercentVolume(settingVolume);
        }
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * Changes only the percent that resetVolume restores; the stream level is left as it is.
     */
    public void setVolume(int percent) {
        this.currentVolume = percent;
    }

    public void setMusicVolume(int percent) {
        musicVolume = percent;
        // Skips the stream when the percent is unchanged; while muted, the new percent is only
        // stored, to be applied on unmute.
        if (settingVolume != percent) {
            settingVolume = percent;
            if (!mute) {
                setPercentVolume(percent);
            }
        }
    }

    public void resumeMusicVolume() {
        setMusicVolume(musicVolume);
    }

    public void resetVolume() {
        // Restores the percent captured at init or given to setVolume; musicVolume is kept, so a
        // resume broadcast can bring background music back.
        if (settingVolume != currentVolume) {
            settingVolume = currentVolume;
            if (!mute) {
                setPercentVolume(currentVolume);
            }
        }

    }

    private void setPercentVolume(int percent) {
        // Integer division truncates: 50 percent of 15 gives 7, 100 gives the maximum and 0
        // silences the stream.
        int vol = maxVolume * percent / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    /**
     * 音量调整广播监听
     */
    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bd = intent.getBundleExtra("data");
            String type = bd.getString("type");
            switch (type) {
                case IMachine.BROADCAST_TYPE_AUDIO:
                    //还原原有音量
                    MSAudioMgr.getInstance().resetVolume();
                    break;
                case IMachine.BROADCAST_TYPE_MUSIC:
                    int volume = bd.getInt("volume");
                    // Zero or a missing volume, which getInt reads as 0, falls back to 50 percent.
                    if (volume <= 0) {
                        volume = 50;
                    }
                    MSAudioMgr.getInstance().setMusicVolume(volume);
                    break;
                case IMachine.BROADCAST_TYPE_RESUME:
                    MSAudioMgr.getInstance().resumeMusicVolume();
                    break;
            }
        }
    }
}
