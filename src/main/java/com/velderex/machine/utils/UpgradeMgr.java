/*
 * Checks a remote endpoint for a newer app version and, when one exists, downloads the package
 * into the update directory and installs it. autoUpgrade runs check, download and install on a
 * plain thread with up to three attempts and reports through IAutoUpdateListener. manualUpgrade
 * checks once through an AsyncTask, asks the user in a dialog, shows a progress dialog while
 * downloading and then opens the system installer. Both paths share checkVersion and downloadApk,
 * which report through IDownloadListener. They also share the instance fields checkCount,
 * cancelUpdate, mProgress and mDownloadDialog.
 */
package com.velderex.machine.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velderex.machine.R;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.logic.PropsMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description 应用自动更新的功能
 */
public class UpgradeMgr {
	private static final String TAG = UpgradeMgr.class.getName();
	
	private static PropsMgr propsMgr = PropsMgr.getInstance();
	
	private static final int MAX_CHECK_COUNT = 3;	//最多检测版本的次数，如果3次未成功，则不再检测
	/**
	 * One above MAX_CHECK_COUNT, so setting checkCount to it both ends the retry loop and marks
	 * the run as finished, which autoUpgrade tells apart from simply running out of attempts.
	 */
	private static final int UPGRADE_ENDED = MAX_CHECK_COUNT + 1;	//已是最新版本或已下载成功，不再检测
	private static final String APP_NAME = "interact.apk";
		
	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	
	/**
	 * Set by the download dialog's cancel button on the UI thread and read by the download loop;
	 * showDownloadDialog resets it before each download.
	 */
	private boolean cancelUpdate = false;	
	private int progress;
	private File downloadPath;
	private int checkCount = 0;
	
	/**
	 * @Description 升级相关的监听
	 */
	public interface IUpdateListener {
		public void beforeCheck();
		public void downloadError();
	}
	
	/**
	 * @Description 手动升级错误处理
	 */
	public interface IManualUpdateListener extends IUpdateListener {
		public void checkVersionError(String errorMsg);
		public void findNewVersion();
		public void latestVersion();
	}
	
	/**
	 * @Description 自动更新错误处理
	 */
	public interface IAutoUpdateListener extends IUpdateListener {
		public void autoInstallError();
	}
	
	/**
	 * @Description 下载监听
	 */
	private interface IDownloadListener {
		public void success();
		public void error();
	}
	
	public UpgradeMgr(Context context) {
		mContext = context;
		downloadPath = FileUtils.getApkUpdateFile();
		checkCount = 0;
	}
	
