/*
 * Keeps the device's settings in one singleton: serial number, app version, sync timestamps,
 * domain fields, display flags, and a PropsModel of server-sent behaviour settings. initContext
 * must run first, because it opens the SharedPreferences file and fills each cached field from it.
 * Setters update the field and commit to preferences at once, and getters return the cached field.
 * initialPropsModel replaces the model from JSON and pushes its mute and volume to MSAudioMgr. The
 * getHistory* methods read fixed keys straight from preferences each time, with hard-coded
 * defaults; SyncServerMgr uses them to build its history upload.
 */
package com.velderex.machine.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.utils.DateUtils;

import java.net.NetworkInterface;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PropsMgr implements IPropsKeys {

	private static String TAG = PropsMgr.class.getName();

	/**
	 * Taken from preferences or, when absent, derived from a network MAC address in
	 * initMachineInfo.
	 */
	private String serialNo;
	private String versionName;
	private int versionCode;

	private String lastSyncTime;
	private String lastCheckTime;
	private String lastTaskCheckTime;
	private boolean showVisitor;
	private boolean showVideo;
	
	private String domainType;
	private int domainId;
	private String domainName;

	/**
	 * A value above 0 marks the history upload as done. It stores the time the server returned.
	 */
	private long historyUploadedTime;

	/**
	 * Held only in memory, so it is 0 again after a restart.
	 */
	private long lastMsgTime;
	private String bluetoothAddress;
	
	/**
	 * Static, so it is fetched once when the class initializes. initialPropsModel writes mute and
	 * volume into it.
	 */
	private static MSAudioMgr audioMgr = MSAudioMgr.getInstance();
	
	/**
	 * An empty model after initContext; replaced as a whole by initialPropsModel.
	 */
	private PropsModel propsModel;
	private SharedPreferences props;
	
	private static class PropsMgrHolder {
		private static PropsMgr instance = new PropsMgr();
	}

	public static PropsMgr getInstance(){
		return PropsMgrHolder.instance;
	}

	private PropsMgr(){}

	/**
	 * Must run before any put or get, since props is null until then. A PackageManager lookup
	 * failure in initMachineInfo is thrown out of here.
	 */
	public void initContext(Context context) throws Exception {
		propsModel = new PropsModel();
		props = context.getSharedPreferences(IMachine.OPTIONS_FILE, Context.MODE_PRIVATE);
		initMachineInfo(context);
	}

	public void initialPropsModel( JSONObject propsModelJson ){
		// Gson fills fields by JSON key name, and keys that are missing keep their default value
		// (false, 0 or null). Mute and volume take effect at once.
		propsModel = new Gson().fromJson(propsModelJson.toString(),PropsModel.class);
		audioMgr.setMute(propsModel.isMute());
		audioMgr.setVolume(propsModel.getVolume());
	}
	
	public String getSerialNo() {
		return serialNo;
	}
	
	public String getVersionName(){
		return versionName;
	}

	public int getVersionCode(){
		return versionCode;
	}
	
	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
		putString(PROPS_LAST_SYNC,lastSyncTime);
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public PropsModel getPropsModel() {
		return propsModel;
	}

	public void setDomainType(String domainType) {
		this.domainType = domainType;
		this.putString(PROPS_DOMAIN_TYPE, domainType);
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
		this.putInt(PROPS_DOMAIN_ID, domainId);
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
		this.putString(PROPS_DOMAIN_NAME, domainName);
	}

	public String getDomainType() {
		return domainType;
	}

	public int getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setShowVisitor(boolean showVisitor) {
		this.showVisitor = showVisitor;
		this.putBoolean(PROPS_SHOW_VISITOR, showVisitor);
	}
	
	public void setShowVideo(boolean showVideo) {
		this.showVideo = showVideo;
		this.putBoolean(PROPS_SHOW_VIDEO, showVideo);
	}
	
	public boolean isShowVisitor() {
		return showVisitor;
	}
	
	public boolean isShowVideo() {
		return showVideo;
	}

	public void setHistoryUploadedTime(long historyUploadedTime) {
		this.historyUploadedTime = historyUploadedTime;
		this.putLong(PROPS_HISTORY_UPLOADED, historyUploadedTime);
	}

	public long getHistoryUploadedTime(){
		return historyUploadedTime;
	}

	public boolean isHistoryUploaded(){
		// Counts "nothing to upload" as done. For example, props_gradeId 0 with no upload time
		// still returns true, so SyncServerMgr skips the upload.
		return historyUploadedTime > 0 || getHistoryGradeId() == 0;
	}

	/**
	 * commit writes synchronously and blocks the calling thread. Each setter does one commit per
	 * value.
	 */
	public void putString(String key ,String val){
    	SharedPreferences.Editor editor = props.edit();
    	editor.putString(key, val);
    	editor.commit();
    }
	
	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}
	
	public long getLastMsgTime() {
		return lastMsgTime;
	}
	
	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
		putString(PROPS_BLUETOOTH_ADDRESS,bluetoothAddress);
	}
	
	public void setLastCheckTime(String lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
		putString(PROPS_LATEST_CHECK_TIME,lastCheckTime);
	}

	public String getLastCheckTime() {
		return lastCheckTime;
	}

	public void setLastTaskCheckTime(String lastCheckTime) {
		this.lastTaskCheckTime = lastCheckTime;
		putString(PROPS_LATEST_TASK_TIME,lastCheckTime);
	}

	public String getLastTaskCheckTime() {
		return lastTaskCheckTime;
	}

	public void putInt(String key ,int val){
    	SharedPreferences.Editor editor = props.edit();
    	editor.putInt(key, val);
    	editor.commit();
    }
	
	public void putLong(String key ,long val){
    	SharedPreferences.Editor editor = props.edit();
    	editor.putLong(key, val);
    	editor.commit();
    }
	
	public void putBoolean(String key ,boolean val){
    	SharedPreferences.Editor editor = props.edit();
    	editor.putBoolean(key, val);
    	editor.commit();
    }
	
	public String getString(String key ,String defVal){
    	return props.getString(key, defVal);
    }
	
	public int getInt(String key ,int defVal){
    	return props.getInt(key, defVal);
    }
	
	public long getLong(String key ,long defVal){
    	return props.getLong(key, defVal);
    }
	
	public boolean getBoolean(String key ,boolean defVal){
    	return props.getBoolean(key, defVal);
    }
    
	/**
	 * Formats the address as lowercase two-digit hex bytes joined by ':'. Returns null if the
	 * interface is missing or anything throws.
	 */
	private String getMacAddress(String intf) {
        String macString = null;
        try {
            NetworkInterface nif = NetworkInterface.getByName(intf);
            if (nif != null) {
                byte[] macBytes = nif.getHardwareAddress();
                StringBuilder macAddress = new StringBuilder();
                for (byte byt : macBytes) {
                    if (macAddress.length() > 0) macAddress.append(':');
                    macAddress.append(String.format("%02x", byt));
                }
                macString = macAddress.toString();
            }
        } catch (Exception ignore) {}
        return macString;
    }
	
	/**
	 * Serial lookup order: the stored string, then the stored int if the key holds an int
	 * (getString then throws), then a MAC-derived value. Every later step runs only while the
	 * serial is still empty.
	 */
	private void initMachineInfo(Context context) throws Exception {
		//初始化序列号
		if(TextUtils.isEmpty(serialNo)){
			try {
				serialNo = props.getString(PROPS_SERIAL_NO,"");
			} catch (Exception e) {
				int propsSerialNo = props.getInt(PROPS_SERIAL_NO,0);
				if(propsSerialNo != 0){
					serialNo = String.valueOf(propsSerialNo);
				}
			}
		}
		//生成机器序列号
		if(TextUtils.isEmpty(serialNo)){
			try {
				String macAddress = getMacAddress("wlan0");
				if(macAddress != null){
					// When wlan0 reports this fixed address, the eth0 address is used instead.
					if(macAddress.equals("02-00-00-00-00-00") || macAddress.equals("02:00:00:00:00:00")){
						macAddress = getMacAddress("eth0");
					}
					// The serial is the absolute value of the address string's hashCode in
					// decimal. It is saved so later starts reuse it instead of recomputing.
					serialNo = String.valueOf(Math.abs(macAddress.hashCode()));
					putString(PROPS_SERIAL_NO,serialNo);
				}
			} catch (Exception e) {
				// A failure here leaves serialNo as it was, and startup continues to the version
				// lookup.
				Log.e(TAG , e.getMessage() +  "...") ;
			}
		}

		//初始化软件版本
		PackageManager pm = context.getPackageManager();
		// versionName and versionCode come from this package's PackageInfo.
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
		versionName = pi.versionName;
		versionCode = pi.versionCode;

		// Cached fields fall back to "", 0 or false when no value was ever saved.
		domainType = getString(PROPS_DOMAIN_TYPE,"");
		domainId = getInt(PROPS_DOMAIN_ID, 0);
		domainName = getString(PROPS_DOMAIN_NAME,"");
		lastSyncTime = getString(PROPS_LAST_SYNC, "");
		showVisitor = getBoolean(PROPS_SHOW_VISITOR, false);
		showVideo = getBoolean(PROPS_SHOW_VIDEO, false);
		bluetoothAddress = getString(PROPS_BLUETOOTH_ADDRESS,"");
		lastCheckTime = getString(PROPS_LATEST_CHECK_TIME,"");
		lastTaskCheckTime = getString(PROPS_LATEST_TASK_TIME,"");
		historyUploadedTime = getLong(PROPS_HISTORY_UPLOADED,0);
	}

	public static class TimeRange{

		/**
		 * Times as "HH:mm:ss" strings, compared as text in isBetweenCurrent.
		 */
		private String startTime;
		private String endTime;

		private int volume;

		public TimeRange(){}

		public TimeRange(String startTime,String endTime,int volume){
			this.startTime = startTime;
			this.endTime = endTime;
			this.volume = volume;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public int getVolume() {
			return volume;
		}

		/**
		 * Zero-padded "HH:mm:ss" strings sort in time order, so plain string comparison works, and
		 * both ends are inclusive. With 09:00:00–18:00:00, 18:00:00 matches and 18:00:01 does not.
		 * A range such as 22:00:00–06:00:00 matches no time, and a null or empty bound gives
		 * false.
		 */
		public boolean isBetweenCurrent( long timeStamp ){
			if(startTime != null && !startTime.isEmpty() && endTime != null && !endTime.isEmpty()){
				String currentDate = DateUtils.dateToStr(new Date(timeStamp),"HH:mm:ss");
				if(currentDate.compareTo(startTime) < 0 || currentDate.compareTo(endTime) > 0){
					return false;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Inner class with a private constructor; its fields are filled by Gson in initialPropsModel.
	 */
	public class PropsModel{

		private boolean attendOn;
		private boolean interactOn;

		private List<TimeRange> interactTimeRange;
		private List<TimeRange> attendTimeRange;

		private boolean attendRepeat;

		/**
		 * Read as flags: only the value 1 makes the matching is*SpeakModel method return true.
		 */
		private int attendSpeakModel;
		private int attendSpeakAppellation;
		private int attendSpeakHello;

		private int volume;
		private boolean mute;

		private PropsModel(){}

		public boolean isAttendOn() {
			return attendOn;
		}

		public List<TimeRange> getAttendTimeRange() {
			return attendTimeRange;
		}

		public boolean isInteractOn() {
			return interactOn;
		}

		public List<TimeRange> getInteractTimeRange() {
			return interactTimeRange;
		}

		public boolean isAttendRepeat() {
			return attendRepeat;
		}

		public boolean isGradeSpeakModel() {
			return attendSpeakModel == 1;
		}

		public boolean isAppellationSpeakModel(){
			return attendSpeakAppellation == 1;
		}

		public boolean isHelloSpeakModel(){
			return attendSpeakHello == 1;
		}

		public int getVolume() {
			return volume;
		}

		public boolean isMute(){
			return this.mute;
		}

		/**
		 * True only when attendance is on and at least one attendance range contains the
		 * timestamp. It checks ranges in list order and stops at the first match.
		 */
		public boolean speechAttend( long timeStamp ){
			if(isAttendOn()){
				for(TimeRange timeRange : getAttendTimeRange()){
					if(timeRange.isBetweenCurrent(timeStamp)){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Same rule as speechAttend, applied to the interaction flag and ranges.
		 */
		public boolean speechInteract( long timeStamp ){
			if(isInteractOn()){
				for(TimeRange timeRange : getInteractTimeRange()){
					if(timeRange.isBetweenCurrent(timeStamp)){
						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * Not cached: read from preferences on every call, defaulting to 0, which isHistoryUploaded
	 * treats as no data.
	 */
	public int getHistoryGradeId(){
		return props.getInt("props_gradeId",0);
	}

	public String getHistoryAttendStartTime(){
		return props.getString("notify_attend_start_time","09:00:00");
	}

	public String getHistoryAttendEndTime(){
		return props.getString("notify_attend_end_time","18:00:00");
	}

	public String getHistoryVoiceStartTime(){
		return props.getString("notify_voice_start_time","09:00:00");
	}

	public String getHistoryVoiceEndTime(){
		return props.getString("notify_voice_end_time","18:00:00");
	}

	public boolean isHistoryVoiceOn(){
		return props.getBoolean("notify_voice_on",true);
	}

	public boolean isHistoryAttendOn(){
		return props.getBoolean("notify_attend_on",true);
	}

	public boolean isHistoryRepeatOn(){
		return props.getBoolean("attend_repeat",false);
	}
}
