/*
 * Queues music play-history records and uploads each to a server with an HTTP GET, retrying failed
 * uploads after a delay. startService starts a worker thread that first enqueues every persisted
 * record still marked as not uploaded. The thread then takes due tasks from a shared DelayQueue
 * and runs them one at a time. A task is tried at most three times: at once, then 30 s after the
 * first failure, then 60 s after the second. A successful response updates the record's stored
 * status through StorageManager.
 */
package com.velderex.machine.logic;

import android.support.annotation.NonNull;
import android.util.Log;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.storage.MusicHistory;
import com.velderex.machine.storage.StorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class MusicUploadMgr {

	private static final String TAG = MusicUploadMgr.class.getName();
	/**
	 * Hands out a task only once its getDelay is zero or less. Both addToQueue callers and failed
	 * tasks offer into this queue, and only the worker thread takes from it.
	 */
	private DelayQueue<MusicUploadTask> taskQueue = new DelayQueue<>();
	/**
	 * Volatile so the worker thread sees a change. It is checked only between tasks, and take
	 * blocks, so a change made while the queue is empty has no effect until another task becomes
	 * due.
	 */
	private volatile boolean stoped = false;

	private PropsMgr propsMgr = PropsMgr.getInstance();
	
	/**
	 * Holder idiom: the instance is created on first getInstance, and class loading makes that
	 * thread-safe.
	 */
	private static class MusicUploadMgrHolder {
		private static MusicUploadMgr instance = new MusicUploadMgr();
	}

	public static MusicUploadMgr getInstance(){
		return MusicUploadMgrHolder.instance;
	}

	private MusicUploadMgr(){

	}

	/**
	 * Each persisted record becomes a new task whose first attempt is due at once. An exception
	 * here is caught in run, and the upload loop starts anyway.
	 */
	private void syncLosenData(){
		List<MusicHistory> musicHistoryList = StorageManager.getInstance().getMachinePersist().getLosenMusicHistory();
		for(MusicHistory musicHistory : musicHistoryList){
			addToQueue(musicHistory);
		}
	}
	
	/**
	 * Every call builds a fresh task with executeCount 0, so toQueue gives it attempt 1 and delay
	 * 0. Adding the same record twice yields two independent tasks.
	 */
	public void addToQueue(MusicHistory musicHistory){
		MusicUploadTask musicUploadTask = new MusicUploadTask(musicHistory);
		musicUploadTask.toQueue();
	}
	
	/**
	 * Each call starts another worker thread, and all workers share the same queue.
	 */
	public void startService(){
		new UploadPool().start();
	}
	
	private class UploadPool extends Thread {

		@Override
		public void run(){
			//同步上次未上传的播放历史数据
			try {
				syncLosenData();
			} catch(Exception ignore){
				Log.e(TAG, "未上传的播放历史读取失败..." + ignore.getMessage());
			}
			//扫描队列任务
			MusicUploadTask musicUploadTask = null;
			try {
				while ( !stoped ) {
					// Blocks until the earliest task is due. Tasks run one after another on this
					// thread, so a slow upload (up to the 60 s read timeout) holds back the
					// others.
					musicUploadTask = taskQueue.take();
					if(musicUploadTask != null){
						musicUploadTask.run();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	private class MusicUploadTask implements Delayed , Runnable{

		private MusicHistory musicHistory;
		/**
		 * Absolute due time in epoch milliseconds, or 0 for an upload due at once.
		 */
		private long delay;
		private int executeCount;
		
		public MusicUploadTask( MusicHistory musicHistory ){
			this.musicHistory = musicHistory;
		}
		
		@Override
		public long getDelay(@NonNull TimeUnit unit) {
			// Example: delay = now + 30000 gives 30000 ms in the requested unit, shrinking to zero
			// as the clock advances; delay 0 always gives 0.
			return delay > 0 ? unit.convert(delay - System.currentTimeMillis(),TimeUnit.MILLISECONDS) : 0;
		}
		
		@Override
		public int compareTo( @NonNull Delayed delayed) {
			if( delayed instanceof MusicUploadTask ){
				MusicUploadTask compareTask = (MusicUploadTask)delayed;
				// 先按重试时间排序（0为立即上传），同时的按id，等待重试的任务不挡住可上传的任务
				long compareRet = this.delay != compareTask.delay ? this.delay - compareTask.delay
						: this.getMusicHistory().getId() - compareTask.getMusicHistory().getId();
				return compareRet > 0 ? 1 : (compareRet == 0 ? 0 : -1);
			}
			// Any other Delayed counts as equal.
			return 0;
		}
		
		@Override
		public void run() {
			try {
				uploadHistoryToServer();
			} catch (Exception e ){
				e.printStackTrace();
				toQueue();
			}
		}
		
		private void uploadHistoryToServer() throws Exception {
			Log.d(TAG, "开始上传音乐播放历史...");
	        String serverUrl = "http://upload.example/musicHistory.php";
	        // The tiand id values are appended as they are, while every other value is URL-encoded
	        // as UTF-8.
	        String uploadUrl = serverUrl +
	        		"?sn="   + URLEncoder.encode(propsMgr.getSerialNo(), "UTF-8") + 
	        		"&st="   + URLEncoder.encode(String.valueOf(musicHistory.getStartTime()), "UTF-8") + 
	        		"&et="   + URLEncoder.encode(String.valueOf(musicHistory.getEndTime()), "UTF-8") + 
	                "&ti="   + musicHistory.getTaskId() +
	                "&path=" + URLEncoder.encode(String.valueOf(musicHistory.getMusicPath()), "UTF-8") +
					"&id="   + musicHistory.getId() +
					"&level="+ URLEncoder.encode(String.valueOf(musicHistory.getLevel()), "UTF-8");
	        URL url;
			BufferedReader reader = null;
			HttpURLConnection connection = null;
	        try{
	            url = new URL(uploadUrl);
	            connection = (HttpURLConnection)url.openConnection();
	            connection.setRequestMethod("GET");
	            connection.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
	            connection.setReadTimeout(60000);
	            connection.connect();
	            // HttpURLConnection throws here for error statuses, so these count as a failed
	            // attempt and lead to a retry. Any readable body counts as success and is only
	            // logged.
	            InputStream inStream = connection.getInputStream();
	            reader = new BufferedReader(new InputStreamReader(inStream));
	            StringBuffer sbf = new StringBuffer();
	            String temp = null; 
	            while ((temp = reader.readLine()) != null){
	                sbf.append(temp);
	                sbf.append("\n");  
	            }
	            String result = sbf.toString();
	            Log.i(TAG,result);
	            // Reached only after the whole body has been read. If this update throws, the task
	            // is retried even though the server already received the request.
	            StorageManager.getInstance().getMachinePersist().resetHistoryStatus(musicHistory);
	        }finally{
	            if(reader != null){
	            	try {
	            		reader.close();
	            	} catch(Exception ignore){}
	            }
	            if(connection != null){
	            	try {
	            		connection.disconnect();
	            	} catch(Exception ignore){}
	            }
	        }
		}

		public MusicHistory getMusicHistory() {
			return musicHistory;
		}
		
		private void toQueue(){
			// Example: attempt 1 is due at once. After a failure at 12:00:00, attempt 2 is due at
			// 12:00:30, and attempt 3 is due 60 s after that attempt fails. A fourth call drops
			// the task, leaving the record's stored status unchanged.
			executeCount ++;
			if(executeCount <= 3){
				switch (executeCount) {
				case 1:{
					delay = 0;
				}break;
				case 2:{
					delay = 1000*30 + System.currentTimeMillis();
				}break;
				case 3:{
					delay = 1000*60 + System.currentTimeMillis();
				}break;
				}
				taskQueue.offer(this);
			}
		}
	}
}
