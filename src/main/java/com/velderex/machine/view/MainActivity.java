/*
 * Hosts the main screen: six menu entries, two of them shown only when flags enable them, whose
 * clicks swap the fragment shown in the content area. onCreate also starts app-wide background
 * work: it reads the flags, wires the menus and opens the chat entry, then starts two repeating
 * timer tasks, MQTT and a screen wake lock, and, with the visitor flag, Bluetooth and uploads.
 * Every tab switch runs clearSelection, then hideFragments, then one style method that records
 * selectedViewId, which setTabSelection and resumeFragment both read. onDestroy releases the
 * shared managers and ends the process.
 */
package com.velderex.machine.view;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.helper.BluetoothHelper;
import com.velderex.machine.helper.UploadManager;
import com.velderex.machine.logic.MqttMgr;
import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.logic.SyncServerMgr;
import com.velderex.machine.utils.SpeechHandle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面，fragment容器
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 语音切换
     */
    private View voiceSettingLayout;

    /**
     * 菜单图标，用于切换选中样式
     */
    private ImageView voiceImageView, oersImageView, playImageView, settingImageView, cameraImageView, visitorImageView;

    /**
     * 菜单文字
     */
    private TextView voiceImageText, oersTextView, playTextView, settingTextView, cameraTextView, visitorTextView;

    /**
     * Clickable containers of the menu entries; initViews makes each send its own id to onClick,
     * and setTabSelection switches on those ids.
     */
    private View oersLayout, playLayout, settingLayout, cameraLayout, visitorLayout;

    /**
     * 用于对Fragment进行管理
     */
    private FragmentManager fragmentManager;

    /**
     * This and the five fragment fields below are null whenever their tab is not on screen,
     * because hideFragments drops every reference before the next tab is built.
     */
    private ChatFragment chatFragment;

    private MovieRecordFragment movieRecordFragment;

    private IdentityCardFragment identityCardFragment;

    private SettingFragment settingFragment;

    private OersFragment oersFragment;

    private PlayFragment playFragment;

    /**
     * Text color of the selected entry, read once from resources in onCreate; the style methods
     * need it set before the first setTabSelection.
     */
    private int selectedTextColor;

    private MachineApplication machineApplication;

    /**
     * Id of the menu entry currently shown, or -1 before the first selection; only the style
     * methods set it, and setTabSelection does nothing when asked for this same id.
     */
    private int selectedViewId = -1;

    private static String TAG = MainActivity.class.getName();

    /**
     * 定时器，用于同步服务器数据与发送心跳信息
     */
    private Timer timer = new Timer();

    /**
     * Shared singletons: propsMgr gives the feature flags and Bluetooth address, syncServerMgr the
     * periodic sync and the startup error tip, mqttMgr the heartbeat and its connection.
     */
    private PropsMgr propsMgr = PropsMgr.getInstance();

    private SyncServerMgr syncServerMgr = SyncServerMgr.getInstance();

    private MqttMgr mqttMgr = MqttMgr.getInstance();

    /**
     * Feature flags read once in onCreate; they decide which menu entries appear and whether
     * Bluetooth and uploads start and stop.
     */
    private boolean showVisitor;

    private boolean showVideo;

    /**
     * Created and acquired once by acquireWakeLock, released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        machineApplication = (MachineApplication) getApplication();
        // Read before initViews, which uses them to show the visitor and camera entries.
        showVisitor = propsMgr.isShowVisitor();
        showVideo = propsMgr.isShowVideo();
        initViews();
        selectedTextColor = this.getResources().getColor(R.color.voice_selected);

        fragmentManager = getFragmentManager();
        // The fragment manager and the selected color must already be set here; because
        // selectedViewId is still -1, this call always opens the chat entry as the first tab.
        setTabSelection(R.id.interact_menus);

        // A failure while scheduling is only logged, so the rest of startup still runs.
        try {
            timerSyncServerData();
        } catch (Exception e) {
            Log.i(TAG, "==" + e.getMessage());
        }

        // Started once per activity instance and released again in onDestroy.
        mqttMgr.execute(machineApplication);

        // 添加wakelock，电源锁
        acquireWakeLock();

        // Bluetooth and uploads start only with the visitor flag, and onDestroy quits Bluetooth
        // under the same flag.
        if (showVisitor) {
            connectBluetooth();
            UploadManager.getInstance().startUpload();

            // 打开程序之后，异步上传未上传的记录
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    UploadManager.getInstance().syncLosenRecord();
                    return null;
                }
            }.execute();
        }

        // The launching intent may carry a result code under RESULT_KEY; getErrorTip turns it into
        // a message, and a null or empty message shows no toast.
        String resultValue = getIntent().getStringExtra(IMachine.RESULT_KEY);
        String content = syncServerMgr.getErrorTip(resultValue);
        if (content != null && !"".equals(content)) {
            Toast warnToast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
            warnToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            warnToast.show();
        }
    }

    /**
     * 每2分钟同步服务器数据，每3分钟发送心跳信息
     */
    private void timerSyncServerData() {
        // Both tasks share one Timer thread. Each catches its own exceptions because an exception
        // escaping a TimerTask ends the Timer's thread and stops every task on it. Delay and
        // period are equal, so the first sync runs 120000 ms (2 min) after start, then every 2
        // min.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    syncServerMgr.syncServerData(machineApplication);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 120000L, 120000L);

        // The first heartbeat runs after 180000 ms (3 min), then every 3 min; at 6 min both tasks
        // fall due and run one after the other on the same thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    mqttMgr.publisherKeepInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 180000L, 180000L);

    }

    /**
     * 初始化基础页面
     */
    private void initViews() {
        voiceSettingLayout = findViewById(R.id.interact_menus);
        voiceImageView = (ImageView) findViewById(R.id.voice_image);
        voiceImageText = (TextView) findViewById(R.id.interact_menu_text);

        oersLayout = findViewById(R.id.oers_menus);
        oersImageView = (ImageView) findViewById(R.id.oers_image);
        oersTextView = (TextView) findViewById(R.id.oers_menu_text);

        playLayout = findViewById(R.id.play_menus);
        playImageView = (ImageView) findViewById(R.id.play_image);
        playTextView = (TextView) findViewById(R.id.play_menu_text);

        visitorLayout = findViewById(R.id.visitor_menus);
        visitorImageView = (ImageView) findViewById(R.id.visitor_image);
        visitorTextView = (TextView) findViewById(R.id.visitor_menu_text);

        cameraLayout = findViewById(R.id.camera_menus);
        cameraImageView = (ImageView) findViewById(R.id.menu_camera_image);
        cameraTextView = (TextView) findViewById(R.id.menu_camera_text);

        settingLayout = findViewById(R.id.setting_menus);
        settingImageView = (ImageView) findViewById(R.id.setting_image);
        settingTextView = (TextView) findViewById(R.id.setting_menu_text);

        // The visitor and camera entries are only made visible here; otherwise they keep the
        // visibility the layout gives them, while all six still get click listeners below.
        if (showVisitor) {
            visitorLayout.setVisibility(View.VISIBLE);
        }

        if (showVideo) {
            cameraLayout.setVisibility(View.VISIBLE);
        }

        voiceSettingLayout.setOnClickListener(this);
        oersLayout.setOnClickListener(this);
        playLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        visitorLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    private void acquireWakeLock() {
        // The null check keeps a second call from creating and acquiring another lock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; the class
            // name serves as the lock's tag.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Relies on acquireWakeLock having run in onCreate, so wakeLock is set by the time
        // onDestroy calls this.
        wakeLock.release();
    }

    @Override
    public void onClick(View v) {

        // Every menu container registered in initViews arrives here, so the view id is one of the
        // six menu ids.
        setTabSelection(v.getId());
    }

    /**
     * 根据传入的菜单id来设置选中的tab页。
     * 
     * @param viewId
     *            被点击的菜单id
     */
    private void setTabSelection(int viewId) {
        // Clicking the entry already shown does nothing, so its fragment is not rebuilt;
        // resumeFragment resets selectedViewId to -1 to force a rebuild.
        if (selectedViewId != viewId) {
            // 开启一个Fragment事务
            // 先将所有的Fragment移除，防止有多个Fragment显示在界面上的情况
            clearSelection();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // hideFragments removes every fragment and nulls every reference, so the tab chosen
            // below is built as a new fragment and earlier tab state is lost. An id with no case
            // here leaves the content empty and selectedViewId unchanged.
            hideFragments(transaction);
            // Each case adds its fragment to machine_content and then calls its style method,
            // which both highlights the entry and records selectedViewId.
            switch (viewId) {
            case R.id.interact_menus:
                if (chatFragment == null) {
                    // 如果chatFragment为空，则创建一个并添加到界面上
                    chatFragment = new ChatFragment();
                    transaction.add(R.id.machine_content, chatFragment);
                } else {
                    // 如果chatFragment不为空，则直接将它显示出来
                    if (chatFragment.isHidden()) {
                        transaction.show(chatFragment);
                    }
                }
                // 改变控件的图片和文字颜色
                styleVoiceChecked();
                break;
            case R.id.camera_menus:
                if (movieRecordFragment == null) {
                    movieRecordFragment = new MovieRecordFragment();
                    transaction.add(R.id.machine_content, movieRecordFragment);
                } else {
                    if (movieRecordFragment.isHidden()) {
                        transaction.show(movieRecordFragment);
                    }
                }
                styleMovieChecked();
                break;
            case R.id.oers_menus:
                if (oersFragment == null) {
                    oersFragment = new OersFragment();
                    transaction.add(R.id.machine_content, oersFragment);
                } else {
                    if (oersFragment.isHidden()) {
                        transaction.show(oersFragment);
                    }
                }

                styleOersChecked();
                break;
            case R.id.play_menus:
                if (playFragment == null) {
                    playFragment = new PlayFragment();
                    transaction.add(R.id.machine_content, playFragment);
                } else {
                    if (playFragment.isHidden()) {
                        transaction.show(playFragment);
                    }
                }
                stylePlayChecked();
                break;
            case R.id.visitor_menus:
                if (identityCardFragment == null) {
                    identityCardFragment = new IdentityCardFragment();
                    transaction.add(R.id.machine_content, identityCardFragment);
                } else {
                    if (identityCardFragment.isHidden()) {
                        transaction.show(identityCardFragment);
                    }
                }
                styleVisitorChecked();
                break;
            case R.id.setting_menus:
                if (settingFragment == null) {
                    settingFragment = new SettingFragment();
                    transaction.add(R.id.machine_content, settingFragment);
                } else {
                    if (settingFragment.isHidden()) {
                        transaction.show(settingFragment);
                    }
                }
                styleSetChecked();
                break;
            }
            // The removals and the single add are committed as one transaction, so the content
            // area ends up holding only the chosen tab.
            transaction.commit();
        }
    }

    /**
     * 点击语音交互的样式
     */
    private void styleVoiceChecked() {
        // Each style method records its menu id as selectedViewId and tints one entry;
        // clearSelection has already reset all the others.
        selectedViewId = R.id.interact_menus;
        voiceImageView.setImageResource(R.drawable.voice_selected);
        voiceImageText.setTextColor(selectedTextColor);
    }

    /**
     * 点击视屏录制的样式
     */
    private void styleMovieChecked() {
        selectedViewId = R.id.camera_menus;
        cameraImageView.setImageResource(R.drawable.video_selected);
        cameraTextView.setTextColor(selectedTextColor);
    }

    /**
     * 资源点击样式
     */
    private void styleOersChecked() {
        selectedViewId = R.id.oers_menus;
        oersImageView.setImageResource(R.drawable.oers_selected);
        oersTextView.setTextColor(selectedTextColor);
    }

    /**
     * 播放点击样式
     */
    private void stylePlayChecked() {
        selectedViewId = R.id.play_menus;
        // The play entry uses the same video drawables as the camera entry, both here and in
        // clearSelection.
        playImageView.setImageResource(R.drawable.video_selected);
        playTextView.setTextColor(selectedTextColor);
    }

    /**
     * 身份证点击样式
     */
    private void styleVisitorChecked() {
        selectedViewId = R.id.visitor_menus;
        visitorImageView.setImageResource(R.drawable.visitor_selected);
        visitorTextView.setTextColor(selectedTextColor);
    }

    /**
     * 设置点击样式
     */
    private void styleSetChecked() {
        selectedViewId = R.id.setting_menus;
        settingImageView.setImageResource(R.drawable.setting_selected);
        settingTextView.setTextColor(selectedTextColor);
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        // Resets all six entries to white text and their plain icons; it runs before each tab
        // switch, so at most one entry looks selected afterwards.
        int unselectedColor = this.getResources().getColor(R.color.white);

        voiceImageText.setTextColor(unselectedColor);
        cameraTextView.setTextColor(unselectedColor);
        oersTextView.setTextColor(unselectedColor);
        playTextView.setTextColor(unselectedColor);
        settingTextView.setTextColor(unselectedColor);
        visitorTextView.setTextColor(unselectedColor);

        voiceImageView.setImageResource(R.drawable.voice);
        cameraImageView.setImageResource(R.drawable.video);
        oersImageView.setImageResource(R.drawable.oers);
        playImageView.setImageResource(R.drawable.video);
        settingImageView.setImageResource(R.drawable.setting);
        visitorImageView.setImageResource(R.drawable.visitor);
    }

    /**
     * 移除所有的Fragment并清空引用。
     * 
     * @param transaction
     *            用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Each non-null fragment is removed in the caller's transaction; the references are
        // cleared right away, although the removal itself only takes effect when the caller
        // commits.
        if (chatFragment != null) {
            transaction.remove(chatFragment);
        }
        if (oersFragment != null) {
            transaction.remove(oersFragment);
        }
        if (playFragment != null) {
            transaction.remove(playFragment);
        }
        if (movieRecordFragment != null) {
            transaction.remove(movieRecordFragment);
        }
        if (identityCardFragment != null) {
            transaction.remove(identityCardFragment);
        }
        if (settingFragment != null) {
            transaction.remove(settingFragment);
        }

        chatFragment = null;
        oersFragment = null;
        playFragment = null;
        movieRecordFragment = null;
        identityCardFragment = null;
        settingFragment = null;
    }

    /**
     * 记录按下时间
     */
    private long mExitTime;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared managers started by this screen; System.exit(0) then ends the whole
        // process, which also stops the Timer thread and its repeating tasks.
        SpeechHandle.getInstance().release();
        MqttMgr.getInstance().release();
        releaseWakeLock();
        if (showVisitor) {
            BluetoothHelper.getInstance().quit();
        }
        // 释放多媒体
        MusicMgr.getInstance().release();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // The resources tab gets the back press first when it exists, is visible and reports it
        // can go back; otherwise back works as a double press to exit.
        if (oersFragment != null && oersFragment.canBack() && !oersFragment.isHidden()) {
            oersFragment.onBackPressed();
        } else if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(this, R.string.common_exit_tip, Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "=====stop===");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeFragment();
    }

    /**
     * FragmentManager.isDestroyed exists from API 17 (JELLY_BEAN_MR1) on; the annotation marks
     * this method as needing that level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void resumeFragment() {
        // Only when the old manager is destroyed is a new one fetched and the last tab built
        // again; the selection is cleared first, as setTabSelection skips the selected tab.
        if (fragmentManager.isDestroyed()) {
            fragmentManager = getFragmentManager();
            int viewId = selectedViewId;
            selectedViewId = -1;
            setTabSelection(viewId);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "pause...");
        super.onPause();
    }

    private void connectBluetooth() {
        // The address comes from PropsMgr; a null or empty address skips the connection entirely.
        final String bluetoothAddress = propsMgr.getBluetoothAddress();
        if (bluetoothAddress != null && !"".equals(bluetoothAddress)) {
            // connect runs in doInBackground, off the main thread; the final local lets the
            // anonymous task read the address.
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    BluetoothHelper.getInstance().connect(bluetoothAddress);
                    return null;
                }
            }.execute();
        }
    }
}