	/**
	 * @Description 自动升级
	 */
	public void autoUpgrade(final IAutoUpdateListener updateListener) {
		if (!isEnvOk()) {
			Toast.makeText(mContext, "存储不可用……", Toast.LENGTH_SHORT).show();
			return;
		}
		// Reset so that each call gets a fresh set of three attempts.
		checkCount = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// beforeCheck is called on this worker thread, not on the UI thread.
				updateListener.beforeCheck();
				VersionRet vr = null;
				// Each round uses one attempt; for example, three failed downloads leave
				// checkCount at 3, the loop exits and autoInstallError is reported, while a
				// success sets it to 4 and ends the loop early.
				do {
					checkCount ++;
					Log.d(TAG, "第" + checkCount + "次检查版本...");
					try {
						// Once a version answer is obtained it is kept, so later rounds retry only
						// the download, not the check.
						if (vr == null) {
							vr = checkVersion();
						}
						// downloadApk runs synchronously here, so its callbacks finish before the
						// loop condition is tested.
						if (vr.hasNewVersion()) {
							downloadApk(vr.getVersionInfo().getAppUrl(), new IDownloadListener(){
								@Override
								public void success() {
									Log.d(TAG, "下载成功...");
									checkCount = UPGRADE_ENDED;
									autoInstallApk();
								}
								@Override
								public void error() {
									Log.d(TAG, "自动更新下载失败...");
									updateListener.downloadError();
									try {
										// Waits 10 seconds before the next round; checkCount is
										// left as is, so the failed download counts as a used
										// attempt.
										Thread.sleep(10000);
									} catch(Exception ex) {
									}
								}
							});
						} else {
							Log.d(TAG, "当前为最新版本...");
							checkCount = UPGRADE_ENDED;
						}
					} catch (Exception ex) {
						// Any exception from the check, including calling hasNewVersion on a null
						// answer, lands here and waits 10 seconds before the next round.
						ex.printStackTrace();
						try {
							Thread.sleep(10000);
						} catch(Exception ignored) {
						}
					}
				} while (checkCount < MAX_CHECK_COUNT);
				// Only a run that found the latest version or finished its download reaches
				// UPGRADE_ENDED; every other exit is reported as an error.
				if (checkCount != UPGRADE_ENDED) {
					updateListener.autoInstallError();
				}
			}
		}).start();
	}
	
	/**
	 * @Description 手工升级
	 */
	public void manualUpgrade(final IManualUpdateListener updateListener) {
		if (!isEnvOk()) {
			Toast.makeText(mContext, "存储不可用……", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// onPreExecute and onPostExecute run on the UI thread, so the listener and the dialog are
		// touched there; only checkVersion runs in the background.
		new AsyncTask<Void, Void, VersionRet>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				updateListener.beforeCheck();
			}
			
			@Override
			protected VersionRet doInBackground(Void... params) {
				Log.d(TAG, "手工升级，开始检查版本...");
				VersionRet result = null;
				try {
					result = checkVersion();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A null result means the check failed; onPostExecute turns it into
				// checkVersionError.
				return result;
			}
			
			@Override
			protected void onPostExecute(VersionRet vr) {
				if (vr == null) {
					updateListener.checkVersionError("版本检测异常，请稍后重试！");
				} else if (!vr.hasNewVersion()) {
					updateListener.latestVersion();
				} else if (vr.hasNewVersion()){
					updateListener.findNewVersion();
					// The download starts only if the user accepts the dialog; declining calls no
					// listener method.
					showNoticeDialog(vr.getVersionInfo().getAppUrl(), new IDownloadListener(){
						@Override
						public void success() {
							manualInstallApk();
						}
						@Override
						public void error() {
							updateListener.downloadError();
						}
					});
				}
			}
		}.execute();
	}
	
	/**检测版本
	 */
	private VersionRet checkVersion() throws Exception {
		BufferedReader reader = null;
		HttpURLConnection conn = null;
		try {
			// The device serial number from PropsMgr is sent as a query parameter.
			URL url = new URL("https://update.example/rpc/apk!version.action?scope=app_interact&serialNo=" + propsMgr.getSerialNo());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
            conn.setReadTimeout(50 * 1000);
            conn.connect();
            
            InputStream inStream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuffer sbf = new StringBuffer();
            String line;
    		while((line = reader.readLine()) != null) {
    			sbf.append(line);
    			sbf.append("\n");
    		}
            String result = sbf.toString();
            // Gson fills VersionRet's private fields by name (code, error, data, and version and
            // url inside data) from the JSON reply.
            return new Gson().fromJson(result, VersionRet.class);
        } finally {
        	if (reader != null) {
        		try {
        			reader.close();
        		} catch (Exception ignored) {}
        	}
        	if (conn != null) {
        		try {
            		conn.disconnect();
        		} catch (Exception ignored) {}
        	}
        }
	}
	
	/**
	 * @Description 判断文件存储是否可用
	 */
	private boolean isEnvOk() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 提示有新版本，更新程序
	 */
	private void showNoticeDialog(final String downloadUrl,final IDownloadListener downloadListener){
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本，立即更新吗");
		// 更新
		builder.setPositiveButton("更新版本", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog(downloadUrl, downloadListener);
			}
		});
		// 稍后更新
		builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog(final String downloadUrl, final IDownloadListener downloadListener){
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("更新中");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//设置取消状态
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Reset after showing, so a cancel from an earlier download does not stop this one.
		cancelUpdate = false;
		// 下载文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk(downloadUrl, downloadListener);
			}
		}).start();
	}
	
	/**下载apk
	 */
	private void downloadApk(final String downloadUrl, final IDownloadListener downloadListener){
		URL url;
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		try {
			Log.i(TAG, "downloadUrl:" + downloadUrl);
			url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();   
            conn.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);  
            conn.setReadTimeout(120 * 1000);
			conn.connect();  
			// The value is -1 when the server sends no length; the completion check below then
			// accepts any end of stream.
			int length = conn.getContentLength();
			is = conn.getInputStream();
			File apkFile = new File(downloadPath, APP_NAME);
			fos = new FileOutputStream(apkFile);
			int count = 0;
			byte buf[] = new byte[1024];
			do {   
				int numread = is.read(buf);   
				// read returns -1 at the end of the stream; a byte count that differs from a known
				// length at that point is reported as an error.
				if (numread <= 0){   
					//下载完成
					//没有长度时(-1)以读完为准
					if (count == length || length < 0) {
						downloadListener.success();
					} else {
						downloadListener.error();
					}
					break;   
				}
				count += numread;   
				// Percentage of the known length; for example, 512000 of 1024000 bytes gives 50.
				progress = (int) (((float) count / length) * 100);
				//更新进度
				if (mProgress != null) {
					mProgress.setProgress(progress);
				} 
				fos.write(buf, 0, numread);
				// 取消下载
			} while (!cancelUpdate); 
		} catch (Exception ex) {
			ex.printStackTrace();
			downloadListener.error();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception ignored) {}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignored) {}
			}
		}
		// 取消下载对话框显示
		if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
			mDownloadDialog.dismiss();
		}
	}
	
	private void autoInstallApk() {
		File apkFile = new File(downloadPath, APP_NAME);
		// The install is skipped without notice if the file is missing.
		if(apkFile.exists()){
			ExecUtils.installApk(apkFile.getAbsolutePath());
		}
	}
	
	/**
	 * 安装APK内容  
	 */
	private void manualInstallApk() {
		File apkFile = new File(downloadPath, APP_NAME);
		if (apkFile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// A file Uri with the package MIME type asks the system to open the downloaded file
			// for installation.
			i.setDataAndType(Uri.parse("file://" + apkFile.toString()),"application/vnd.android.package-archive");
			// NEW_TASK lets startActivity work when mContext is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			mContext.startActivity(i);
		}
	}
	
	/**
	 * @Description 后台检查版本返回结果
	 */
	public class VersionRet {
		private int code;
		private String error = "";
		private VersionInfo data;
		
		public boolean hasNewVersion() {
			// A newer version needs a parsed data block with a positive version and a non-empty
			// url, and a version greater than the installed version code from PropsMgr.
			if (data != null && !data.isEmpty() && data.getAppVersion() > propsMgr.getVersionCode()) {
				return true;
			} else {
				return false;
			}
		}
		
		public VersionInfo getVersionInfo() {
			return data;
		}
	}
	
	/**
	 * @Description 版本升级信息
	 */
	public class VersionInfo {
		private int version;
		private String url = "";
		
		public boolean isEmpty() {
			return (version <= 0 || TextUtils.isEmpty(url));
		}
		
		public int getAppVersion() {
			return version;
		}
		
		public String getAppUrl() {
			return url;
		}
	}
}
