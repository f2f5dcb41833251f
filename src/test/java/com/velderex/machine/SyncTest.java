package com.velderex.machine;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.velderex.machine.logic.MusicMgr;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.logic.SyncServerMgr;
import com.velderex.machine.logic.SystemClock;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class SyncTest {
    /**
     * Shared singleton; values put here before launch are what the app's start sees.
     */
    private final PropsMgr propsMgr = PropsMgr.getInstance();

    @Test
    public void firstSyncFromTheLauncherStoresAndAppliesTheServerData() throws Exception {
        propsMgr.putInt("props_gradeId", 3);
        try (School school = new School()) {
            school.machine.put("showVisitor", true);
            // A record of another terminal is stored but not listed for this one.
            school.machine.getJSONArray("machineRecords").put(School.record(99, "text", "另一台设备的消息", "2026-12-01 07:00:00").put("serialNo", "10002"));
            school.machine.getJSONArray("tasks").put(new JSONObject("{id: 9, updateTime: 1000, paths: ['http://files.school.example/music/a.mp3'],"
                    + " timeRanges: [{startTime: '07:00:00', endTime: '07:30:00', volume: 40}], week: []}"));
            // bind follows all edits, since the launch reads the file as it was last written.
            school.bind();
            Intent intent = Apps.launch();
            // The launcher reports the sync outcome as an extra of the intent it hands to
            // MainActivity.
            assertEquals("success", intent.getStringExtra("result"));
            Apps.main(intent);
            // A successful sync shows no toast.
            assertNull(ShadowToast.getLatestToast());

            MachinePersist persist = StorageManager.getInstance().getMachinePersist();
            assertEquals("李小明", persist.getUser(2).getName());
            assertEquals(2, persist.getAllGrade().size());
            assertNotNull(persist.getMachine(5));
            // Two, not three: record 99 carries the other serial and is excluded.
            assertEquals(2, persist.getRecordList(TestMachineApplication.SERIAL_NO, 15, 0).size());
            // Entry 1 is record 102, the later of the two records by createTime.
            assertEquals("明天带水彩笔", persist.getRecordList(TestMachineApplication.SERIAL_NO, 15, 0).get(1).getText());
            assertEquals("nurserySchool", propsMgr.getDomainType());
            assertEquals(7, propsMgr.getDomainId());
            assertTrue(propsMgr.isShowVisitor());
            assertEquals(60, propsMgr.getPropsModel().getVolume());
            assertEquals(9, persist.getMusicTaskList().get(0).getId());
            // The last task check time takes the updateTime 1000 of task 9.
            assertEquals("1000", propsMgr.getLastTaskCheckTime());
            // The device clock is set to within a minute of the host clock.
            assertTrue(Math.abs(SystemClock.getInstance().getCurrentTimeStamp() - System.currentTimeMillis()) < 60000);
            // The history upload happened once, leaving a single line.
            assertEquals(1, school.received("history.log").split("\n").length);

            // The timer's later sync brings only the newer record, and no history upload again.
            school.machine.getJSONArray("machineRecords").put(School.record(103, "text", "周五开家长会", "2026-12-03 10:00:00"));
            school.bind();
            // A direct call, as the timer would make it, against the rebound data that now holds
            // record 103.
            assertEquals("success", SyncServerMgr.getInstance().syncServerData(RuntimeEnvironment.getApplication()));
            assertEquals(3, persist.getRecordList(TestMachineApplication.SERIAL_NO, 15, 0).size());
            assertTrue(school.received("sync.log").contains(" 2026-12-02 09:30:00 1000 -> success"));
            assertEquals(1, school.received("history.log").split("\n").length);
        }
    }

    @Test
    public void aDatabaseOfTheFifthVersionIsUpgradedAtStart() throws Exception {
        // The database of a build before weekly tasks: no week table, no volume column.
        SQLiteDatabase old = StorageManager.getInstance().getWriteDb();
        // Dropping the week table and the volume column rebuilds the earlier schema before the
        // version is marked as 5.
        old.execSQL("drop table task_ass_week");
        old.execSQL("alter table task_ass_time drop column volume");
        old.setVersion(5);
        // Closing and reinitialising makes the next open find version 5 and run the upgrade.
        old.close();
        StorageManager.getInstance().initContext(RuntimeEnvironment.getApplication());
        try (School school = new School()) {
            school.machine.getJSONArray("tasks").put(new JSONObject("{id: 9, updateTime: 1000, paths: ['http://files.school.example/music/a.mp3'],"
                    + " timeRanges: [{startTime: '07:00:00', endTime: '07:30:00', volume: 40}], week: [1, 3]}"));
            school.bind();
            assertEquals("success", Apps.launch().getStringExtra("result"));
            MachinePersist persist = StorageManager.getInstance().getMachinePersist();
            // A week of [1, 3] gives two rows, so the re-created week table is in use.
            assertEquals(2, persist.getTaskWeekList(9).size());
            // Volume 40 reads back, so the volume column exists again.
            assertEquals(40, persist.getTimeRangeList(9).get(0).getVolume());
        }
    }

    @Test
    public void unboundSerialServerDownAndNoNetworkEachGiveTheirTip() throws Exception {
        // The server runs but nothing is bound, so it has no file for the serial.
        try (School school = new School()) {
            Apps.main(Apps.launch());
            assertEquals("本序列号：" + TestMachineApplication.SERIAL_NO + "尚未注册到云服务！", ShadowToast.getTextOfLatestToast());
        }
        // After close the server is stopped, which gives the tip that the service cannot be
        // reached.
        Apps.main(Apps.launch());
        assertEquals("无法连接示例服务", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the network tip is shown instead, and no music starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Apps.main(Apps.launch());
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
        assertFalse(MusicMgr.getInstance().isPlaying());
    }
}
