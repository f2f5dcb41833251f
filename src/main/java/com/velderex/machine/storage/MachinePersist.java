/*
 * Stores and reads the device's local SQLite data through the inherited writeDb handle: users,
 * machines, grades, voice message records, video records, visitor records, scheduled music tasks
 * and music play history. The add methods take JSON objects and upsert them: each first looks the
 * row up with the matching get method, then inserts when none was found or updates by id when one
 * was. Single-row getters build a model object from the first row and return null when nothing
 * matched, except getIdCardVisitor. A music task is spread over four tables, one row in tasks plus
 * child rows keyed by task_id, so insertTasks and deleteTaskList change all four inside one
 * transaction and getMusicTaskList joins them back together. Music history rows carry an uploaded
 * flag: saveMusicHistory writes it, getLosenMusicHistory lists rows where it is 0, and
 * resetHistoryStatus sets it to 1.
 */
package com.velderex.machine.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velderex.machine.chat.ChatMessage;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.logic.MusicMgr.MusicTask;
import com.velderex.machine.logic.PropsMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every query and write here goes through writeDb, which this class does not declare and takes
 * from DatabaseCache, so reads and writes share one database handle.
 */
public class MachinePersist extends DatabaseCache {
    /**
     * The context goes straight to DatabaseCache, which provides writeDb; no method here can run
     * before that superclass setup is done.
     */
    public MachinePersist(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Upserts one user: the getUser lookup decides between insert and update. Any missing JSON key
     * makes getInt or getString throw JSONException before the database is touched, so a partial
     * record is never written.
     */
    public void addUser(JSONObject userJson) throws Exception {
        int userId = userJson.getInt("userId");
        String name = userJson.getString("name");
        int type = userJson.getInt("type");
        int status = userJson.getInt("status");
        String photo = userJson.getString("photo");

        User user = getUser(userId);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("status", status);
        values.put("photo", photo);
        // user_id is only added for the insert, because the update already selects the row by
        // user_id and leaves that column as it is.
        if (user == null) {
            values.put("user_id", userId);
            writeDb.insert(IMachine.TABLE_USER, null,
                    values);
        } else {
            writeDb.update(IMachine.TABLE_USER, values,
                    "user_id=?", new String[]{String.valueOf(userId)});
        }
    }

    /**
     * Same check-then-write upsert as addUser, keyed on machine_id. The JSON key serialNo is
     * stored in the column serialno.
     */
    public void addMachine(JSONObject machineJson) throws Exception {
        int machineId = machineJson.getInt("machineId");
        String name = machineJson.getString("name");
        int status = machineJson.getInt("status");
        String serialNo = machineJson.getString("serialNo");

        Machine machine = getMachine(machineId);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("status", status);
        values.put("serialno", serialNo);
        // machine_id goes into the values only on insert; on update it is the WHERE key and stays
        // unchanged.
        if (machine == null) {
            values.put("machine_id", machineId);
            writeDb.insert(IMachine.TABLE_MACHINE, null,
                    values);
        } else {
            writeDb.update(IMachine.TABLE_MACHINE, values,
                    "machine_id=?", new String[]{String.valueOf(machineId)});
        }
    }

    /**
     * Upserts a grade by gradeId. Unlike the user and machine upserts, gradeId is in the values
     * for both paths, so an update rewrites it with the same value.
     */
    public void addGrade(JSONObject gradeJson) throws Exception {
        int gradeId = gradeJson.getInt("gradeId");
        String name = gradeJson.getString("name");
        int status = gradeJson.getInt("status");

        Grade grade = getGrade(gradeId);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("gradeId", gradeId);
        values.put("status", status);
        if (grade == null) {
            writeDb.insert(IMachine.TABLE_GRADE, null,
                    values);
        } else {
            writeDb.update(IMachine.TABLE_GRADE, values,
                    "gradeId=?", new String[]{String.valueOf(gradeId)});
        }
    }

    /**
     * Stores a voice message record only if its msgId is not already in machinerecords, so the
     * same message received twice is kept once. Returns whatever message.persist() returns for a
     * new record and -1 for a duplicate.
     */
    public long addMachineRecord(JSONObject machineRecordJson) throws Exception {
        long msgId = machineRecordJson.getLong("msgId");

        // The duplicate check runs before the other JSON fields are read, so a duplicate msgId
        // returns -1 even when those fields are missing and would otherwise throw.
        if (!hasMicRecord(msgId)) {

            String audioPath = machineRecordJson.getString("audioPath");
            String type = machineRecordJson.getString("type");
            String text = machineRecordJson.getString("text");
            int machineId = machineRecordJson.getInt("machineId");
            int creatorId = machineRecordJson.getInt("creatorId");
            String createTime = machineRecordJson.getString("createTime");
            int audioTime = machineRecordJson.getInt("audioTime");
            String serialNo = machineRecordJson.getString("serialNo");

            ChatMessage message = new ChatMessage();
            message.setAudioTime(audioTime);
            message.setRecordType(type);
            message.setText(text);
            message.setMachineId(machineId);
            message.setCreatorId(creatorId);
            message.setCreateTime(createTime);
            message.setAudioTime(audioTime);
            message.setRemoteUrl(audioPath);
            message.setSerialNo(serialNo);
            message.setMsgId(msgId);
            return message.persist();
        }
        return -1;
    }

    /**
     * Looks a user up by user_id and returns null when no row matches; addUser relies on that null
     * to choose insert over update.
     */
    public User getUser(int userId) {
        String strSQL = "select user_id, name, type, status, photo from user where user_id=?";

        Cursor cur = writeDb.rawQuery(strSQL,
                new String[]{String.valueOf(userId)});
        // On an empty cursor moveToFirst fails and leaves the cursor after the last row, so the
        // isAfterLast test below is the no-match check.
        cur.moveToFirst();
        User user = null;
        if (!cur.isAfterLast()) {
            String name = cur.getString(1);
            int type = cur.getInt(2);
            int status = cur.getInt(3);
            String photo = cur.getString(4);
            user = new User();
            user.setName(name);
            // The id comes from the parameter rather than column 0, which by the WHERE clause
            // holds the same value.
            user.setUserId(userId);
            user.setStatus(status);
            user.setType(type);
            user.setPhoto(photo);
        }
        cur.close();
        return user;
    }

    /**
     * Finds a machine by machine_id, or returns null when none matches; addMachine uses that null
     * to decide between insert and update.
     */
    public Machine getMachine(int machineId) {
        String strSQL = "select machine_id, name, status, serialno from machine where machine_id=?";

        Cursor cur = writeDb.rawQuery(strSQL,
                new String[]{String.valueOf(machineId)});
        cur.moveToFirst();
        Machine machine = null;
        if (!cur.isAfterLast()) {
            String name = cur.getString(1);
            int status = cur.getInt(2);
            String serialNo = cur.getString(3);
            machine = new Machine();
            machine.setName(name);
            machine.setStatus(status);
            machine.setMachineId(machineId);
            machine.setSerialNo(serialNo);
        }
        cur.close();
        return machine;
    }

    /**
     * Returns null when no grade row has this gradeId. Only name and status are selected, so the
     * cursor indexes start at 0 here, unlike getUser and getMachine.
     */
    public Grade getGrade(int gradeId) {
        String strSQL = "select name, status  from grade where gradeId=?";

        Cursor cur = writeDb.rawQuery(strSQL,
                new String[]{String.valueOf(gradeId)});
        cur.moveToFirst();
        Grade grade = null;
        if (!cur.isAfterLast()) {
            String name = cur.getString(0);
            int status = cur.getInt(1);
            grade = new Grade();
            grade.setGradeId(gradeId);
            grade.setName(name);
            grade.setStatus(status);
        }
        cur.close();
        return grade;
    }

    /**
     * count(*) always yields exactly one row, so the count is 0 when no record has this msgId and
     * the method returns false; any count of 1 or more returns true.
     */
    private boolean hasMicRecord(long micRecordId) {
        boolean ret = true;

        String countSql = "select count(*) from machinerecords where msgId=?";

        int count = 0;
        Cursor cur = writeDb.rawQuery(countSql,
                new String[]{String.valueOf(micRecordId)});
        cur.moveToFirst();
        if (!cur.isAfterLast()) {
            count = cur.getInt(0);
        }
        cur.close();

        if (count <= 0) {
            ret = false;
        }
        return ret;
    }

    /**
     * Looks a record up by its local idx key, not by the msgId used for de-duplication, and
     * returns null when no row has that idx.
     */
    public ChatMessage getChatMessage(long messageId) {
        String listSql = "select idx, audiopath,audio_time,type,text,creator_id,createtime, msgId from machinerecords where idx=? ";
        Cursor cur = writeDb.rawQuery(listSql,
                new String[]{String.valueOf(messageId)});
        cur.moveToFirst();
        ChatMessage message = null;
        if (!cur.isAfterLast()) {
            String remoteUrl = cur.getString(1);
            int audioTime = cur.getInt(2);
            String type = cur.getString(3);
            String text = cur.getString(4);
            int creatorId = cur.getInt(5);
            String createTime = cur.getString(6);
            long msgId = cur.getLong(7);
            message = new ChatMessage();
            // The idx column at index 0 is not read, because it equals the messageId argument by
            // the WHERE clause.
            message.setId(messageId);
            message.setAudioTime(audioTime);
            message.setRemoteUrl(remoteUrl);
            message.setText(text);
            message.setRecordType(type);
            message.setCreatorId(creatorId);
            message.setCreateTime(createTime);
            message.setMsgId(msgId);
        }
        cur.close();

        return message;
    }

    // 报端用户语音消息列表
    public List<ChatMessage> getRecordList(String serialNo, int maxCount, int skipCount) {
        List<ChatMessage> msgList = new ArrayList<>();
        // This serial number's rows in newest-first SQL order with LIMIT and OFFSET select the
        // page, and skipCount counts rows back from the newest. With 50 rows, maxCount 20 and
        // skipCount 20, this selects the 21st to 40th newest. A negative maxCount means no limit.
        String listSql = "select idx, audiopath,audio_time,type,text,creator_id,createtime, msgId from machinerecords where serialNo=? order by createtime desc limit " + maxCount + " offset " + skipCount;

        Cursor cur = writeDb.rawQuery(listSql, new String[]{serialNo});

        // The SQL sorts newest first, but the cursor is walked from its last row back to its
        // first, so the list comes out oldest first within the page. If the page holds rows with
        // createtime 10, 9 and 8, the list is 8, 9, 10.
        cur.moveToLast();
        // On an empty result moveToLast fails and the cursor sits before the first row, so the
        // loop body never runs and an empty list is returned.
        while (!cur.isBeforeFirst()) {
            long id = cur.getLong(0);
            String remoteUrl = cur.getString(1);
            int audioTime = cur.getInt(2);
            String type = cur.getString(3);
            String text = cur.getString(4);
            int creatorId = cur.getInt(5);
            String createTime = cur.getString(6);
            long msgId = cur.getLong(7);
            ChatMessage message = new ChatMessage();
            message.setId(id);
            message.setAudioTime(audioTime);
            message.setRemoteUrl(remoteUrl);
            message.setText(text);
            message.setRecordType(type);
            message.setCreatorId(creatorId);
            message.setCreateTime(createTime);
            message.setMsgId(msgId);
            msgList.add(message);
            cur.moveToPrevious();
        }
        cur.close();
        return msgList;
    }

    /**
     * Reads one video record by id and returns null when no row matches.
     */
    public VideoRecord getVideoRecord(int recordId) {
        String singleSql = "select id, createTime,duration,cover,status, videoPath, server_id, tokens from video_record where id = ?";
        Cursor cur = writeDb.rawQuery(singleSql,
                new String[]{String.valueOf(recordId)});
        cur.moveToFirst();
        VideoRecord videoRecord = null;
        if (!cur.isAfterLast()) {
            String createTime = cur.getString(1);
            int duration = cur.getInt(2);
            String cover = cur.getString(3);
            int status = cur.getInt(4);
            String videoPath = cur.getString(5);
            long serverId = cur.getLong(6);
            String tokens = cur.getString(7);
            videoRecord = new VideoRecord();
            videoRecord.setId(recordId);
            videoRecord.setCreateTime(createTime);
            videoRecord.setDuration(duration);
            videoRecord.setCover(cover);
            videoRecord.setStatus(status);
            videoRecord.setVideoPath(videoPath);
            videoRecord.setServerId(serverId);
            videoRecord.setTokens(tokens);
        }
        cur.close();
        return videoRecord;
    }

    /**
     * Deletes by id; an id that matches no row deletes nothing and raises no error.
     */
    public void deleteVideoRecord(int recordId) {
        writeDb.delete(IMachine.TABLE_VIDEO_RECORD, "id=?", new String[]{
                String.valueOf(recordId)
        });
    }

    /**
     * A maxId above 0 keeps only rows with a smaller id, so passing the smallest id already shown
     * fetches the older records; 0 or a negative maxId returns every row.
     */
    public List<VideoRecord> getVideoRecordList(int maxId, int limit) {
        List<VideoRecord> videoList = new ArrayList<>();
        String listSql = "select id, createTime,duration,cover,status, videoPath,server_id, tokens from video_record";
        // maxId is an int concatenated into the SQL text, so the clause always holds a number.
        if (maxId > 0) {
            listSql += "  where id < " + maxId;
        }
        listSql += " order by id desc";

        Cursor cur = writeDb.rawQuery(listSql, new String[]{});

        // The query sorts by id descending and the loop walks from the last row back to the first,
        // so the list is in ascending id order. With maxId 100 and stored ids 99, 97 and 50, the
        // list is 50, 97, 99.
        cur.moveToLast();
        while (!cur.isBeforeFirst()) {

            int idx = cur.getInt(0);
            String createTime = cur.getString(1);
            int duration = cur.getInt(2);
            String cover = cur.getString(3);
            int status = cur.getInt(4);
            String videoPath = cur.getString(5);
            long serverId = cur.getLong(6);
            String tokens = cur.getString(7);
            VideoRecord videoRecord = new VideoRecord();
            videoRecord.setId(idx);
            videoRecord.setCreateTime(createTime);
            videoRecord.setDuration(duration);
            videoRecord.setCover(cover);
            videoRecord.setStatus(status);
            videoRecord.setVideoPath(videoPath);
            videoRecord.setServerId(serverId);
            videoRecord.setTokens(tokens);
            videoList.add(videoRecord);
            cur.moveToPrevious();
        }
        cur.close();
        return videoList;
    }

    /**
     * Returns grades whose status is 0 or higher; a negative status hides a grade from this list
     * but not from getGrade. The SQL has no ORDER BY, so list order is not fixed by the query.
     */
    public List<Grade> getAllGrade() {
        List<Grade> list = new ArrayList<>();
        String strSQL = "select gradeId, name, status from grade where status >= 0";

        Cursor cur = writeDb.rawQuery(strSQL, new String[]{});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            int gradeId = cur.getInt(0);
            String name = cur.getString(1);
            int status = cur.getInt(2);
            Grade grade = new Grade();
            grade.setGradeId(gradeId);
            grade.setName(name);
            grade.setStatus(status);
            list.add(grade);
            cur.moveToNext();
        }
        cur.close();
        return list;
    }

