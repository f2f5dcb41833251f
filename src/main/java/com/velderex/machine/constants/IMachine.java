/*
 * Collects the fixed configuration shared across the app: HTTP timeouts and service endpoints,
 * SQLite table names, MQTT broker settings and topic patterns, message type tags, broadcast
 * strings, status codes and the list page size. Interface fields are implicitly public, static and
 * final, so classes read them directly or by implementing the interface.
 */
package com.velderex.machine.constants;

public interface IMachine {
    public static final int HTTP_CONNECT_TIME_OUT = 5000;
    public static final int HTTP_READ_TIME_OUT = 5000;
    /**
     * Groups the SOAP endpoint, namespace and service name, followed by the key of a result field
     * and its failure value.
     */
    public static final String SOAP_URL = "http://check.machine-vendor.example:8090";
    public static final String SOAP_NAMESPACE = "http://www.machine-vendor.example";
    public static final String SOAP_NAME = "interactSoap";
    public static final String RESULT_KEY = "result";
    public static final String RESULT_FAILURE = "failure";


    /**
     * Name of the options file; the TABLE_ constants below name SQLite tables, and machinerecords
     * holds the rows written by ChatMessage.persist.
     */
    public static final String OPTIONS_FILE = "options" ;
    public static final String TABLE_TASKS = "tasks";
    public static final String TABLE_GRADE = "grade";
    public static final String TABLE_MACHINE = "machine";
    //用户信息和 角色 id 关联一起
    public static final String TABLE_USER = "user";
    public static final String TABLE_MACHINE_RECORDS = "machinerecords";
    public static final String TABLE_MUSIC_HISTORY = "music_history";
    /**
     * Broker login and address; the tcp scheme on port 1883 is the standard unencrypted MQTT
     * transport.
     */
    public static final String MQTT_USERNAME = "video";
    public static final String MQTT_PASSWORD = "YOUR_MQTT_PASSWORD";
    public static final String MQTT_URL = "tcp://mq.machine-vendor.example:1883";

    //通信配置
    //机器(设施端)订阅的topic, %s 为 serialNo
    public static final String TOPIC_INTERACT_TASKS = "/msgs/interact/tasks/domain_%s";
    /**
     * Each device-specific topic is filled in with String.format; for example, serial A1 gives
     * "/msgs/interact/setting/domain_A1".
     */
    public static final String TOPIC_INTERACT_SETTING = "/msgs/interact/setting/domain_%s";
    public static final String TOPIC_INTERACT_ATTENDANCE = "/msgs/interact/attendance/domain_%s";
    public static final String TOPIC_INTERACT_MICRECORD = "/msgs/interact/micrecords/domain_%s";
    /**
     * These server topics carry no placeholder, so every device uses the same topic string.
     */
    public static final String TOPIC_SERVER_ONLINE = "/msgs/downloadServer/online";
    public static final String TOPIC_SERVER_KEEPALIVEINFO = "/msgs/keepalive/info";
    public static final String TOPIC_SERVER_TASKINFO = "/msgs/task/info";

    //消息类型
    public static final String  MESSAGE_TYPE_TASKS       =   "tasks"  ;
    /**
     * The type tags are short strings; attendance uses "attend", not the word that appears in its
     * topic.
     */
    public static final String  MESSAGE_TYPE_SETTING    =   "setting"  ;
    public static final String  MESSAGE_TYPE_ATTENDANCE =   "attend" ;
    public static final String  MESSAGE_TYPE_INTERACT   =   "interact" ;
    public static final String  MESSAGE_TYPE_MUSIC_HISTORY=   "music_history" ;


    public static final String MSG_SERVER_ONLINE_MSG = "serverOnline";
    /**
     * Two broadcast action names, followed by four distinct type strings for audio, music, music
     * resume and music pause.
     */
    public static final String BROADCAST_CHAT = "com.velderex.machine.ChatFragment";
    public static final String BROADCAST_VOLUME = "com.velderex.machine.volume";
    public static final String BROADCAST_TYPE_AUDIO = "audio";
    public static final String BROADCAST_TYPE_MUSIC = "music";
    public static final String BROADCAST_TYPE_RESUME = "music_resume";
    public static final String BROADCAST_TYPE_PAUSE = "music_pause";

    public static final String APK_CHECK_URL = "http://apk.learning-portal.example/rpc/apk!version.action?scope=app_interact";

    public static final String UPLOAD_ID_RECORD_URL = "http://www.machine-vendor.example/services/visitor!uploadRecord.action";
    //访客记录上传状态
    public static final int VISITOR_STATUS_UPLOAD = 1;
    //视频上传
    public static final String UPLOAD_VIDEO_URL = "http://www.machine-vendor.example/services/camer!uploadVideo.action";
    //视频删除
    public static final String DELETE_VIDEO_URL = "http://www.machine-vendor.example/services/camer!deleteVideo.action";
    //视频状态 已经上传到服务器
    public static final int VIDEO_STATUS_UPLOADED = 2;
    //表 视频 记录
    public static final String TABLE_VIDEO_RECORD = "video_record";
    public static final String TABLE_VISITOR_RECORD = "visitor_record";
    //视频添加 页面 确定的 resultCode
    public static final int VIDEO_FRAGMENT_ADD_RESULT_CODE = 0;
    public static final String OERS_URL = "http://www.learning-portal.example/oers/oers!index.action";
    //历史记录上传
    public static final String HISTORY_UPLOAD_URL = "http://rpc.learning-portal.example/rpc/interact!historyUpload.action";
    public static final String MUSIC_HISTORY_UPLOAD_URL ="http://music.machine-vendor.example/musicHistory.php";

    //表 任务表 task_ass_media
    public static final String TABLE_TASK_ASS_MEDIA = "task_ass_media";
    public static final String TABLE_TASK_ASS_TIME = "task_ass_time";
    public static final String TABLE_TASK_ASS_WEEK = "task_ass_week";

    public static final int PAGE_SIZE = 15;
}
