/*
 * Plays queued chat messages one at a time, either by downloading and playing an audio file or by
 * speaking the text, pausing background music for each and resuming it afterwards. initContext
 * must run first: it creates the completion lock and starts the single pool thread, which takes
 * messages from a bounded queue. Each play blocks that thread on the lock until a player or speech
 * callback, or a failure path, releases it. suspend and wakeUp hold the thread back before its
 * next message through a second lock, and stopThread ends the loop.
 */
package com.velderex.machine.helper;

import android.media.MediaPlayer;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.velderex.machine.chat.IChatMessage;
import com.velderex.machine.logic.BroadCastMgr;
import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.utils.SpeechHandle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 语音提示管理类
 **/
public class AudioPoolHelper {
    private static String TAG = AudioPoolHelper.class.getName();
    private MusicMgr musicMgr = MusicMgr.getInstance();
    private boolean stop = false;
    private SpeechHandle speechHandle;
    private MediaPlayer mediaPlayer;

    /**
     * Holds at most 50 pending messages.
     */
    protected BlockingQueue<IChatMessage> blockingQueue = new LinkedBlockingQueue<IChatMessage>(50);

    /**
     * Non-null only between suspend and wakeUp; volatile because the pool thread reads it while
     * other threads set and clear it.
     */
    private volatile AudioAsyncLock pauseLock;
    /**
     * Acts as a completion signal: the pool thread blocks in lock() until a player or speech
     * callback, or a failure path, releases a token.
     */
    private AudioAsyncLock audioAsyncLock;
    /**
     * Wall-clock milliseconds of the last speech that ended in onDone; stays 0 until then and is
     * not updated by file playback.
     */
    private long lastSuccessStamp = 0l;

    private AudioPoolHelper() {
    }

    private static class AudioPoolHelperHolder {
        private static AudioPoolHelper instance = new AudioPoolHelper();
    }

    public static AudioPoolHelper getInstance() {
        return AudioPoolHelperHolder.instance;
    }

    /**
     * Must run once before suspend or stopThread, which use the lock made here; a second call
     * starts another pool thread that takes from the same queue.
     */
    public void initContext() {
        this.audioAsyncLock = new AudioAsyncLock();
        speechHandle = SpeechHandle.getInstance();
        new AudioPoolThread().start();
    }


    /**
     * 判断是否正在播放
     */
    public boolean isPlaying() {
        // True while either the file player or speech is active; with neither set up it returns
        // false.
        return (this.mediaPlayer != null && this.mediaPlayer.isPlaying())
                || (speechHandle != null && speechHandle.isSpeaking());
    }

    /**
     * The lock starts empty, so the pool thread blocks before its next message; a second suspend
     * keeps the lock the thread may already wait on. reset() stops what is playing now, which
     * then fires no end of its own, so its end is done here.
     */
    public void suspend() {
        if (this.pauseLock == null) {
            this.pauseLock = new AudioAsyncLock();
        }
        this.pauseLock.reset();
        reset();
        musicMgr.resumeAudio();
        audioAsyncLock.release();
    }

    /**
     * Expects a prior suspend, since pauseLock is used directly. The token frees a pool thread
     * blocked in lock(); a thread still waiting in take() later reads null and plays without
     * waiting.
     */
    public void wakeUp() {
        this.pauseLock.release();
        this.pauseLock = null;
    }

    /**
     * 向语音队列加入语音
     *
     * @param chatMessage
     */
    public void addQueue(IChatMessage chatMessage) {
        Log.d(TAG, "进入播报队列...");
        // Does not block; when the queue is full, offer returns false and the message is dropped
        // unnoticed.
        this.blockingQueue.offer(chatMessage);
    }

    /**
     * 停止语音播放线程
     */
    public void stopThread() {
        // The pool thread reads the flag only when it returns to the loop check, so the message it
        // is on finishes first, and a thread waiting in take() keeps waiting until a message
        // arrives.
        this.stop = true;
        this.audioAsyncLock.reset();
    }

    public long getLastSuccessStamp() {
        return lastSuccessStamp;
    }