    /**
     * Unlike the other single-row getters, this always returns an object: when no row has this id,
     * the result is a new IdCardVisitor with none of the setters called.
     */
    public IdCardVisitor getIdCardVisitor(long id) {
        String singleSql = "select id, name,sex,nation,birthday, address, idNumber, visaOffice, effectTimeStart, effectTimeEnd,visitorDate,status from visitor_record where id = ?";
        Cursor cur = writeDb.rawQuery(singleSql,
                new String[]{String.valueOf(id)});
        cur.moveToFirst();
        IdCardVisitor idCardVisitor = new IdCardVisitor();
        if (!cur.isAfterLast()) {
            String name = cur.getString(1);
            int sex = cur.getInt(2);
            String nation = cur.getString(3);
            String birthday = cur.getString(4);
            String address = cur.getString(5);
            String idNumber = cur.getString(6);
            String visaOffice = cur.getString(7);
            String effectTimeStart = cur.getString(8);
            String effectTimeEnd = cur.getString(9);
            String visitorDate = cur.getString(10);

            idCardVisitor.setId(id);
            idCardVisitor.setName(name);
            idCardVisitor.setSex(sex);
            idCardVisitor.setNation(nation);
            idCardVisitor.setBirthday(birthday);
            idCardVisitor.setAddress(address);
            idCardVisitor.setIdNumber(idNumber);
            idCardVisitor.setVisaOffice(visaOffice);
            idCardVisitor.setEffectTimeStart(effectTimeStart);
            idCardVisitor.setEffectTimeEnd(effectTimeEnd);
            idCardVisitor.setVisitorDate(visitorDate);
        }
        cur.close();
        return idCardVisitor;
    }

