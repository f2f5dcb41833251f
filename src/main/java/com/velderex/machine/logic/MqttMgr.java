/*
 * Keeps one MQTT connection for the machine and turns server pushes into local actions. execute
 * starts a thread that calls connect until it succeeds. Every successful connection then reaches
 * connectComplete, which subscribes to the machine's own topics and the shared server-online
 * topic. messageArrived routes each payload: the server-online signal starts a data sync, and JSON
 * messages go by type to interaction records, attendance speech, settings or the music queue.
 * Outgoing, publisherKeepInfo and publishPlayInfo send JSON through publish, which refuses when
 * not connected; publishPlayInfo then falls back to a stored history uploaded over HTTP.
 */
package com.velderex.machine.logic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.velderex.machine.chat.TextMessage;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.storage.CardRecord;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.MusicHistory;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.User;
import com.velderex.machine.utils.DateUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * MQTT 通信：接收服务器推送的互动、考勤、设置和任务消息，发送心跳和播放信息
 */
public class MqttMgr implements MqttCallbackExtended {

    private static final String TAG = MqttMgr.class.getName();

    /**
     * Wait in milliseconds between failed first-connection attempts. 10000 gives a retry every 10
     * seconds, plus whatever time connect spends, up to its 10-second connection timeout.
     */
    private static final int RECONNECT_INTERVAL = 10000;

    private MqttClient client;
    private Context context;
    /**
     * Written by release and read by the retry thread, hence volatile. Once true, the retry loop
     * stops at its next check and never connects again.
     */
    private volatile boolean released = false;

    private PropsMgr propsMgr = PropsMgr.getInstance();
    private SystemClock systemClock = SystemClock.getInstance();

    /**
     * The instance is built on the first getInstance call, and class initialisation guarantees it
     * is created once across threads.
     */
    private static class MqttMgrHolder {
        private static MqttMgr instance = new MqttMgr();
    }

    public static MqttMgr getInstance() {
        return MqttMgrHolder.instance;
    }

    private MqttMgr() {
    }

