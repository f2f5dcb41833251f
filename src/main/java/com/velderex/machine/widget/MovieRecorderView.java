/*
 * Previews the back camera on a SurfaceView and records MP4 video, with a one-second timer that
 * drives a progress bar and an elapsed-time popup. Each surface change reopens the camera, starts
 * the preview, unlocks the camera for MediaRecorder and shows the popup. The caller then uses
 * initRecord to create a file and start the recorder, and record to start the timer. A recording
 * ends either through manualStop, which keeps the file and notifies the finish listener, or
 * through changedStop when the surface is destroyed, which deletes the file. The shared
 * isManualStop flag decides which of these outcomes teardown takes.
 */
package com.velderex.machine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.machine.R;
import com.velderex.machine.utils.DeviceUtils;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {

    private String TAG = MovieRecorderView.class.getName();

    /**
     * 录制的最小时间
     */
    public static final int MIN_RECORD_TIME = 2;
    /**
     * 录制的最大时间
     */
    private static final int MAX_RECORD_TIME = 120;
    /**
     * SurfaceView控件，显示人像
     */
    private SurfaceView mSurfaceView;
    /**
     * 录制的进度条
     */
    private ProgressBar mProgressBar;
    /**
     * 录制完成后的对外接口
     */
    private OnRecordFinishListener mOnRecordFinishListener;

    /**
     * SurfaceHolder控制器
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * 定时器
     */
    private Timer mTimer;


    /**
     * Replaced by a new file on each initRecord call; changedStop deletes it and manualStop keeps
     * it.
     */
    private File mRecordFile = null;

    /**
     * Incremented on the Timer thread and read by the handler on the thread that built this view,
     * which formats it for the popup.
     */
    private int mTimeCount;//计时器记录进度时间

    /**
     * 最大录制时间
     */
    private int mRecordMaxTime;

    public int getTimeCount() {
        return mTimeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    private PopupWindow popupWindow;
    private TextView recordTextView;

    private Handler handler;
    private boolean isOpenCamera;
    /**
     * Set by manualStop and cleared by initRecord. While it is set, changedStop only releases the
     * camera and leaves the finished file alone.
     */
    private boolean isManualStop = false;
    /**宽度**/
    private int mWidth;
    private int mHeight;

    private OnSurfaceViewCallback onSurfaceViewCallback;

    public MovieRecorderView(Context context) {
        this(context,null);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    @SuppressWarnings("deprecation")
    public MovieRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The default size is the screen width minus 150 px, with the height scaled by
        // DeviceUtils.getRatio. For example, a 1080 px screen with a ratio of 0.75 gives 930 by
        // 698 (697.5 rounded).
        int w = DeviceUtils.getScreenWidth(getContext());
        int defaultWidth = w - 150;
        int defaultHeight = (int)Math.round(defaultWidth * DeviceUtils.getRatio(getContext()));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MovieRecorderView);
        this.mWidth = typedArray.getInteger(R.styleable.MovieRecorderView_preview_width, defaultWidth);
        this.mHeight = typedArray.getInteger(R.styleable.MovieRecorderView_record_height, defaultHeight);
        this.isOpenCamera = typedArray.getBoolean(R.styleable.MovieRecorderView_camera_open,true);
        this.mRecordMaxTime = typedArray.getInteger(R.styleable.MovieRecorderView_max_record_time, MAX_RECORD_TIME);
        // 初始化View
        LayoutInflater.from(context).inflate(R.layout.movie_recorder_view, this);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar's maximum is the limit in seconds (120 unless max_record_time is set), so each
        // timer tick moves it by one and it is full exactly when the limit stops recording.
        mProgressBar.setMax(mRecordMaxTime);
        // mSurfaceView初始化
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceViewCallback());
        // Older Android versions require this buffer type for a surface that shows a camera
        // preview; newer versions ignore it.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置显示器类型
        mSurfaceHolder.setKeepScreenOn(true);

        mSurfaceView.setFocusable(true);
        typedArray.recycle();
        // Created on the thread that constructs the view, so the timer thread can update the
        // popup's text by posting message 1 here.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        // Message 1 is the only one handled. Both the timer ticks and
                        // changedStop's reset send it, the latter so that the popup shows the zero
                        // duration.
                        setRecordTimeText(VideoUtils.getFormatDuration(mTimeCount));
                        break;
                }
            }
        };

    }


    private class SurfaceViewCallback implements SurfaceHolder.Callback {

        public SurfaceViewCallback() {
            super();
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i(TAG, "=view创建==");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i(TAG, "===surface改变===");
            try {
                // surfaceChanged can fire more than once, and initCamera releases any camera it
                // already holds before opening again. An IOException from the preview setup skips
                // showing the popup, but the listener below is still notified.
                initCamera();
                showTopWindow();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (onSurfaceViewCallback != null){
                onSurfaceViewCallback.surfaceChanged();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i(TAG, "===surface销毁===");
            // Teardown happens only when isOpenCamera is true (the camera_open attribute, default true).
            if (isOpenCamera){
                changedStop();
                destoryWindow();
                if (onSurfaceViewCallback != null){
                    onSurfaceViewCallback.surfaceDestroyed();
                }
            }
        }
    }


    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        if (mediaRecorder != null) {
            try {
                // Returns the recorder to its idle state but keeps the object, so later stopRecord
                // and releaseRecord calls still act on it; stop then fails and is caught there.
                mediaRecorder.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void createRecordDir() {

        // The folder is created on demand. Each file is named by System.currentTimeMillis(), so
        // recordings started in different milliseconds never share a file.
        File folder = FileUtils.getVideoFolder();

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // 创建文件
        try {
            mRecordFile = new File(folder.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4");
            mRecordFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 开始拍摄
     */
    public void record() {
        try {
            // The timer's first tick runs at once with delay 0 and raises the count to 1. With the
            // default limit of 120, the 120th tick, about 119 s later, calls manualStop on the
            // Timer thread.
            mTimeCount = 0;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeCount++;
                    handler.sendEmptyMessage(1);
                    // 从开始拍摄开始到现在的拍摄时间，以秒为单位
                    mProgressBar.setProgress(mTimeCount);
                    // manualStop cancels the timer and calls onRecordFinish, so the limit ends
                    // the recording once.
                    if (mTimeCount == mRecordMaxTime) {// 达到指定时间，停止拍摄
                        manualStop();
                    }
                }
            }, 0, 1000);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private MediaRecorder mMediaRecorder;

    // 初始化mediaRecorder
    @SuppressWarnings("deprecation")
    public void initRecord() throws IOException {
        // A new recording: teardown applies to it again until it is stopped by hand.
        isManualStop = false;
        // Requires the camera that initCamera opened and unlocked during a surface change. The
        // MediaRecorder setters below must keep this order: sources, then output format, then
        // size, rates and encoders, then output file, and finally prepare.
        createRecordDir();// 创建路径
        CamcorderProfile mProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK,
                CamcorderProfile.QUALITY_HIGH);
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();
        mMediaRecorder.setCamera(camera);

        // 这两项需要放在setOutputFormat之前
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Set output file format
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mMediaRecorder.setVideoSize(640, 480);
        // 一定要放在setOutputFormat之后
        mMediaRecorder.setAudioEncodingBitRate(44100);
        // Caps the video bitrate at 2 MiB per second (2,097,152 bits/s). For example, a profile
        // rate of 17,000,000 is cut to 2,097,152, while 1,500,000 is kept as it is.
        if (mProfile.videoBitRate > 2 * 1024 * 1024) {
            mMediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
        } else {
            mMediaRecorder.setVideoEncodingBitRate(mProfile.videoBitRate);
        }
        mMediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);

        // 一定要放在setOutputFormat之后
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

        // 准备、开始
        mMediaRecorder.prepare();
        // A start failure releases the recorder and is rethrown as an IOException, so callers
        // handle it like a prepare failure; the camera stays open and unlocked.
        try {// 捕获start失败的异常，释放录像并告知调用者

            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecord();
            throw new IOException(e);
        }

    }

    private Camera camera;
    private void initCamera() throws IOException {
        // Camera.open fails while this process still holds the device, so any earlier instance is
        // released first.
        if (camera != null) {
            releaseCamera();
        }
        // 打开摄像头
        try {
            // On an open failure the exception is logged and camera stays null, so the null check
            // below returns without starting a preview or throwing.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }

        if (camera == null) {
            Log.i(TAG, "===打开摄像头失败===");
            return;
        }
        setCameraParams();
        // 摄像头画面显示在Surface上
        camera.setDisplayOrientation(0);
        camera.setPreviewDisplay(mSurfaceHolder);
        camera.startPreview();
        camera.cancelAutoFocus();
        // Unlocking lets MediaRecorder take the camera in initRecord. releaseCamera locks it again
        // before releasing it.
        camera.unlock();


    }

    private void setCameraParams() {

        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // Sets a raw parameter string, applied only after the camera has been opened.
            params.set("orientation", "portrait");

            camera.setParameters(params);
        }

    }

    /**
     * 停止拍摄时，释放camera
     */
    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared and the preview stopped before the camera is
            // relocked and released, and the field is then set to null so that the next initCamera
            // opens the camera fresh.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // 必须在释放Camera前加锁，不然出错
            // java.lang.RuntimeException: release called, but camera not locked
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    //手动停止
    public void manualStop(){
        // The order matters: the recorder is stopped and released before the camera it uses. The
        // finish listener is called with no null check, so it must be set through
        // setmOnRecordFinishListener before a recording can end this way, including at the time
        // limit.
        isManualStop = true;
        stopRecord();
        releaseRecord();
        releaseCamera();
        mOnRecordFinishListener.onRecordFinish();
    }

    /**
     * 异常停止
     */
    public void changedStop() {
        // Acts fully only if no manual stop happened since initRecord. After manualStop it releases
        // only a camera that a later surface change opened, and keeps the finished file.
        if (!isManualStop){
            isManualStop = false;
            stopRecord();
            releaseRecord();
            releaseCamera();

            // An aborted recording is not kept: its partial file is deleted and the count and
            // progress bar go back to zero.
            if (mRecordFile != null && mRecordFile.exists()){
                mRecordFile.delete();
            }
            mTimeCount = 0;
            mProgressBar.setProgress(0);
            handler.sendEmptyMessage(1);
        } else {
            releaseCamera();
        }
    }

    // 停止计时和录像
    public void stopRecord() {
        // Cancelling the Timer stops further ticks, so the count and progress bar keep their last
        // value.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mMediaRecorder != null) {
            // The error listener is cleared before stopping, so that a failure during stop does
            // not trigger onError's reset. MediaRecorder.stop throws a RuntimeException when no
            // valid data was recorded, for example right after start; that exception is logged so
            // that release can still follow.
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setPreviewDisplay(null);
            try {
                mMediaRecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void releaseRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            try {
                mMediaRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The field is cleared even if release threw, so stopRecord and releaseRecord become
        // no-ops until the next initRecord.
        mMediaRecorder = null;
    }


    /**
     * 录制完成回调接口
     */
    public interface OnRecordFinishListener {
        /**
         * Called from manualStop, which can run on the Timer thread when the time limit is
         * reached.
         */
        void onRecordFinish();
    }

    /**
     * The view calls surfaceChanged after each camera open attempt, and surfaceDestroyed only when
     * camera_open is true.
     */
    public interface OnSurfaceViewCallback{
        void surfaceCreated();
        void surfaceChanged();
        void surfaceDestroyed();
    }

    public void showTopWindow(){
        if (popupWindow == null) {
           initPopupWindow();
        }
        // The popup is built once and shown again on each surface change, centred horizontally 27
        // px from the top of the window. The anchor view only supplies the window token.
        popupWindow.showAtLocation((View) findViewById(R.id.movieRecorderView), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 27);
    }

    private void destoryWindow(){
        if (popupWindow != null){
            // Only dismisses the popup; the object and its text view are kept for the next
            // showTopWindow call.
            popupWindow.dismiss();
        }
    }

    public void setOnSurfaceViewCallback(OnSurfaceViewCallback onSurfaceViewCallback) {
        this.onSurfaceViewCallback = onSurfaceViewCallback;
    }

    public void setmOnRecordFinishListener(OnRecordFinishListener mOnRecordFinishListener) {
        this.mOnRecordFinishListener = mOnRecordFinishListener;
    }


    private void initPopupWindow(){

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.recorder_popup, null);
        this.popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // recordTextView is assigned only here, so time-text updates depend on a surface change
        // having created the popup first.
        recordTextView = (TextView) contentView.findViewById(R.id.recordText);

        popupWindow.setOutsideTouchable(false);
    }

    private void setRecordTimeText(String time){
        recordTextView.setText(time);
    }
}