    /**
     * Lists visitor records whose status is anything other than IMachine.VISITOR_STATUS_UPLOAD,
     * with the constant passed as a bound string argument. No ORDER BY is given, so row order is
     * not set by the query.
     */
    public List<IdCardVisitor> getLosenIdCardVisitorList() {
        List<IdCardVisitor> cardVisitorList = new ArrayList<>();
        String strSQL = "select id, name,sex,nation,birthday, address, idNumber, visaOffice, effectTimeStart, effectTimeEnd,visitorDate,status from visitor_record where status <> ?";
        Cursor cur = writeDb.rawQuery(strSQL,
                new String[]{String.valueOf(IMachine.VISITOR_STATUS_UPLOAD)});
        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            long id = cur.getLong(0);
            String name = cur.getString(1);
            int sex = cur.getInt(2);
            String nation = cur.getString(3);
            String birthday = cur.getString(4);
            String address = cur.getString(5);
            String idNumber = cur.getString(6);
            String visaOffice = cur.getString(7);
            String effectTimeStart = cur.getString(8);
            String effectTimeEnd = cur.getString(9);
            String visitorDate = cur.getString(10);
            IdCardVisitor idCardVisitor = new IdCardVisitor();

            idCardVisitor.setId(id);
            idCardVisitor.setName(name);
            idCardVisitor.setSex(sex);
            idCardVisitor.setNation(nation);
            idCardVisitor.setBirthday(birthday);
            idCardVisitor.setAddress(address);
            idCardVisitor.setIdNumber(idNumber);
            idCardVisitor.setVisaOffice(visaOffice);
            idCardVisitor.setEffectTimeStart(effectTimeStart);
            idCardVisitor.setEffectTimeEnd(effectTimeEnd);
            idCardVisitor.setVisitorDate(visitorDate);
            cardVisitorList.add(idCardVisitor);
            cur.moveToNext();
        }
        cur.close();
        return cardVisitorList;
    }

    /**
     * Builds a lighter list from five columns only; the other IdCardVisitor fields are left unset,
     * so callers needing the full record must call getIdCardVisitor with the id. Rows are newest
     * visitorDate first, compared as stored text.
     */
    public List<IdCardVisitor> getIdCardVisitorList() {
        List<IdCardVisitor> cardVisitorList = new ArrayList<>();
        String strSQL = "select id, sex,idNumber,name,visitorDate from visitor_record order by visitorDate desc";

        Cursor cur = writeDb.rawQuery(strSQL, new String[]{});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            long id = cur.getLong(0);
            int sex = cur.getInt(1);
            String idNumber = cur.getString(2);
            String name = cur.getString(3);
            String visitorDate = cur.getString(4);
            IdCardVisitor idCardVisitor = new IdCardVisitor();
            idCardVisitor.setId(id);
            idCardVisitor.setSex(sex);
            idCardVisitor.setIdNumber(idNumber);
            idCardVisitor.setName(name);
            idCardVisitor.setVisitorDate(visitorDate);
            cardVisitorList.add(idCardVisitor);
            cur.moveToNext();
        }
        cur.close();

        return cardVisitorList;
    }

    /**
     * Returns the media paths of one task in the order insertSingleTask saved them, since position
     * holds the original list index. A task with no media rows gives an empty list.
     */
    public List<String> getTaskMediaList(long taskId) {
        List<String> mediaList = new ArrayList<>();
        String mediaSql = "select path from task_ass_media where task_id=? order by position asc";
        Cursor cur = writeDb.rawQuery(mediaSql,
                new String[]{String.valueOf(taskId)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String path = cur.getString(0);
            mediaList.add(path);
            cur.moveToNext();
        }
        cur.close();
        return mediaList;
    }

    /**
     * Rebuilds a task's time ranges in their saved order, using the position written by
     * insertSingleTask, and turns each row into a PropsMgr.TimeRange of start, end and volume.
     */
    public List<PropsMgr.TimeRange> getTimeRangeList(long taskId) {
        List<PropsMgr.TimeRange> timeRangeList = new ArrayList<>();
        String mediaSql = "select start_time,end_time,volume from task_ass_time where task_id=? order by position asc";

        Cursor cur = writeDb.rawQuery(mediaSql,
                new String[]{String.valueOf(taskId)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String startTime = cur.getString(0);
            String endTime = cur.getString(1);
            int volume = cur.getInt(2);
            PropsMgr.TimeRange timeRange = new PropsMgr.TimeRange(startTime, endTime, volume);
            timeRangeList.add(timeRange);
            cur.moveToNext();
        }
        cur.close();
        return timeRangeList;
    }

    /**
     * Week rows are saved without a position and read without ORDER BY, so the order of the
     * returned list is not tied to the order they were saved in.
     */
    public List<Integer> getTaskWeekList(long taskId) {
        List<Integer> weekList = new ArrayList<>();
        String mediaSql = "select week from task_ass_week where task_id=? ";
        Cursor cur = writeDb.rawQuery(mediaSql,
                new String[]{String.valueOf(taskId)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            int week = cur.getInt(0);
            weekList.add(week);
            cur.moveToNext();
        }
        cur.close();
        return weekList;
    }

    /**
     * Rebuilds every stored music task: for each row in tasks it runs the three child queries, so
     * N tasks cost 1 + 3N queries. Each child query opens and closes its own cursor while the
     * outer cursor is still open.
     */
    public List<MusicTask> getMusicTaskList() {
        List<MusicTask> taskList = new ArrayList<>();
        String taskSql = " select id, update_time from tasks";
        Cursor cur = writeDb.rawQuery(taskSql, new String[]{});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            long id = cur.getLong(0);
            long updateTime = cur.getLong(1);

            List<PropsMgr.TimeRange> timeRangeList = getTimeRangeList(id);
            List<String> mediaList = getTaskMediaList(id);
            List<Integer> weekList = getTaskWeekList(id);
            MusicTask task = new MusicTask(mediaList, timeRangeList, updateTime, id, weekList);
            taskList.add(task);
            cur.moveToNext();
        }
        cur.close();
        return taskList;
    }

    /**
     * Wraps all deletes in one transaction: if any delete throws, setTransactionSuccessful is
     * skipped and endTransaction rolls every deletion in this call back. An empty list commits an
     * empty transaction.
     */
    public void deleteTaskList(List<Long> taskIdList) {
        writeDb.beginTransaction();
        try {
            for (Long taskId : taskIdList) {
                deleteTask(taskId);
            }
            writeDb.setTransactionSuccessful();
        } finally {
            writeDb.endTransaction();
        }
    }

    /**
     * Removes the task row and its rows in the three association tables, keyed by task_id, so
     * getMusicTaskList cannot later find leftover child rows. Called only from deleteTaskList,
     * which supplies the transaction.
     */
    private void deleteTask(long taskId) {
        writeDb.delete(IMachine.TABLE_TASKS, "id=?", new String[]{
                String.valueOf(taskId)
        });
        writeDb.delete(IMachine.TABLE_TASK_ASS_TIME, "task_id=?", new String[]{
                String.valueOf(taskId)
        });
        writeDb.delete(IMachine.TABLE_TASK_ASS_MEDIA, "task_id=?", new String[]{
                String.valueOf(taskId)
        });
        writeDb.delete(IMachine.TABLE_TASK_ASS_WEEK, "task_id=?", new String[]{
                String.valueOf(taskId)
        });
    }

    /**
     * Same transaction pattern as deleteTaskList: an exception from any insert rolls back every
     * task written in this call, so a task is never stored with only part of its child rows.
     */
    public void insertTasks(List<MusicTask> musicTasks) {
        writeDb.beginTransaction();
        try {
            for (MusicTask task : musicTasks) {
                insertSingleTask(task);
            }
            writeDb.setTransactionSuccessful();
        } finally {
            writeDb.endTransaction();
        }
    }

    /**
     * Writes the task row with its own id, followed by one child row per path, time range and
     * week, all carrying that id as task_id. Called only inside the insertTasks transaction.
     */
    private void insertSingleTask(MusicTask task) {
        ContentValues taskValue = new ContentValues();
        taskValue.put("id", task.getId());
        taskValue.put("update_time", task.getUpdateTime());
        writeDb.insert(IMachine.TABLE_TASKS,
                null, taskValue);

        List<String> pathsList = task.getPaths();
        for (int i = 0; i < pathsList.size(); i++) {
            ContentValues mediaValue = new ContentValues();
            mediaValue.put("path", pathsList.get(i));
            mediaValue.put("task_id", task.getId());
            // position stores the list index, so paths a, b, c get 0, 1, 2 and getTaskMediaList
            // returns them in that order.
            mediaValue.put("position", i);
            writeDb.insert(IMachine.TABLE_TASK_ASS_MEDIA, null,
                    mediaValue);
        }

        List<PropsMgr.TimeRange> timeRangeList = task.getTimeRanges();
        for (int i = 0; i < timeRangeList.size(); i++) {
            PropsMgr.TimeRange timeRange = timeRangeList.get(i);
            ContentValues timeValue = new ContentValues();
            timeValue.put("start_time", timeRange.getStartTime());
            timeValue.put("end_time", timeRange.getEndTime());
            timeValue.put("volume", timeRange.getVolume());
            timeValue.put("task_id", task.getId());
            // The index is saved as position so getTimeRangeList can return the ranges in their
            // original order.
            timeValue.put("position", i);
            writeDb.insert(IMachine.TABLE_TASK_ASS_TIME, null,
                    timeValue);
        }

        // Week rows carry no position, which is why getTaskWeekList cannot restore their order.
        List<Integer> weekList = task.getWeeks();
        for (int i = 0; i < weekList.size(); i++) {
            int week = weekList.get(i);
            ContentValues weekValue = new ContentValues();
            weekValue.put("week", week);
            weekValue.put("task_id", task.getId());
            writeDb.insert(IMachine.TABLE_TASK_ASS_WEEK, null,
                    weekValue);
        }
    }

    /**
     * Inserts one play-history row and returns its new row id, or -1 if SQLiteDatabase.insert
     * fails.
     */
    public long saveMusicHistory(MusicHistory musicHistory) {
        ContentValues values = new ContentValues();
        values.put("start_time", musicHistory.getStartTime());
        values.put("end_time", musicHistory.getEndTime());
        values.put("task_id", musicHistory.getTaskId());
        // The boolean is bound as 1 or 0, which lets getLosenMusicHistory find entries not yet
        // uploaded with uploaded=0.
        values.put("uploaded", musicHistory.isUploaded());
        values.put("music_path", musicHistory.getMusicPath());
        values.put("level", musicHistory.getLevel());
        return writeDb.insert(IMachine.TABLE_MUSIC_HISTORY, null,
                values);
    }

    /**
     * Only the id of the given history is used: its row gets uploaded=1, so getLosenMusicHistory
     * stops returning it.
     */
    public void resetHistoryStatus(MusicHistory musicHistory) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        writeDb.update(IMachine.TABLE_MUSIC_HISTORY, values,
                "id=?", new String[]{String.valueOf(musicHistory.getId())});
    }

    /**
     * Returns every history row still marked uploaded=0, meaning saved as not uploaded and not yet
     * passed to resetHistoryStatus.
     */
    public List<MusicHistory> getLosenMusicHistory() {
        List<MusicHistory> historyList = new ArrayList<>();
        String sql = "select id, start_time, end_time,task_id,music_path, level from music_history where uploaded=?";

        // The flag is passed as the string "0"; saveMusicHistory stores it as the integer 0 or 1,
        // which this filter matches.
        Cursor cur = writeDb.rawQuery(sql, new String[]{String.valueOf(0)});

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            MusicHistory history = new MusicHistory();
            history.setId(cur.getInt(0));
            history.setStartTime(cur.getString(1));
            history.setEndTime(cur.getString(2));
            history.setTaskId(cur.getInt(3));
            history.setMusicPath(cur.getString(4));
            history.setLevel(cur.getString(5));
            historyList.add(history);
            cur.moveToNext();
        }

        cur.close();
        return historyList;
    }
}