    /**
     * Connects in the background and keeps trying until the first connection; after that the
     * client reconnects by itself and connectComplete subscribes again.
     */
    public void execute(Context context) {
        // The application context is kept because it outlives any activity; it is used later for
        // broadcasts, attendance text and the sync.
        this.context = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A successful connect returns from run and ends the thread. From then on,
                // reconnecting is left to the client's automatic reconnect.
                while (!released) {
                    try {
                        connect();
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "MQTT连接失败..." + e.getMessage());
                    }
                    // An interrupt during the wait ends the thread without further attempts.
                    try {
                        Thread.sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        }).start();
    }

    private synchronized void connect() throws Exception {
        // The client is created once and reused across attempts, so its id and callback stay the
        // same. synchronized stops two callers from creating two clients.
        if (client == null) {
            // The client id is built from the serial number, for example serial 1234 gives
            // machine_1234. MemoryPersistence keeps in-flight QoS 1 state only in memory.
            client = new MqttClient(IMachine.MQTT_URL, "machine_" + propsMgr.getSerialNo(), new MemoryPersistence());
            client.setCallback(this);
        }
        // A second caller returns here if an earlier attempt already connected.
        if (client.isConnected()) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(IMachine.MQTT_USERNAME);
        options.setPassword(IMachine.MQTT_PASSWORD.toCharArray());
        // With automatic reconnect the client reconnects by itself after a loss. With a clean
        // session the broker forgets subscriptions every time, which is why connectComplete
        // subscribes on every connection.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        // Both values are in seconds: an attempt gives up after 10 s, and the broker expects
        // traffic or a ping within 60 s.
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(60);
        client.connect(options);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Called for the first connection and after every automatic reconnect. The reconnect flag
        // is not used because a clean session always starts with no subscriptions.
        String serialNo = propsMgr.getSerialNo();
        // The first four topics are format strings filled with the serial number, so each machine
        // hears only its own messages. The server-online topic is the same for every machine.
        String[] topics = {
                String.format(IMachine.TOPIC_INTERACT_TASKS, serialNo),
                String.format(IMachine.TOPIC_INTERACT_SETTING, serialNo),
                String.format(IMachine.TOPIC_INTERACT_ATTENDANCE, serialNo),
                String.format(IMachine.TOPIC_INTERACT_MICRECORD, serialNo),
                IMachine.TOPIC_SERVER_ONLINE};
        try {
            // There is one QoS per topic, all 1, so the two arrays must stay the same length. A
            // failure is only logged, and no subscription is retried until the next connection
            // completes.
            client.subscribe(topics, new int[]{1, 1, 1, 1, 1});
            Log.d(TAG, "MQTT订阅成功...");
        } catch (Exception e) {
            Log.e(TAG, "MQTT订阅失败..." + e.getMessage());
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Nothing to do here: the automatic reconnect set in connect restores the link, and
        // connectComplete then subscribes again.
        Log.d(TAG, "MQTT连接断开...");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String payload = new String(message.getPayload(), "UTF-8");
        Log.d(TAG, "收到消息:" + topic + "=" + payload);
        try {
            // The server-online topic carries plain text, not JSON, so it is handled before
            // parsing. Any other text on that topic is ignored.
            if (IMachine.TOPIC_SERVER_ONLINE.equals(topic)) {
                if (IMachine.MSG_SERVER_ONLINE_MSG.equals(payload.trim())) {
                    syncServerData();
                }
                return;
            }
            // Other topics carry an object with a type string and a data object. A missing key or
            // invalid JSON throws into the catch below, and an unknown type is ignored.
            JSONObject json = new JSONObject(payload);
            String type = json.getString("type");
            JSONObject data = json.getJSONObject("data");
            if (IMachine.MESSAGE_TYPE_INTERACT.equals(type)) {
                onInteract(data);
            } else if (IMachine.MESSAGE_TYPE_ATTENDANCE.equals(type)) {
                onAttend(data);
            } else if (IMachine.MESSAGE_TYPE_SETTING.equals(type)) {
                propsMgr.initialPropsModel(data);
            } else if (IMachine.MESSAGE_TYPE_TASKS.equals(type)) {
                MusicMgr.getInstance().initMusicQueue(data);
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown out of messageArrived, because Paho drops the
            // connection when this callback throws.
            Log.e(TAG, "消息处理失败..." + e.getMessage());
        }
    }

    private void onInteract(JSONObject data) throws Exception {
        MachinePersist machinePersist = StorageManager.getInstance().getMachinePersist();
        long recordId = machinePersist.addMachineRecord(data);
        // A negative id means the record was not stored, so no broadcast or speech follows.
        if (recordId < 0) {
            return;
        }
        Intent intent = new Intent(IMachine.BROADCAST_CHAT);
        intent.putExtra("recordId", recordId);
        context.sendBroadcast(intent);
        // Speech is allowed or refused by the settings for the current time taken from
        // SystemClock. The message to speak is read back from storage by the new id.
        if (propsMgr.getPropsModel().speechInteract(systemClock.getCurrentTimeStamp())) {
            AudioPoolHelper.getInstance().addQueue(machinePersist.getChatMessage(recordId));
        }
    }

    private void onAttend(JSONObject data) {
        PropsMgr.PropsModel propsModel = propsMgr.getPropsModel();
        // The time check comes first, so nothing is parsed while attendance speech is off.
        if (!propsModel.speechAttend(systemClock.getCurrentTimeStamp())) {
            return;
        }
        CardRecord cardRecord = new Gson().fromJson(data.toString(), CardRecord.class);
        User user = StorageManager.getInstance().getMachinePersist().getUser(cardRecord.getUserId());
        // A card whose user is not known locally produces no speech.
        if (user == null) {
            return;
        }
        // The group is spoken only in grade speak mode; otherwise an empty tip is passed.
        String gradeTip = propsModel.isGradeSpeakModel() ? cardRecord.getGroup() : "";
        TextMessage textMessage = new TextMessage();
        // The clock time is formatted as HH:mm:ss, for example 08:05:09, and passed with the grade
        // tip to build the user's attendance text.
        textMessage.setText(user.getSpeakerAttendMsg(context, DateUtils.dateToStr(systemClock.getCurrentDate(), "HH:mm:ss"), gradeTip));
        AudioPoolHelper.getInstance().addQueue(textMessage);
        // With attendance repeat on, the same message object is queued a second time.
        if (propsModel.isAttendRepeat()) {
            AudioPoolHelper.getInstance().addQueue(textMessage);
        }
    }

    private void syncServerData() {
        // Runs on its own thread so that a long sync does not hold up the MQTT callback thread and
        // the messages behind it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncServerMgr.getInstance().syncServerData(context);
                } catch (Exception e) {
                    Log.e(TAG, "同步服务器数据失败..." + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 心跳：序列号、版本、时间和是否在播放背景音乐
     */
    public void publisherKeepInfo() throws Exception {
        JSONObject info = new JSONObject();
        info.put("serialNo", propsMgr.getSerialNo());
        info.put("version", propsMgr.getVersionName());
        info.put("time", systemClock.getCurrentDateStr());
        info.put("playing", MusicMgr.getInstance().isPlaying());
        // Throws IllegalStateException from publish when not connected. Nothing here retries, so
        // the caller has to handle it.
        publish(IMachine.TOPIC_SERVER_KEEPALIVEINFO, info);
    }

    /**
     * 发送播放信息，发送不了时存为播放历史并通过 HTTP 上传
     */
    public void publishPlayInfo(String path, long taskId, long nextTaskId) throws Exception {
        String time = systemClock.getCurrentDateStr();
        JSONObject info = new JSONObject();
        info.put("type", IMachine.MESSAGE_TYPE_MUSIC_HISTORY);
        info.put("serialNo", propsMgr.getSerialNo());
        info.put("path", path);
        info.put("taskId", taskId);
        info.put("nextTaskId", nextTaskId);
        info.put("time", time);
        // Any publish failure, including not being connected, switches to the HTTP path below. An
        // exception thrown inside that fallback still leaves this method.
        try {
            publish(IMachine.TOPIC_SERVER_TASKINFO, info);
        } catch (Exception e) {
            Log.d(TAG, "播放信息发送失败，转为HTTP上传..." + e.getMessage());
            // The fallback record gets the same time as both start and end, and level LEVEL_WARN.
            MusicHistory musicHistory = new MusicHistory();
            musicHistory.setStartTime(time);
            musicHistory.setEndTime(time);
            musicHistory.setTaskId(taskId);
            musicHistory.setMusicPath(path);
            musicHistory.setLevel(MusicHistory.LEVEL_WARN);
            // The id returned by saveMusicHistory is set before queueing, so the upload queue
            // receives the stored row.
            musicHistory.setId(StorageManager.getInstance().getMachinePersist().saveMusicHistory(musicHistory));
            MusicUploadMgr.getInstance().addToQueue(musicHistory);
        }
    }

    private void publish(String topic, JSONObject info) throws Exception {
        // client is null until the first connect. This check turns a missing or disconnected
        // client into an exception that publishPlayInfo catches.
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("MQTT未连接");
        }
        // QoS 1 and not retained: the broker delivers at least once and keeps no copy for later
        // subscribers.
        client.publish(topic, info.toString().getBytes("UTF-8"), 1, false);
    }

    public void release() {
        // Set first so the retry thread stops even if no client exists yet. A later execute call
        // starts a thread that exits at once.
        released = true;
        if (client != null) {
            try {
                client.disconnect();
                client.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "...");
            }
        }
    }
}
