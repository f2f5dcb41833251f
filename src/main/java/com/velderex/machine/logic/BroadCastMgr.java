/*
 * Sends volume-change broadcasts through a lazily created singleton. Each message carries a Bundle
 * under the "data" extra whose "type" string says whether to restore the original volume, resume
 * background music, or set a music volume given under "volume". initContext must be called before
 * any send, since context stays null until then.
 */
package com.velderex.machine.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velderex.machine.constants.IMachine;

/**
 * 发送音量调整广播的管理类
 */
public class BroadCastMgr {

    private Context context;

    private BroadCastMgr() {
    }

    public static BroadCastMgr getInstance() {
        return InnerMgr.instance;
    }

    public void initContext(Context _context) {
        context = _context;
    }

    /**
     * 通知还原原有音量
     */
    public void setAudioVolumeBroadCast() {
        Bundle _b = new Bundle();
        _b.putString("type", IMachine.BROADCAST_TYPE_AUDIO);
        sendBroadCast(IMachine.BROADCAST_VOLUME, _b);
    }

    /**
     * 通知恢复背景音乐音量
     */
    public void resumeMusicBroadCast() {
        Bundle _b = new Bundle();
        _b.putString("type", IMachine.BROADCAST_TYPE_RESUME);
        sendBroadCast(IMachine.BROADCAST_VOLUME, _b);
    }

    /**
     * A volume of zero or less is replaced by 50 on the receiving side in MSAudioMgr.
     */
    public void setMusicVolumeBroadCast(int _volume) {
        Bundle _b = new Bundle();
        _b.putString("type", IMachine.BROADCAST_TYPE_MUSIC);
        _b.putInt("volume", _volume);
        sendBroadCast(IMachine.BROADCAST_VOLUME, _b);
    }

    public void sendBroadCast(String action, Bundle _b) {
        Intent _intent = new Intent();
        _intent.setAction(action);
        _intent.putExtra("data", _b);
        context.sendBroadcast(_intent);
    }

    private static class InnerMgr {
        private static BroadCastMgr instance = new BroadCastMgr();
    }
}
