/*
 * Records video with a floating control button. onCreate hooks this activity into
 * MovieRecorderView as its surface and finish listener and shows the control popup one second
 * later. A press starts a 3-second countdown on a Timer thread, after which
 * MovieRecorderView.record runs; a later press stops recording once MIN_RECORD_TIME is exceeded.
 * When the view reports the end, a thumbnail is written, a VideoRecord is saved and the new id
 * goes back to the caller. Timer callbacks reach the views only through popupHandler messages 0 to
 * 3, while isInRecord and isCountDowning decide what a press does.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.VideoRecord;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.VideoUtils;
import com.velderex.machine.widget.MovieRecorderView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 录制视屏的页面
 */
public class MediaRecorderActivity extends Activity implements
        MovieRecorderView.OnRecordFinishListener, MovieRecorderView.OnSurfaceViewCallback {

    private MovieRecorderView movieRecorderView;

    private ImageButton videoButton;

    private String TAG = MediaRecorderActivity.class.getName();

    /**
     * True from a press that starts the countdown until a stop press, onRecordFinish or
     * surfaceChanged; it decides what the popup button does and whether back asks for
     * confirmation.
     */
    private boolean isInRecord = false;

    private PopupWindow popupWindow;

    private PopupWindow countDownPopup;

    private ProgressDialog progressDialog;

    /**
     * Set on the Timer thread at each countdown tick and cleared by resetCountDown; while true,
     * presses on the popup button are ignored.
     */
    private boolean isCountDowning = false;

    /**
     * 倒计时默认为3秒
     */
    private int countDownTimerNumber = 3;

    /**
     * 弹出窗口中的录制按钮
     */
    private ImageButton popupCameraButton;

    /**
     * A new Timer is made for each recording start; resetCountDown cancels it.
     */
    private Timer countDownTimer;

    private TextView countDownTextView;

    /**
     * Created during activity construction on the main thread, so it runs there. Message 0 shows
     * the control popup, 1 opens the progress dialog and saves, 2 shows and decrements the
     * countdown, and 3 dismisses the countdown popup.
     */
    private Handler popupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Anchored to the recorder container, vertically centered at the right edge and 20
                // px in from it.
                popupWindow.showAtLocation((View) findViewById(R.id.recorder_container), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 20, 0);
                popupWindow.update();
                break;
            case 1:
                progressDialog = new ProgressDialog(MediaRecorderActivity.this);
                progressDialog.setTitle("应用中...");
                progressDialog.setMessage("正在处理请稍后...");
                progressDialog.show();
                // progressDialog is assigned just above, so finishRecord can dismiss it on every
                // path.
                finishRecord();
                break;
            case 2:
                countDownTextView
                        .setText(String.format(
                                MediaRecorderActivity.this.getResources()
                                        .getString(R.string.movie_video_tip_format),
                                countDownTimerNumber));
                // The decrement happens on the main thread after the number is shown; the Timer
                // thread reads the new value at its next tick.
                countDownTimerNumber--;
                break;
            case 3:
                if (countDownPopup != null) {
                    countDownPopup.dismiss();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_recorder);

        movieRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
        movieRecorderView.setOnSurfaceViewCallback(this);
        movieRecorderView.setmOnRecordFinishListener(this);

        initPopupWindow();

        // Delayed 1000 ms rather than shown here, because a popup cannot be shown before the
        // activity's window is attached.
        popupHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void initPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View topWindow = layoutInflater
                .inflate(R.layout.view_record_popup, null);
        popupWindow = new PopupWindow(topWindow, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(false);

        popupCameraButton = (ImageButton) topWindow
                .findViewById(R.id.camerButton);
        popupCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses during a countdown are dropped entirely, and isInRecord is not toggled.
                if (!isCountDowning) {
                    if (!isInRecord) {
                        popupCameraButton
                                .setImageResource(R.drawable.meida_pause);
                        try {
                            // initRecord runs before the countdown, so if it fails the catch below
                            // is reached before any countdown popup or timer exists.
                            movieRecorderView.initRecord();

                            initCountDownPopupWindow();
                            countDownTimer = new Timer();
                            // The first tick runs at once, then one every 1000 ms. With
                            // countDownTimerNumber at 3, the ticks at 0, 1 and 2 s show 3, 2 and 1
                            // through message 2. The tick at 3 s sees 0, resets the countdown and
                            // starts recording.
                            countDownTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    isCountDowning = true;
                                    if (countDownTimerNumber <= 0) {
                                        // Cancelling the Timer from inside its own task is allowed
                                        // and makes this its last run; resetCountDown also
                                        // restores 3 for the next start.
                                        resetCountDown();
                                        movieRecorderView.record();
                                    } else {
                                        popupHandler.sendEmptyMessage(2);
                                    }
                                }
                            }, 0, 1000);
                        } catch (Exception e) {
                            // Nothing records: the button stays idle and the state unchanged.
                            Log.e(TAG, e.getMessage() + "===errors");
                            popupCameraButton.setImageResource(R.drawable.record_controller_normal);
                            Toast.makeText(MediaRecorderActivity.this, R.string.camera_record_failure, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Stopping is refused until the recorded time passes MIN_RECORD_TIME; the
                        // early return keeps isInRecord true.
                        if (movieRecorderView.getTimeCount() > MovieRecorderView.MIN_RECORD_TIME) {
                            popupCameraButton
                                    .setImageResource(R.drawable.record_controller_normal);
                            movieRecorderView.manualStop();
                        } else {
                            Toast.makeText(
                                    MediaRecorderActivity.this,
                                    String.format(
                                            MediaRecorderActivity.this
                                                    .getResources()
                                                    .getString(R.string.camera_time_small),
                                            String.valueOf(MovieRecorderView.MIN_RECORD_TIME)),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Reached only after a start or an accepted stop; a start sets true at once,
                    // even though recording itself begins when the countdown ends.
                    isInRecord = !isInRecord;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A popup still to be shown is dropped, and the shown one is dismissed before
        // super.onDestroy, so no window outlives the activity.
        popupHandler.removeCallbacksAndMessages(null);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRecordFinish() {
        // The view calls this once recording ends; the flag is cleared here and the save is handed
        // to the handler as message 1.
        isInRecord = false;
        Log.i(TAG, "===录像结束");
        popupHandler.sendEmptyMessage(1);
    }

    private void finishRecord() {

        Log.i(TAG, "完成视屏录制====");

        File videoFile = movieRecorderView.getmRecordFile();
        // The cover shares the video's base name: coverPath is the cover folder, the separator,
        // that name and ".jpg".
        String baseVideo = FileUtils.getBaseName(videoFile.getAbsolutePath());

        // 获取封面文件夹
        File coverFolder = FileUtils.getVideoCoverFolder();
        String coverPath = coverFolder.getAbsolutePath() + File.separator + baseVideo + ".jpg";
        MediaMetadataRetriever mediaMetadataRetriever = VideoUtils.getMediaMetadata(movieRecorderView.getmRecordFile().getAbsolutePath());
        long insertId = -1;
        try {
            File file = VideoUtils.createVideoThumbnail(mediaMetadataRetriever, coverPath);

            // A null file means no thumbnail was written: the dialog closes, a failure toast shows
            // and the activity stays open.
            if (file == null) {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.camera_save_failure,
                        Toast.LENGTH_LONG).show();
            } else {

                VideoRecord videoRecord = new VideoRecord();
                videoRecord.setVideoPath(videoFile.getAbsolutePath());

                videoRecord.setCover(coverPath);

                videoRecord.setDuration(VideoUtils.getVideoDuration(mediaMetadataRetriever));
                StorageManager storageManager = StorageManager.getInstance();
                // save writes to the writable database and returns the new row id as a long.
                insertId = videoRecord.save(storageManager.getWriteDb());
                progressDialog.dismiss();
                // The long id is turned into an int through its decimal text; an id outside the
                // int range throws NumberFormatException and ends in the catch below.
                int intInsertId = Integer.valueOf(String.valueOf(insertId));
                videoRecord.setId(intInsertId);
                Intent intent = new Intent();
                intent.putExtra("insertVideo", intInsertId);
                // This result code, 0, equals Activity.RESULT_CANCELED, so the caller has to read
                // the "insertVideo" extra, not check for RESULT_OK.
                setResult(IMachine.VIDEO_FRAGMENT_ADD_RESULT_CODE, intent);
                finish();

                Log.i(TAG, "保存成功=========");
            }
        } catch (Exception e) {
            // Any exception from the thumbnail, metadata or save closes the dialog and shows the
            // same failure toast, leaving the activity open.
            Log.e(TAG, e.getMessage() + "===errors");
            progressDialog.dismiss();
            Toast.makeText(this, R.string.camera_save_failure, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void surfaceCreated() {
    }

    @Override
    public void surfaceChanged() {
        // A surface change resets the button to its idle icon and the state to not recording.
        isInRecord = false;
        popupCameraButton.setImageResource(R.drawable.record_controller_normal);
    }

    @Override
    public void surfaceDestroyed() {
        // Stops a pending countdown so its timer cannot call record after the surface is gone.
        resetCountDown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while recording asks for confirmation. OK finishes without going through
        // finishRecord, so nothing is saved, and cancel keeps recording.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isInRecord) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_tip);
            builder.setMessage(R.string.camer_exit_no_save);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // super.onKeyDown is skipped for this key, so the default back handling does not also
            // close the screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化倒计时
     */
    private void initCountDownPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new countdown popup is built at each recording start and centered over the recorder
        // view; message 2 writes into its text view and message 3 dismisses it.
        View inflate = layoutInflater.inflate(R.layout.recorder_countdown, null);

        countDownPopup = new PopupWindow(inflate, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countDownTextView = (TextView) inflate.findViewById(R.id.countdownText);

        countDownPopup.setOutsideTouchable(false);

        countDownPopup.showAtLocation((View) findViewById(R.id.movieRecorderView), Gravity.CENTER, 0, 0);
    }

    /**
     * 重置倒计时钟
     */
    private void resetCountDown() {
        // This may run on the Timer thread, so the popup is dismissed through message 3 on the
        // main thread instead of directly.
        popupHandler.sendEmptyMessage(3);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        isCountDowning = false;
        // Restores the starting value so the next press counts down from 3 again.
        countDownTimerNumber = 3;
    }
}