    /**
     * Releasing and nulling the player makes playVoiceFile build a fresh one next time.
     */
    private void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (speechHandle != null) {
            speechHandle.getTextToSpeech().stop();
        }
    }

    /**
     * Signal built on an unbounded queue: release() adds a token, lock() takes one and blocks
     * while none is there, and reset() drops leftover tokens. A release with no waiter is kept, so
     * the next lock() would pass at once.
     */
    private class AudioAsyncLock {
        private BlockingQueue<Integer> sleepQueue = new LinkedBlockingQueue<Integer>();

        public void lock() throws Exception {
            this.sleepQueue.take();
        }

        public void release() {
            this.sleepQueue.offer(1);
        }

        public void reset() {
            this.sleepQueue.clear();
        }
    }

    /**
     * Plays one message on the pool thread and returns only after the play has ended or failed,
     * because both play paths block on audioAsyncLock.
     */
    private class AudioPlay {
        private IChatMessage chatMessage;


        public AudioPlay(IChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        public void run() {
            Log.i(TAG, "进入播放线程队列...");
            try {

                // Drops tokens left by the previous message, such as a second release after a
                // player error, so that this message's lock() waits for its own end.
                audioAsyncLock.reset();
                BroadCastMgr.getInstance().setAudioVolumeBroadCast();

                boolean isAudio = chatMessage.isAudio();

                // 如果正在播放音乐 就暂停音乐
                if (musicMgr.isPlaying()) {
                    // Music paused here is resumed on every end or failure path below.
                    musicMgr.pauseAudio();
                }
                if (isAudio) {
                    try {
                        chatMessage.download();
                        playVoiceFile();
                    } catch (Exception e) {
                        // Only a download failure reaches here, since playVoiceFile catches its
                        // own errors; nothing waits on the lock yet, and the next run clears this
                        // token.
                        musicMgr.resumeAudio();
                        audioAsyncLock.release();
                        Log.i(TAG, e.getMessage() + "=");
                    }
                } else
                    textToSpeech();

            } catch (Exception e) {
                e.printStackTrace();
                musicMgr.resumeAudio();
                audioAsyncLock.release();
            }

        }

        /**
         * 使用文字转语音播报
         */
        private void textToSpeech() throws Exception {
            Log.d(TAG, "进入讯飞语音播报队列...");
            // The listener is set after speak() is called; the method then blocks until onDone or
            // onError releases a token.
            speechHandle.speak(chatMessage.getText());
            speechHandle.getTextToSpeech().setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                    Log.d(TAG, "开始语音播放...");
                }

                @Override
                public void onDone(String s) {
                    Log.d(TAG, "文字转语音播放结束了...");
                    musicMgr.resumeAudio();
                    audioAsyncLock.release();
                    lastSuccessStamp = System.currentTimeMillis();
                }

                @Override
                public void onError(String s) {
                    Log.d(TAG, "文字转语音播放ERROR...");
                    musicMgr.resumeAudio();
                    audioAsyncLock.release();
                }
            });
            audioAsyncLock.lock();
        }

        /**
         * 使用MediaPlayer播放语音文件
         */
        private void playVoiceFile() {
            try {
                // The player is reused between messages and reset to idle so a new data source can
                // be set; suspend's reset() nulls it, so a fresh one is made after that.
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();
                else
                    mediaPlayer.reset();
                mediaPlayer.setDataSource(chatMessage.getLocalPaths());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Leaves the player idle so the next setDataSource is accepted.
                        mp.reset();
                        musicMgr.resumeAudio();
                        audioAsyncLock.release();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        musicMgr.resumeAudio();
                        audioAsyncLock.release();
                        // Returning false makes MediaPlayer also call the completion listener,
                        // which releases a second token; the reset at the start of the next play
                        // removes it.
                        return false;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // prepare() runs synchronously; playback starts from onPrepared, and lock() then
                // holds this thread until completion or error.
                mediaPlayer.prepare();
                audioAsyncLock.lock();
            } catch (Exception e) {
                Log.e(TAG, "===" + e.getMessage());
                // A failure in setDataSource or prepare ends the message without waiting.
                musicMgr.resumeAudio();
                audioAsyncLock.release();
            }
        }
    }

    /**
     * Single consumer of the queue, so messages play in order and never overlap.
     */
    private class AudioPoolThread extends Thread {
        @Override
        public void run() {
            while (!stop) {
                try {
                    IChatMessage chatMessage = blockingQueue.take();
                    // Checked after take(), so a suspend made while idle still holds back the
                    // message just taken. Read once, as wakeUp may clear the field meanwhile.
                    AudioAsyncLock lock = pauseLock;
                    if (lock != null)

                        lock.lock();
                    new AudioPlay(chatMessage).run();
                } catch (Exception e) {
                    // An interruption or any error escaping a play is logged, and the loop goes on
                    // to the next message unless stop is set.
                    Log.d(TAG, "总线程终止...");
                }
            }
            // Frees the player and stops speech once the loop ends.
            reset();
        }
    }
}
