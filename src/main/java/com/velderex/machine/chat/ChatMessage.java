/*
 * Represents one chat record for the machine. Its fields are filled through setters, persist
 * writes them as a row into the machine records table, and download fetches the remote audio into
 * the local amr cache folder. getLocalFile and getLocalPaths find the local copy from the base
 * name of remoteUrl. getCreateTimeDate and getChatCreateTime parse createTime for display.
 * downloadStatus is kept only in memory, for callers that track a download.
 */
package com.velderex.machine.chat;

import android.content.ContentValues;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.constants.IModel;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.User;
import com.velderex.machine.utils.DateUtils;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.HttpUtils;

import java.io.File;
import java.util.Date;

public class ChatMessage implements IChatMessage {
    /**
     * Download states held in downloadStatus: 0 means success and is the default, while the
     * negative values mark a failure (-1) or a download in progress (-2).
     */
    public static final int DOWNLOAD_FAILURE = -1;
    public static final int DOWNLOAD_SUCCESS = 0;
    public static final int DOWNLOADING = -2;
    protected long id;
    protected int creatorId;
    protected User sender;
    protected String createTime;
    protected String recordType;
    protected long machineId;
    protected String remoteUrl;
    protected int audioTime;
    protected String text;
    protected String serialNo;
    private long msgId;

    private int downloadStatus = DOWNLOAD_SUCCESS;

    /**
     * Maps each field to its column; id, sender and downloadStatus are not written. Returns the
     * new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long persist() {
        ContentValues values = new ContentValues();
        values.put("audiopath", remoteUrl);
        values.put("type", recordType);
        values.put("text", text);
        values.put("machine_id", machineId);
        values.put("creator_id", creatorId);
        values.put("createtime", createTime);
        values.put("audio_time", audioTime);
        values.put("serialNo", serialNo);
        values.put("msgId", msgId);
        return StorageManager.getInstance().getWriteDb().insert(IMachine.TABLE_MACHINE_RECORDS, null, values);
    }

    public void download() throws Exception {
        String fileName = FileUtils.getBaseName(remoteUrl);
        // The cache path and the base name are joined with no separator added here, so the local
        // file keeps the base name of the remote file.
        String path = FileUtils.getMicAmrPath() + fileName;
        try {
            HttpUtils.downloadRemoteFile(remoteUrl, path);
        } catch (Exception e) {
            throw e;
        }
    }

    public User getUser(MachinePersist machinePersist) {
        // Looks the user up by creatorId on every call, independent of the sender field.
        return machinePersist.getUser(this.getCreatorId());
    }

    public boolean isAudio() {
        // A case-sensitive match against the audio record type; recordType must be set before this
        // is called.
        return this.recordType.equals(IModel.MACHINE_RECORD_AUDIO);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public long getMachineId() {
        return machineId;
    }

    public void setMachineId(long machineId) {
        this.machineId = machineId;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public int getAudioTime() {
        return audioTime;
    }

    public void setAudioTime(int audioTime) {
        this.audioTime = audioTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Date getCreateTimeDate() {
        return DateUtils.strToDate(this.createTime, DateUtils.DATETIME_FORMAT);
    }


    public String getChatCreateTime() {
        // The pattern has two spaces before the time, so 5 March 14:07 becomes "03月05日  14:07".
        return DateUtils.dateToStr(getCreateTimeDate(), "MM月dd日  HH:mm");
    }


    //获取对应的音频文件
    public String getLocalPaths() {
        File file = this.getLocalFile();
        // A missing file resolves to an empty string rather than null, the same value TextMessage
        // returns.
        if (file == null) return "";
        return file.getAbsolutePath();
    }


    public File getLocalFile() {
        // Derives the base name from remoteUrl the same way download does.
        String basename = FileUtils.getBaseName(this.remoteUrl);
        return FileUtils.getAmrFile(basename);
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }


    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
