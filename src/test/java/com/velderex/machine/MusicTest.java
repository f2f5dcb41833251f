/*
 * Checks the background music scheduler end to end. Tasks come in the school's machine data at
 * start or as messages on the tasks topic, MachinePersist stores them, and a task plays its files
 * in order while today's weekday and its time range match. Play events go out on the task info
 * topic, or as music history to the server when the broker is down; music also yields to
 * announcements and gives the device volume back. task builds a range from a minute ago to some
 * seconds ahead in UTC+8, and plays checks the collected players for a file playing now.
 */
package com.velderex.machine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.logic.BroadCastMgr;
import com.velderex.machine.logic.MSAudioMgr;
import com.velderex.machine.logic.MqttMgr;
import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.logic.MusicUploadMgr;
import com.velderex.machine.logic.SyncServerMgr;
import com.velderex.machine.logic.SystemClock;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.MusicHistory;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class MusicTest {
    private static final String TASKS = "/msgs/interact/tasks/domain_" + TestMachineApplication.SERIAL_NO;
    private final MusicMgr musicMgr = MusicMgr.getInstance();

    /** The school's clock time (UTC+8) the given seconds from now. */
    private static String time(int seconds) {
        // HH:mm:ss in UTC+8; at 08:30:00 there, time(-60) is 08:29:00 and time(12) is 08:30:12.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    private static int today() {
        // The weekday as the app's SystemClock numbers it, so week matches what the scheduler
        // checks; (today() + 1) % 7 is tomorrow, with 6 wrapping to 0.
        return SystemClock.getInstance().getDayOfWeek();
    }

    /**
     * One task with one time range at volume 40 on one weekday; paths are URLs under the school's
     * music files, and updateTime decides which edit of a task wins.
     */
    private static JSONObject task(long id, long updateTime, int week, int endSeconds, String... files) throws Exception {
        JSONArray paths = new JSONArray();
        for (String file : files) {
            paths.put("http://files.school.example/music/" + file);
        }
        return new JSONObject().put("id", id).put("updateTime", updateTime).put("paths", paths)
                .put("timeRanges", new JSONArray().put(new JSONObject().put("startTime", time(-60)).put("endTime", time(endSeconds)).put("volume", 40)))
                .put("week", new JSONArray().put(week));
    }

    private static School school(String... files) throws Exception {
        School school = new School();
        for (String file : files) {
            school.write("files/music/" + file, new byte[]{1, 2, 3, 4});
        }
        return school;
    }

    private static String tasksMessage(JSONArray updates, JSONArray deletes) throws Exception {
        // The tasks message carries updates, deletes by id, and a lastSyncTime of 0.
        return new JSONObject().put("type", "tasks").put("data", new JSONObject().put("updates", updates)
                .put("deletes", deletes).put("lastSyncTime", "0")).toString();
    }

    private static boolean musicBroadcast(int volume) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("music".equals(intent.getBundleExtra("data").getString("type")) && intent.getBundleExtra("data").getInt("volume") == volume) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void todaysTaskDownloadsAndPlaysItsFilesInOrderUntilTheRangeEnds() throws Exception {
        // Started before the app so that no play report is missed; -C 2 ends it after two reports,
        // and -W 60 ends it once 60 s pass.
        Process subscriber = new ProcessBuilder("mosquitto_sub", "-h", "127.0.0.1", "-C", "2", "-W", "60", "-t", "/msgs/task/info").start();
        try (School school = school("a.mp3", "b.mp3", "c.mp3")) {
            school.bind();
            Apps.main(Apps.launch());
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();
            // Task 61 is for tomorrow with c.mp3; task 62 is for today and plays a then b until 12
            // s from now.
            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(61, 100, (today() + 1) % 7, 3600, "c.mp3"))
                    .put(task(62, 100, today(), 12, "a.mp3", "b.mp3")), new JSONArray()), true);
            // Both tasks are stored, though only 62 is for today.
            Apps.await("tasks", () -> persist.getMusicTaskList().size() == 2);
            Apps.publish(TASKS, null, true);
            // The subscriber exits after two reports, one for each of a and b.
            Apps.await("both tracks started", () -> !subscriber.isAlive());
            BufferedReader played = new BufferedReader(new InputStreamReader(subscriber.getInputStream(), "UTF-8"));
            JSONObject first = new JSONObject(played.readLine());
            assertEquals("http://files.school.example/music/a.mp3", first.getString("path"));
            assertEquals(62, first.getLong("taskId"));
            assertEquals("http://files.school.example/music/b.mp3", new JSONObject(played.readLine()).getString("path"));
            // The music broadcast carries the range's volume of 40.
            assertTrue(musicBroadcast(40));
            assertTrue(new File(FileUtils.getMusicPath() + "a.mp3").exists());
            // Only files of today's task are downloaded: a.mp3 exists and c.mp3 does not.
            assertFalse(new File(FileUtils.getMusicPath() + "c.mp3").exists());
            // The range of 62 ends 12 s after the publish, well within await's 40 s.
            Apps.await("range end", () -> !musicMgr.isPlaying());
        }
    }

    /** The test's players, and whether one plays the music file now. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * A player matches the file by its downloaded copy or by its URL; the catch turns an
     * IllegalStateException from a released player's shadow into not playing.
     */
    private boolean plays(String file) {
        for (MediaPlayer player : players) {
            DataSource source = shadowOf(player).getDataSource();
            try {
                if ((DataSource.toDataSource(new File(FileUtils.getMusicPath() + file).getAbsolutePath()).equals(source)
                        || DataSource.toDataSource("http://files.school.example/music/" + file).equals(source)) && player.isPlaying()) {
                    return true;
                }
            } catch (IllegalStateException released) {
                // a released player plays nothing
            }
        }
        return false;
    }

    @Test
    public void aTrackThatFailsGivesWayToTheNextOneOnly() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source runs for 600000 ms, except e.mp3, which reports an error 100 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
            if (source.equals(DataSource.toDataSource("http://files.school.example/music/e.mp3"))
                    || source.equals(DataSource.toDataSource(new File(FileUtils.getMusicPath() + "e.mp3").getAbsolutePath()))) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        try (School school = school("e.mp3", "f.mp3")) {
            school.machine.put("tasks", new JSONArray().put(task(65, 100, today(), 300, "e.mp3", "f.mp3")));
            school.bind();
            Apps.main(Apps.launch());
            // After e fails, f must play and still be playing 1.5 s later: the failure moves the
            // queue on once, not further and not back to e.
            Apps.await("the next track", () -> plays("f.mp3"));
            Thread.sleep(1500);
            Apps.await("the next track still", () -> plays("f.mp3"));
        }
    }

    @Test
    public void aTrackReadyDuringAnAnnouncementStartsAfterIt() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource voice = DataSource.toDataSource(FileUtils.getAmrFile("611.amr").getAbsolutePath());
        // The voice lasts 3000 ms and the music ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(voice) ? 3000 : 600000, 0));
        try (School school = school("p.mp3")) {
            school.write("files/voice/611.amr", "#!AMR\n".getBytes());
            school.bind();
            Apps.main(Apps.launch());
            Apps.publish("/msgs/interact/micrecords/domain_" + TestMachineApplication.SERIAL_NO, new JSONObject().put("type", "interact")
                    .put("data", School.record(611, "audio", "", "2026-12-15 08:00:00")).toString(), false);
            Apps.await("announcement", () -> AudioPoolHelper.getInstance().isPlaying());
            // The task arrives while the voice plays; its music must start once the voice is done,
            // which await's clock reaches after about 3 s.
            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(66, 100, today(), 300, "p.mp3")), new JSONArray()), false);
            Apps.await("music after the announcement", () -> plays("p.mp3"));
        }
    }

    @Test
    public void theDeviceVolumeComesBackAfterTheMusicVolume() {
        // The device is at level 7 of 15 when the volume manager starts, and no settings came.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MSAudioMgr.getInstance().initContext(RuntimeEnvironment.getApplication());
        // 80 percent of the 15 levels gives level 12.
        BroadCastMgr.getInstance().setMusicVolumeBroadCast(80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The device's own volume comes back: level 7, the one it had when the manager started.
        BroadCastMgr.getInstance().setAudioVolumeBroadCast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Saves a WARN history for task 67 with equal start and end times, and sets the id returned by
     * saveMusicHistory back on it.
     */
    private static MusicHistory history(String path) {
        MusicHistory history = new MusicHistory();
        history.setStartTime("2026-12-15 08:00:00");
        history.setEndTime("2026-12-15 08:00:00");
        history.setTaskId(67);
        history.setMusicPath(path);
        history.setLevel(MusicHistory.LEVEL_WARN);
        history.setId(StorageManager.getInstance().getMachinePersist().saveMusicHistory(history));
        return history;
    }

    @Test
    public void aHistoryWaitingToRetryLetsANewOneUploadWithItsWholePath() throws Exception {
        // No server: the first history is to be sent again in 30 s.
        MusicUploadMgr.getInstance().addToQueue(history("http://files.school.example/music/a.mp3"));
        // With no school running, the first upload fails and logs under the manager's class name,
        // and the history then waits to be retried.
        Apps.await("first attempt", () -> !ShadowLog.getLogsForTag(MusicUploadMgr.class.getName()).isEmpty());
        Thread.sleep(500);
        try (School school = new School()) {
            String path = "http://files.school.example/music/晨读 & 早操.mp3";
            // The path holds non-ASCII text, spaces and an ampersand and must reach the server
            // whole; it is the second saved history, so its id is 2.
            MusicUploadMgr.getInstance().addToQueue(history(path));
            Apps.await("the new history", () -> !school.received("music_history.log").isEmpty());
            String line = school.received("music_history.log").split("\n")[0];
            // The JSON body starts at the line's first brace.
            JSONObject received = new JSONObject(line.substring(line.indexOf('{')));
            assertEquals(path, received.getString("path"));
            assertEquals("2", received.getString("id"));
            assertEquals("2026-12-15 08:00:00", received.getString("st"));
        }
    }

    @Test
    public void onlyNewerEditsReplaceATaskAndADeletedTaskStops() throws Exception {
        try (School school = school("x.mp3", "z.mp3")) {
            // Task 71, at updateTime 100, plays x.mp3.
            school.machine.put("tasks", new JSONArray().put(task(71, 100, today(), 300, "x.mp3")));
            school.bind();
            Apps.main(Apps.launch());
            Apps.await("playing", musicMgr::isPlaying);
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();

            // An edit of 71 with the older updateTime 50 is ignored, so x.mp3 stays its file,
            // while the new task 72 for tomorrow is stored, making two tasks.
            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(71, 50, today(), 300, "y.mp3"))
                    .put(task(72, 50, (today() + 1) % 7, 300, "y.mp3")), new JSONArray()), true);
            Apps.await("second task", () -> persist.getMusicTaskList().size() == 2);
            Apps.publish(TASKS, null, true);
            assertEquals("http://files.school.example/music/x.mp3", persist.getTaskMediaList(71).get(0));

            // updateTime 200 is newer, so z.mp3 replaces the file and the edited task plays.
            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(71, 200, today(), 300, "z.mp3")), new JSONArray()), false);
            Apps.await("edited", () -> persist.getTaskMediaList(71).contains("http://files.school.example/music/z.mp3"));
            Apps.await("edited task playing", musicMgr::isPlaying);
            // Deleting both ids empties the task list and stops the music.
            Apps.publish(TASKS, tasksMessage(new JSONArray(), new JSONArray().put(71).put(72)), false);
            Apps.await("deleted", () -> persist.getMusicTaskList().isEmpty() && !musicMgr.isPlaying());
        }
    }

    @Test
    public void twoFailedSyncsStopTheMusicAndASuccessfulOneLetsItPlayAgain() throws Exception {
        // Not in try-with-resources, since the test closes it midway to take the server down.
        School school = school("n.mp3");
        school.machine.put("tasks", new JSONArray().put(task(81, 100, today(), 300, "n.mp3")));
        school.bind();
        Apps.main(Apps.launch());
        Apps.await("playing", musicMgr::isPlaying);
        school.close();
        // Each sync throws while the server is down, and after two failures the music must have
        // stopped.
        for (int i = 0; i < 2; i++) {
            try {
                SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication());
                fail("the server is down");
            } catch (Exception expected) {
            }
        }
        assertFalse(musicMgr.isPlaying());

        try (School back = school("n.mp3")) {
            // 81 comes back marked deleted and 82 is newer, so the successful sync lets music play
            // again.
            back.machine.put("tasks", new JSONArray().put(task(81, 100, today(), 300, "n.mp3").put("deleted", true))
                    .put(task(82, 200, today(), 300, "n.mp3")));
            back.bind();
            assertEquals("success", SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication()));
            Apps.await("playing again", musicMgr::isPlaying);
            // A day later the queue is due for a reset.
            assertTrue(musicMgr.shouldResetQueue(System.currentTimeMillis() + 24 * 3600 * 1000L));
            // 82 marked deleted at the newer updateTime 300 stops the music on the next sync.
            back.machine.put("tasks", new JSONArray().put(task(82, 300, today(), 300, "n.mp3").put("deleted", true)));
            back.bind();
            SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication());
            Apps.await("stopped", () -> !musicMgr.isPlaying());
        }
    }

    /** The broker that stubs/setup.sh started: the process in the pid_file that its configuration names. */
    private static ProcessHandle broker() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/mosquitto.conf"))) {
            if (line.startsWith("pid_file ")) {
                // substring(9) skips the nine characters of "pid_file ", leaving the path of the
                // file that holds the broker's pid.
                long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get(line.substring(9))), StandardCharsets.UTF_8).trim());
                return ProcessHandle.of(pid).orElseThrow(() -> new AssertionError("the broker is not running"));
            }
        }
        throw new AssertionError("stubs/mosquitto.conf names no pid_file");
    }

    @Test
    public void withTheBrokerDownPlayInfoReachesTheServerAsHistory() throws Exception {
        ProcessHandle broker = broker();
        // The broker is stopped, and the test waits up to 30 s for it to exit, so play info cannot
        // go out over MQTT.
        broker.destroy();
        broker.onExit().get(30, TimeUnit.SECONDS);
        try (School school = school("h.mp3")) {
            school.machine.put("tasks", new JSONArray().put(task(91, 100, today(), 300, "h.mp3")));
            school.bind();
            Apps.main(Apps.launch());
            Apps.await("history uploaded", () -> school.received("music_history.log").contains("\"level\":\"warn\""));
            // The uploaded JSON writes slashes as \/, so the path appears as music\/h.mp3.
            assertTrue(school.received("music_history.log").contains("music\\/h.mp3"));
            // An empty getLosenMusicHistory means every history was marked uploaded.
            Apps.await("marked uploaded", () -> StorageManager.getInstance().getMachinePersist().getLosenMusicHistory().isEmpty());
        } finally {
            // Started again from the same configuration, so its pid_file names it for the end of the run.
            new ProcessBuilder("mosquitto", "-d", "-c", "stubs/mosquitto.conf").start().waitFor();
            long end = System.currentTimeMillis() + 150000;
            while (true) {
                try {
                    MqttMgr.getInstance().publisherKeepInfo();
                    break;
                } catch (Exception notYet) {
                    if (System.currentTimeMillis() > end) {
                        throw notYet;
                    }
                    Thread.sleep(500);
                }
            }
        }
    }
}
