/*
 * Represents a recorded video clip with its local files, its local table row and its server copy.
 * save inserts a new row, and update later writes back the server id, status and tokens keyed by
 * the local id. uploadToServer and deleteFromServer send multipart requests through FileTransfer
 * and return the server reply parsed as JSON. The table name and status values come from IMachine.
 */
package com.velderex.machine.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.utils.DateUtils;
import com.velderex.machine.utils.FileTransfer;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoRecord implements IMachine {

	private int id;
	private String createTime;
    private String uploadTime;
	private int duration;
	private String cover;
	private int status;
	private String videoPath;
	private long serverId;
	private String tokens;
	
	/**
	 * Stamps both createTime and uploadTime with the current time and writes only duration, cover
	 * and path; status, server_id and tokens are left for update. Returns the new row id, or -1
	 * when SQLiteDatabase.insert fails, and does not set the id field.
	 */
	public long save(SQLiteDatabase db){
		String currentTime = DateUtils.dateToStr(new Date(), DateUtils.DATETIME_FORMAT);
		ContentValues contentValues = new ContentValues();
		contentValues.put("createTime", currentTime);
        contentValues.put("uploadTime", currentTime);
		contentValues.put("duration", this.getDuration());
		contentValues.put("cover", this.getCover());
		contentValues.put("videoPath", this.getVideoPath());
		return db.insert(TABLE_VIDEO_RECORD, null, contentValues);
	}
	
	/**
	 * Rows are matched on the id field, so it must already hold the row id, for example the value
	 * save returned; if no row matches, nothing changes.
	 */
	public void update(SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put("server_id", this.getServerId());
		cv.put("status", this.getStatus());
		cv.put("tokens", this.getTokens());
		db.update(TABLE_VIDEO_RECORD, cv, "id=?", new String[]{String.valueOf(this.getId())});
	}
	
	/**
	 * Parses createTime with DATETIME_FORMAT and reformats it as month and day plus hour and
	 * minute for display.
	 */
	public String getFormatCreateTime(){
		Date time = DateUtils.strToDate(createTime, DateUtils.DATETIME_FORMAT);
		return DateUtils.dateToStr(time, "MM月dd日  HH:mm");
	}
	
	/**
	 * Sends the cover and video paths as file parts named covers and videos, plus metadata fields.
	 * uploadTime here is the current time rather than the stored field, and the local row is not
	 * updated.
	 */
	public JSONObject uploadToServer(MachineApplication machine) throws Exception{
        Map<String, String> fileMap = new HashMap<String, String>();
        fileMap.put("covers", this.getCover());
        fileMap.put("videos", this.getVideoPath());
        
        JSONObject params = new JSONObject();
        params.put("createTime", this.getCreateTime());
        params.put("uploadTime", DateUtils.dateToStr(new Date(), DateUtils.DATETIME_FORMAT));
        params.put("duration", this.getDuration());
        params.put("serialNo", PropsMgr.getInstance().getSerialNo());
		
        String videoUploadUrl = "https://www.device-vendor.example/services/camer!uploadVideo.action";
		String result = FileTransfer.multipUpload(videoUploadUrl, fileMap, params);
		return new JSONObject(result);
	}
	
	/**
	 * The server copy is identified only by serverId and tokens, so both must already be set on
	 * this object; no files are attached.
	 */
	public JSONObject deleteFromServer() throws Exception{
		JSONObject params = new JSONObject();
        params.put("serverId", this.getServerId());
        params.put("tokens", this.getTokens());
        String videoDeleteUrl = "https://www.device-vendor.example/services/camer!deleteVideo.action";
		String result = FileTransfer.multipUpload(videoDeleteUrl, null, params);
		return new JSONObject(result);
	}
	
	public boolean hasUploaded(){
		return this.getStatus() == VIDEO_STATUS_UPLOADED;
	}
	
	/**
	 * java.io.File throws NullPointerException if cover is null.
	 */
	public File getCoverFile(){
		return new File(this.getCover());
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getTokens() {
		return tokens;
	}
	
	public void setTokens(String tokens) {
		this.tokens = tokens;
	}
	
}
