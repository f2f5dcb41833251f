/*
 * Holds one history entry as plain fields with simple accessors and no checks: a row id, start and
 * end time strings, the owning task, a media file path, an upload flag and a level string.
 */
package com.velderex.machine.storage;

@SuppressWarnings("unused")
public class MusicHistory {
	
	/**
	 * These are the values meant for the level field, but setLevel accepts any string, so nothing
	 * here limits level to these two.
	 */
	public static final String LEVEL_WARN = "warn";
	public static final String LEVEL_ERROR = "error";

	private long id;
	private String startTime;
	private String endTime;
	private long taskId;
	private boolean uploaded;
	private String musicPath;
	private String level;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public long getTaskId() {
		return taskId;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
	
}
