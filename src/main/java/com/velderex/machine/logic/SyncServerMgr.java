/*
 * Runs one sync round with the server and reports its result code. syncServerData first tries a
 * one-off upload of settings stored in preferences, ignoring failure, then fetches sync data keyed
 * by serial number and the last sync and task-check times. Two consecutive fetch failures flag
 * MusicMgr as network-interrupted. On the first successful fetch it starts SystemClock from server
 * time and starts the music service. A non-failure result is then stored through StorageManager
 * and copied into PropsMgr settings and the music queue. getErrorTip turns the returned code into
 * a message.
 */
package com.velderex.machine.logic;

import android.content.Context;
import android.util.Log;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.exception.SoapException;
import com.velderex.machine.storage.StorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SyncServerMgr {

	/**
	 * Example: the first failed fetch sets failCount to 1 with no flag, and the second sets it to
	 * 2 and flags the network as interrupted.
	 */
	private static final int MAX_FAIL_COUNT = 2;

	private static final String TAG = SyncServerMgr.class.getName();

	private PropsMgr propsMgr = PropsMgr.getInstance();
	private MusicMgr musicMgr = MusicMgr.getInstance();

	private SystemClock systemClock = SystemClock.getInstance();
	
	/**
	 * Reset to 0 by any successful fetch, so only consecutive failures count.
	 */
	private int failCount = 0;
	
	private static class SyncServerMgrHolder {
		private static SyncServerMgr instance = new SyncServerMgr();
	}
	
	public static SyncServerMgr getInstance() {
		return SyncServerMgrHolder.instance;
	}

	private SyncServerMgr(){}

	public String syncServerData( Context context ) throws Exception {
		try {
			// An upload failure never stops the sync.
			uploadInfosToServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject json;
		try {
			json = StorageManager.AsyncSoapClient.syncDatas(propsMgr.getSerialNo(), propsMgr.getLastSyncTime(), propsMgr.getLastTaskCheckTime());
		} catch (Exception e){
			failCount++;
			if(failCount >= MAX_FAIL_COUNT){
				musicMgr.setNetworkInterrupt(true);
			}
			// Callers get a SoapException wrapping the cause, after the counter and flag are
			// updated.
			throw new SoapException(e);
		}
		failCount = 0;
		musicMgr.setNetworkInterrupt(false);
		// Server time in milliseconds. A missing key throws out of this method, since it is
		// outside the try below.
		long bjTimeMilli = json.getLong("bjTimeMilli");
		try {
			// Runs only while the clock is not yet running. The local queue is loaded before the
			// music service starts.
			if(!systemClock.isClocking()){
				systemClock.initContext(context,bjTimeMilli);
				musicMgr.initMusicQueueFromLocal();
				musicMgr.startService();
			}
			if(musicMgr.shouldResetQueue(bjTimeMilli)){
				musicMgr.resetMusicQueue();
			}
		} catch(Exception ignore){
			ignore.printStackTrace();
			Log.e(TAG, "设置时区失败..." );
		}
		String resultVal = json.getString(IMachine.RESULT_KEY);
		// A failure result skips storage and all settings updates.
		if(resultVal == null || IMachine.RESULT_FAILURE.equals(resultVal)){
			resultVal = IMachine.RESULT_FAILURE;
		} else {
			// Data is stored before the settings are read. showVideo is optional, but the other
			// keys are required, and a missing one throws out of this method after storage has
			// already happened.
			StorageManager.getInstance().asynStorage(json);
			//初始化同步配置
			String lastSyncTime = json.getString("lastSyncTime");
			propsMgr.setLastSyncTime(lastSyncTime);
			propsMgr.setDomainType(json.getString("domainType"));
			propsMgr.setDomainId(json.getInt("domainId"));
			propsMgr.setShowVisitor(json.getBoolean("showVisitor"));
			if(json.has("showVideo")){
				propsMgr.setShowVideo(json.getBoolean("showVideo"));
			}
			JSONObject baseSetting = json.getJSONObject("baseSetting");
			propsMgr.initialPropsModel(baseSetting);
			//初始化播放队列
			JSONObject taskJsons = json.getJSONObject("tasks");
			musicMgr.initMusicQueue(taskJsons);
		}
		return resultVal;
	}

	private void uploadInfosToServer () throws Exception {
		// Skipped when an upload time is saved or props_gradeId is 0.
		if(propsMgr.isHistoryUploaded()){
			Log.d(TAG , "本地数据已经上传到服务器,不需要重新上传...");
		} else {
			Log.d(TAG , "开始上传本地历史数据...");
			String serverUrl = "http://rpc.example/rpc/interact!historyUpload.action";
			// Values are appended without URL encoding.
			String uploadUrl = serverUrl +
					"?serialNo="   	+ propsMgr.getSerialNo() +
					"&gradeId="   	+ propsMgr.getHistoryGradeId() +
					"&attendStart=" + propsMgr.getHistoryAttendStartTime() +
					"&attendEnd="   + propsMgr.getHistoryAttendEndTime() +
					"&voiceStart="  + propsMgr.getHistoryVoiceStartTime() +
					"&voiceEnd="    + propsMgr.getHistoryVoiceEndTime() +
					"&voiceOn="     + propsMgr.isHistoryVoiceOn() +
					"&attendOn="    + propsMgr.isHistoryAttendOn() +
					"&repeat="		+ propsMgr.isHistoryRepeatOn();
			URL url;
			BufferedReader reader = null;
			HttpURLConnection connection = null;
			try {
				url = new URL(uploadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
				connection.setReadTimeout(60000);
				connection.connect();
				InputStream inStream = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inStream));
				StringBuffer sbf = new StringBuffer();
				String temp = null;
				while ((temp = reader.readLine()) != null) {
					sbf.append(temp);
					sbf.append("\n");
				}
				String result = sbf.toString();
				JSONObject retJson = new JSONObject(result);
				// data.time is read before code is checked, so any response lacking it throws, and
				// the upload is tried again on a later sync.
				long uploadTime = retJson.getJSONObject("data").getLong("time");
				if (retJson.getInt("code") == 0) {
					Log.d(TAG, "上传本地历史数据成功...");
					// A positive time makes isHistoryUploaded true, so later syncs skip this
					// upload.
					propsMgr.setHistoryUploadedTime(uploadTime);
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignore) {
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * Maps result codes to messages. "success" gives null (no tip), "unbind" names the serial
	 * number, and any unknown code gets the generic startup-failure message.
	 */
	public String getErrorTip ( String result ) {
		if("success".equals(result)){
			return null;
		} else if("unbind".equals(result)){
			return "本序列号："+propsMgr.getSerialNo() + "尚未注册到云服务！";
		} else if("soap_error".equals(result)){
			return "无法连接示例服务";
		} else if("network_error".equals(result)){
			return "无法连接网络";
		} else {
			return "本地服务初始化失败";
		}
	}
}
