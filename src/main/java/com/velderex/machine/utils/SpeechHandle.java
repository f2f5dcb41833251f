/*
 * Wraps one TextToSpeech engine as a singleton. initContext creates the engine and clears the
 * message buffer. Messages spoken before onInit reports success are buffered, up to 51 of them,
 * and replayed on success or dropped on failure. When the engine returns ERROR, speak recreates
 * it, so the message goes to the buffer until the new engine is ready.
 */
package com.velderex.machine.utils;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeechHandle implements TextToSpeech.OnInitListener {

    private static final String TAG = SpeechHandle.class.getName();
    private TextToSpeech speak = null;
    private ConcurrentLinkedQueue<String> bufferedMessages;
    private boolean inited;
    private Context context;
    private long lastSpeechTime = 0;

    private SpeechHandle() {
    }

    public static SpeechHandle getInstance() {
        return SpeechHandleHolder.instance;
    }

    public void initContext(Context context) {
        this.context = context;
        bufferedMessages = new ConcurrentLinkedQueue<String>();
        initTTs();
    }

    private void initTTs() {
        // 语音播报初始化
        speak = new TextToSpeech(context, this, "com.iflytek.speechcloud");
        inited = false;
    }

    public void speak(String str) {
        if (inited) {
            lastSpeechTime = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
            // QUEUE_ADD appends the text after earlier speech, and every utterance uses the same
            // id. On ERROR, reconnect sets inited to false, so the recursive call buffers the text
            // for the next onInit instead of looping.
            if (speak.speak(str, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.ERROR) {
                reconnect();
                speak(str);
            }
        } else {
            addBufferMsg(str);
        }
    }

    public void release() {
        // Cleared first so that speak calls made during shutdown are buffered.
        inited = false;
        if (speak != null) {
            speak.shutdown();
        }
    }

    private void reconnect() {
        Log.i(TAG, "===重连Speench====");
        release();
        initTTs();
    }

    @Override
    public void onInit(int status) {
        Log.i(TAG, String.valueOf(status));
        if (status == TextToSpeech.SUCCESS) {
            speak.setLanguage(Locale.CHINESE);
            inited = true;
            // Each message leaves the buffer as it is spoken; one that fails is buffered again
            // for the next init.
            for (int n = bufferedMessages.size(); n > 0; n--) {
                speak(bufferedMessages.poll());
            }
        } else {
            // On failure the buffer is emptied and no retry is started here. Later messages keep
            // buffering until initContext runs again.
            bufferedMessages.clear();
        }
    }

    public TextToSpeech getTextToSpeech() {
        return speak;
    }

    /**
     * 缓存，当还没有开启语音服务完成
     */
    private void addBufferMsg(String msg) {
        // The check uses <= 50, so up to 51 messages are kept and later ones are dropped silently.
        if (bufferedMessages.size() <= 50) {
            bufferedMessages.offer(msg);
        }
    }

    public long getLastSpeechTime() {
        // The time of the last speak call made while the engine was ready, in milliseconds since
        // the epoch, or 0 before any.
        return lastSpeechTime;
    }

    public String getCurrentEngine() {
        // Empty string when no engine has been created.
        return speak != null ? speak.getDefaultEngine() : "";
    }

    public boolean isSpeaking() {
        return speak != null && speak.isSpeaking();
    }

    private static class SpeechHandleHolder {
        private static SpeechHandle instance = new SpeechHandle();
    }
}
