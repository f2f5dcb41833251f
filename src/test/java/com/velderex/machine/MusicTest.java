package com.velderex.machine;

import android.content.Intent;

import com.velderex.machine.logic.MqttMgr;
import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.logic.SyncServerMgr;
import com.velderex.machine.logic.SystemClock;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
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
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    private static int today() {
        return SystemClock.getInstance().getDayOfWeek();
    }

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
        Process subscriber = new ProcessBuilder("mosquitto_sub", "-h", "127.0.0.1", "-C", "2", "-W", "60", "-t", "/msgs/task/info").start();
        try (School school = school("a.mp3", "b.mp3", "c.mp3")) {
            school.bind();
            Apps.main(Apps.launch());
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();
            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(61, 100, (today() + 1) % 7, 3600, "c.mp3"))
                    .put(task(62, 100, today(), 12, "a.mp3", "b.mp3")), new JSONArray()), true);
            Apps.await("tasks", () -> persist.getMusicTaskList().size() == 2);
            Apps.publish(TASKS, null, true);
            Apps.await("both tracks started", () -> !subscriber.isAlive());
            BufferedReader played = new BufferedReader(new InputStreamReader(subscriber.getInputStream(), "UTF-8"));
            JSONObject first = new JSONObject(played.readLine());
            assertEquals("http://files.school.example/music/a.mp3", first.getString("path"));
            assertEquals(62, first.getLong("taskId"));
            assertEquals("http://files.school.example/music/b.mp3", new JSONObject(played.readLine()).getString("path"));
            assertTrue(musicBroadcast(40));
            assertTrue(new File(FileUtils.getMusicPath() + "a.mp3").exists());
            assertFalse(new File(FileUtils.getMusicPath() + "c.mp3").exists());
            Apps.await("range end", () -> !musicMgr.isPlaying());
        }
    }

    @Test
    public void onlyNewerEditsReplaceATaskAndADeletedTaskStops() throws Exception {
        try (School school = school("x.mp3", "z.mp3")) {
            school.machine.put("tasks", new JSONArray().put(task(71, 100, today(), 300, "x.mp3")));
            school.bind();
            Apps.main(Apps.launch());
            Apps.await("playing", musicMgr::isPlaying);
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();

            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(71, 50, today(), 300, "y.mp3"))
                    .put(task(72, 50, (today() + 1) % 7, 300, "y.mp3")), new JSONArray()), true);
            Apps.await("second task", () -> persist.getMusicTaskList().size() == 2);
            Apps.publish(TASKS, null, true);
            assertEquals("http://files.school.example/music/x.mp3", persist.getTaskMediaList(71).get(0));

            Apps.publish(TASKS, tasksMessage(new JSONArray().put(task(71, 200, today(), 300, "z.mp3")), new JSONArray()), false);
            Apps.await("edited", () -> persist.getTaskMediaList(71).contains("http://files.school.example/music/z.mp3"));
            Apps.await("edited task playing", musicMgr::isPlaying);
            Apps.publish(TASKS, tasksMessage(new JSONArray(), new JSONArray().put(71).put(72)), false);
            Apps.await("deleted", () -> persist.getMusicTaskList().isEmpty() && !musicMgr.isPlaying());
        }
    }

    @Test
    public void twoFailedSyncsStopTheMusicAndASuccessfulOneLetsItPlayAgain() throws Exception {
        School school = school("n.mp3");
        school.machine.put("tasks", new JSONArray().put(task(81, 100, today(), 300, "n.mp3")));
        school.bind();
        Apps.main(Apps.launch());
        Apps.await("playing", musicMgr::isPlaying);
        school.close();
        for (int i = 0; i < 2; i++) {
            try {
                SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication());
                fail("the server is down");
            } catch (Exception expected) {
            }
        }
        assertFalse(musicMgr.isPlaying());

        try (School back = school("n.mp3")) {
            back.machine.put("tasks", new JSONArray().put(task(81, 100, today(), 300, "n.mp3").put("deleted", true))
                    .put(task(82, 200, today(), 300, "n.mp3")));
            back.bind();
            assertEquals("success", SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication()));
            Apps.await("playing again", musicMgr::isPlaying);
            assertTrue(musicMgr.shouldResetQueue(System.currentTimeMillis() + 24 * 3600 * 1000L));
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
                long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get(line.substring(9))), StandardCharsets.UTF_8).trim());
                return ProcessHandle.of(pid).orElseThrow(() -> new AssertionError("the broker is not running"));
            }
        }
        throw new AssertionError("stubs/mosquitto.conf names no pid_file");
    }

    @Test
    public void withTheBrokerDownPlayInfoReachesTheServerAsHistory() throws Exception {
        ProcessHandle broker = broker();
        broker.destroy();
        broker.onExit().get(30, TimeUnit.SECONDS);
        try (School school = school("h.mp3")) {
            school.machine.put("tasks", new JSONArray().put(task(91, 100, today(), 300, "h.mp3")));
            school.bind();
            Apps.main(Apps.launch());
            Apps.await("history uploaded", () -> school.received("music_history.log").contains("\"level\":\"warn\""));
            assertTrue(school.received("music_history.log").contains("music\\/h.mp3"));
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
