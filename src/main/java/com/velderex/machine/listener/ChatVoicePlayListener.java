/*
 * Plays a chat voice message when its row is tapped, downloading the audio first when no local
 * file exists. The static fields isPlaying, currentPlayListener and playMsgId are shared by every
 * row's listener, so at most one message plays at a time and a tap on another row stops the
 * current one first. Playback suspends the shared audio pool and stopping wakes it again. Each
 * start or stop refreshes the adapter so rows redraw their state. Downloads run as AsyncTasks
 * tracked in downloadList, capped by cancelling the oldest.
 */
package com.velderex.machine.listener;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velderex.machine.R;
import com.velderex.machine.chat.ChatMessage;
import com.velderex.machine.helper.AudioPoolHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatVoicePlayListener implements View.OnClickListener {

    private final static String TAG = ChatVoicePlayListener.class.getName();

    public static boolean isPlaying = false;
    public static ChatVoicePlayListener currentPlayListener = null;
    /**
     * -1 means no message is playing; onClick and the download callback compare against it to
     * decide whether to toggle off or start playback.
     */
    public static long playMsgId = -1;
    /**
     * Holds tasks from onPreExecute until onPostExecute or onCancelled removes them; index 0 is
     * the oldest and the first to be cancelled.
     */
    private static List<AsyncTask> downloadList = new ArrayList<>();
    private static int MAX_DOWNLOAD_THREAD = 2;
    private static AudioPoolHelper audioPoolHelper = AudioPoolHelper.getInstance();
    private MediaPlayer mediaPlayer;
    private AnimationDrawable voiceAnimation = null;
    private ChatMessage chatMessage;
    private ImageView voiceIconView;
    private ProgressBar progressBar;
    private ImageView errorIcon;
    private BaseAdapter adapter;

    public ChatVoicePlayListener(ChatMessage chatMessage, ImageView voiceIconView, BaseAdapter adapter, ProgressBar progressBar, ImageView errorIcon) {
        this.chatMessage = chatMessage;
        this.voiceIconView = voiceIconView;
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.errorIcon = errorIcon;
    }

    /**
     * Returns the row to its idle icon and clears the shared play state; the player is stopped and
     * released only when it is still set.
     */
    public void stopPlayVoice() {
        voiceAnimation.stop();
        voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlaying = false;
        playMsgId = -1;
        adapter.notifyDataSetChanged();

        audioPoolHelper.wakeUp();
    }

    public void playVoice(String filePath) {
        audioPoolHelper.suspend();
        playMsgId = chatMessage.getMsgId();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Released and nulled here so stopPlayVoice, called next, skips its own stop
                    // and release on the finished player.
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice();

                }
            });
            // Shared state is set before start so that a tap on any row finds this listener as the
            // one to stop.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();
        } catch (Exception e) {
            // The file does not play: the player is released, the pool woken and the row shows
            // the error.
            Log.e(TAG, e.getMessage() + "=");
            mediaPlayer.release();
            mediaPlayer = null;
            playMsgId = -1;
            errorIcon.setVisibility(View.VISIBLE);
            audioPoolHelper.wakeUp();
        }
    }

    // 显示语音图标按钮动画
    private void showAnimation() {
        voiceIconView.setImageResource(R.drawable.voice_to_icon);
        voiceAnimation = (AnimationDrawable) voiceIconView
                .getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {

        //同一个对象点击事件
        if (isPlaying) {
            // A tap on the row already playing just stops it, acting as a toggle; a tap on any
            // other row stops the current playback and goes on to play its own.
            if (playMsgId > 0 && playMsgId == chatMessage.getMsgId()) {
                currentPlayListener.stopPlayVoice();
                return;
            }
            currentPlayListener.stopPlayVoice();
        }

        final File localFile = chatMessage.getLocalFile();
        if (localFile.exists()) {
            playVoice(localFile.getPath());
        } else {
            // With two downloads tracked, a third tap asks the oldest to cancel. cancel(false)
            // does not interrupt a running download, it only swaps onPostExecute for onCancelled,
            // so the list can briefly hold three tasks.
            if (downloadList.size() >= MAX_DOWNLOAD_THREAD) {
                AsyncTask toCancelTask = downloadList.get(0);
                if (toCancelTask != null && (toCancelTask.getStatus() == AsyncTask.Status.RUNNING ||
                        toCancelTask.getStatus() == AsyncTask.Status.PENDING)) {
                    toCancelTask.cancel(false);
                }
            }
            //开始下载
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    errorIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    chatMessage.setDownloadStatus(ChatMessage.DOWNLOADING);
                    // Added on the UI thread before the background work, so the size check in
                    // onClick already counts this task.
                    downloadList.add(this);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean isSuccess = true;
                    try {
                        // Cancellation is checked only before the download starts; a cancel after
                        // this point lets the download run to the end.
                        if (this.isCancelled()) {
                            chatMessage.setDownloadStatus(ChatMessage.DOWNLOAD_SUCCESS);
                            Log.i(TAG, "====取消任务===");
                            isSuccess = false;
                        } else {
                            chatMessage.download();
                            chatMessage.setDownloadStatus(ChatMessage.DOWNLOAD_SUCCESS);
                        }
                    } catch (Exception e) {
                        chatMessage.setDownloadStatus(ChatMessage.DOWNLOAD_FAILURE);
                        isSuccess = false;
                    }
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    progressBar.setVisibility(View.GONE);
                    if (result) {
                        // Plays only when nothing else is playing, so a download that finishes
                        // after the user started another message does not interrupt it.
                        if (playMsgId < 0) {
                            playVoice(chatMessage.getLocalPaths());
                        }
                    } else {
                        errorIcon.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                    downloadList.remove(this);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    errorIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();

                    chatMessage.setDownloadStatus(ChatMessage.DOWNLOAD_SUCCESS);
                    downloadList.remove(this);
                }
            }.execute();
        }

    }
}
