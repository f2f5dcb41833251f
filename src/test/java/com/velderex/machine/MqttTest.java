/*
 * Drives the app through the local broker and checks what each message leads to. Records published
 * to this device's topics become chat rows, stored records, played voice files, spoken text and
 * volume broadcasts. A settings message changes volume, mute and the announcement windows, and the
 * server-online message leads to a sync while keepalives reach a subscriber. Results are read
 * through Robolectric shadows (collected players, the spoken list, broadcast intents) and through
 * StorageManager's records. publishFirst sends a retained message, waits for its effect and then
 * clears it.
 */
package com.velderex.machine;

import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.machine.chat.ChatMessage;
import com.velderex.machine.listener.ChatVoicePlayListener;
import com.velderex.machine.logic.MSAudioMgr;
import com.velderex.machine.logic.MqttMgr;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.SpeechHandle;
import com.velderex.machine.view.ChatFragment;
import com.velderex.machine.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class MqttTest {
    private static final String SERIAL = TestMachineApplication.SERIAL_NO;
    private static final String RECORDS = "/msgs/interact/micrecords/domain_" + SERIAL;
    private static final String ATTENDANCE = "/msgs/interact/attendance/domain_" + SERIAL;
    private static final String SETTING = "/msgs/interact/setting/domain_" + SERIAL;
    /**
     * Written with unquoted keys and single quotes, which org.json accepts; the whole-day range
     * and all seven weekdays keep the task active whenever the test runs.
     */
    private static final String ALL_DAY_TASK = "{id: 31, updateTime: 2000, paths: ['http://files.school.example/music/a.mp3'],"
            + " timeRanges: [{startTime: '00:00:00', endTime: '23:59:59', volume: 40}], week: [0,1,2,3,4,5,6]}";

    private static String message(String type, Object data) throws Exception {
        return new JSONObject().put("type", type).put("data", data).toString();
    }

    /** The first message is retained, so it also reaches an app that subscribes after it was sent. */
    private static void publishFirst(String topic, String payload, java.util.function.BooleanSupplier arrived) throws Exception {
        // Retained, so an app that subscribes late still gets it; the empty retained message
        // afterwards clears it so that a later subscription does not receive it again.
        Apps.publish(topic, payload, true);
        Apps.await(topic, arrived);
        Apps.publish(topic, null, true);
    }

    private static List<String> spoken() {
        return shadowOf(SpeechHandle.getInstance().getTextToSpeech()).getSpokenTextList();
    }

    private static int broadcasts(String type) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The && keeps the data bundle from being read for other actions; each volume
            // broadcast carries its type inside that bundle.
            if ("com.velderex.machine.volume".equals(intent.getAction()) && type.equals(intent.getBundleExtra("data").getString("type"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void interactRecordsAreStoredOnceShownAndAnnounced() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every MediaPlayer the app creates; the list can be read while another thread
        // adds to it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try (School school = new School()) {
            school.write("files/voice/301.amr", "#!AMR\n".getBytes());
            school.write("files/music/a.mp3", new byte[]{1, 2, 3});
            school.machine.put("tasks", new JSONArray().put(new JSONObject(ALL_DAY_TASK)));
            school.bind();
            MainActivity main = Apps.main(Apps.launch());
            ListView list = (ListView) main.findViewById(R.id.list);
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();

            // Background music plays while the messages come in, one after another.
            Apps.await("music", () -> com.velderex.machine.logic.MusicMgr.getInstance().isPlaying());
            // After this record the list holds three rows; the same record again plus five texts
            // then make eight, which shows that the repeat of 301 adds no row.
            publishFirst(RECORDS, message("interact", School.record(301, "audio", "", "2026-12-15 08:00:00")), () -> list.getCount() == 3);
            Apps.publish(RECORDS, message("interact", School.record(301, "audio", "", "2026-12-15 08:00:00")), false);
            for (int i = 2; i <= 6; i++) {
                Apps.publish(RECORDS, message("interact", School.record(300 + i, "text", "请带好雨伞" + i, "2026-12-15 08:0" + i + ":00")), false);
            }
            Apps.await("text records", () -> list.getCount() == 8);
            // A page of up to 15 from offset 0 holds all eight records, with 301 kept once.
            assertEquals(8, persist.getRecordList(SERIAL, 15, 0).size());
            // Row 2 is record 301, the voice record, and shows its sender's name.
            View voiceRow = list.getAdapter().getView(2, null, list);
            assertEquals("王老师", ((TextView) voiceRow.findViewById(R.id.tv_userid)).getText().toString());

            String voicePath = FileUtils.getAmrFile("301.amr").getAbsolutePath();
            Apps.await("voice played", () -> {
                for (MediaPlayer player : players) {
                    // The voice counts as played once some player was given the local copy of
                    // 301.amr.
                    if (DataSource.toDataSource(voicePath).equals(shadowOf(player).getDataSource())) {
                        return true;
                    }
                }
                return false;
            });
            Apps.await("texts spoken", () -> spoken().contains("请带好雨伞6"));
            // Each message paused the music at its start and resumed it at its end.
            Apps.await("music resumed after each message", () -> broadcasts("music_resume") == 6);
            assertEquals(6, broadcasts("audio"));
        }
    }

    @Test
    public void settingsDecideWhatIsAnnouncedAndHow() throws Exception {
        try (School school = new School()) {
            school.machine.put("machineRecords", new JSONArray());
            school.bind();
            MainActivity main = Apps.main(Apps.launch());
            View list = main.findViewById(R.id.list);
            assertEquals(View.INVISIBLE, list.getVisibility());
            // The interact window lasts one second after midnight, so record announcements are off
            // nearly always, while attendance is announced all day with repeat on.
            JSONObject setting = new JSONObject("{volume: 30, mute: true, interactOn: true,"
                    + " interactTimeRange: [{startTime: '00:00:00', endTime: '00:00:01'}], attendOn: true,"
                    + " attendTimeRange: [{startTime: '00:00:00', endTime: '23:59:59'}], attendRepeat: true,"
                    + " attendSpeakModel: 1, attendSpeakAppellation: 1, attendSpeakHello: 1}");
            // Volume 30 shows that the setting was applied, and mute must have come with it.
            publishFirst(SETTING, message("setting", setting), () -> PropsMgr.getInstance().getPropsModel().getVolume() == 30);
            assertTrue(MSAudioMgr.getInstance().isMute());

            // Record 401 falls outside the interact window, so it is stored and shown but not
            // spoken.
            Apps.publish(RECORDS, message("interact", School.record(401, "text", "不在播报时间", "2026-12-15 09:00:00")), false);
            Apps.publish(ATTENDANCE, message("attend", new JSONObject("{group: '大一班', recordId: 1, recordTime: '', userId: 99}")), false);
            Apps.publish(ATTENDANCE, message("attend", new JSONObject("{group: '大一班', recordId: 2, recordTime: '', userId: 2}")), false);
            // Exactly two entries, equal and both for the known user's group and name, mean user
            // 99 is not announced and attendRepeat speaks user 2 twice; a third entry would mean
            // 401 was spoken.
            Apps.await("attendance spoken twice", () -> spoken().size() == 2);
            assertTrue(spoken().get(0).startsWith("大一班李小明小朋友"));
            assertEquals(spoken().get(0), spoken().get(1));
            // The record outside the announcement time is shown, and the empty list with it.
            Apps.await("record shown", () -> list.getVisibility() == View.VISIBLE);
            assertEquals(1, StorageManager.getInstance().getMachinePersist().getRecordList(SERIAL, 15, 0).size());
        }
    }

    @Test
    public void serverOnlineStartsASyncAndKeepaliveReachesTheServer() throws Exception {
        try (School school = new School()) {
            school.bind();
            Apps.main(Apps.launch());
            // split drops the trailing empty string, so a log of two newline-ended lines gives a
            // length of 2.
            publishFirst("/msgs/downloadServer/online", "serverOnline",
                    () -> school.received("sync.log").split("\n").length == 2);
            // -C 1 makes the subscriber exit after one message, and -W 20 makes it exit once 20 s
            // pass.
            Process subscriber = new ProcessBuilder("mosquitto_sub", "-h", "127.0.0.1", "-C", "1", "-W", "20",
                    "-t", "/msgs/keepalive/info").start();
            // Publishing repeats every 200 ms, since the subscriber may not be subscribed yet when
            // the first keepalive goes out.
            while (subscriber.isAlive()) {
                MqttMgr.getInstance().publisherKeepInfo();
                Thread.sleep(200);
            }
            JSONObject keepalive = new JSONObject(new BufferedReader(new InputStreamReader(subscriber.getInputStream(), "UTF-8")).readLine());
            assertEquals(SERIAL, keepalive.getString("serialNo"));
            assertEquals("1.0", keepalive.getString("version"));
        }
    }

    @Test
    public void chatTabPagesBackAndPlaysATappedVoiceRecord() throws Exception {
        try (School school = new School()) {
            // Twenty texts and three voice records, 23 in all, run oldest first from 501 to 523.
            JSONArray records = new JSONArray();
            for (int i = 1; i <= 20; i++) {
                records.put(School.record(500 + i, "text", "通知" + i, String.format("2026-12-10 08:%02d:00", i)));
            }
            records.put(School.record(521, "audio", "", "2026-12-10 09:00:00"));
            records.put(School.record(522, "audio", "", "2026-12-10 09:01:00"));
            records.put(School.record(523, "audio", "", "2026-12-10 09:02:00"));
            school.machine.put("machineRecords", records);
            for (int msgId : new int[]{521, 523, 524}) {
                school.write("files/voice/" + msgId + ".amr", "#!AMR\n".getBytes());
            }
            school.bind();
            // 523 is a broken file; 524, announced below, is a long one.
            ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.getAmrFile("523.amr").getAbsolutePath()), new IOException("broken"));
            DataSource longVoice = DataSource.toDataSource(FileUtils.getAmrFile("524.amr").getAbsolutePath());
            // 524 lasts 600000 ms, ten minutes, and every other source lasts 500 ms.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(longVoice) ? 600000 : 500, 0));
            List<MediaPlayer> players = new CopyOnWriteArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            MainActivity main = Apps.main(Apps.launch());
            ListView list = (ListView) main.findViewById(R.id.list);
            // Only a first page of 15 of the 23 records is shown.
            assertEquals(15, list.getCount());
            ChatFragment chat = (ChatFragment) Apps.content(main);
            list.setSelection(0);
            Apps.await("top", () -> list.getFirstVisiblePosition() == 0);
            // Calling the scroll listener at the top with the idle state loads the older records:
            // 15 plus 8 makes 23, and row 0 becomes record 501.
            chat.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(23, list.getCount());
            assertEquals("通知1", ((ChatMessage) list.getAdapter().getItem(0)).getText());

            // A file that does not play shows the error and leaves the next voice to play.
            View broken = list.getAdapter().getView(22, null, list);
            broken.findViewById(R.id.iv_voice).performClick();
            Apps.await("broken file", () -> broken.findViewById(R.id.error).getVisibility() == View.VISIBLE);

            // A tapped voice stops the announcement that plays, and the announcements go on after it.
            Apps.publish(RECORDS, message("interact", School.record(524, "audio", "", "2026-12-15 08:00:00")), false);
            Apps.await("announcement playing", () -> {
                for (MediaPlayer player : players) {
                    if (longVoice.equals(shadowOf(player).getDataSource()) && player.isPlaying()) {
                        return true;
                    }
                }
                return false;
            });
            View played = list.getAdapter().getView(20, null, list);
            played.findViewById(R.id.iv_voice).performClick();
            // The listener's static fields show that a voice is playing and that it is 521, and
            // the row's icon turns into an animation.
            Apps.await("voice playing", () -> ChatVoicePlayListener.isPlaying && ChatVoicePlayListener.playMsgId == 521);
            assertTrue(((android.widget.ImageView) played.findViewById(R.id.iv_voice)).getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
            // A text sent after the tap is still spoken, so announcements go on after a tapped
            // voice.
            Apps.publish(RECORDS, message("interact", School.record(525, "text", "放学了", "2026-12-15 08:01:00")), false);
            Apps.await("announcements go on", () -> spoken().contains("放学了"));

            View failed = list.getAdapter().getView(21, null, list);
            // Row 21 is 522, whose file the school never had.
            failed.findViewById(R.id.iv_voice).performClick();
            Apps.await("error icon", () -> failed.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        }
    }
}
