/*
 * Starts the automatic upgrade check, then runs the first server sync in a background task and
 * passes its outcome to MainActivity as a string extra. The upgrade listener only logs, so the
 * sync goes ahead whatever the upgrade does.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.exception.SoapException;
import com.velderex.machine.logic.SyncServerMgr;
import com.velderex.machine.utils.NetWorkUtils;
import com.velderex.machine.utils.UpgradeMgr;

/**
 * 启动页：检查升级，首次同步服务器数据，然后打开主界面并带上同步结果
 */
public class LaunchActivity extends Activity {

    private static final String TAG = LaunchActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UpgradeMgr(getApplicationContext()).autoUpgrade(new UpgradeMgr.IAutoUpdateListener() {
            @Override
            public void beforeCheck() {
                Log.d(TAG, "自动升级检查...");
            }

            @Override
            public void downloadError() {
                Log.d(TAG, "自动升级下载失败...");
            }

            @Override
            public void autoInstallError() {
                Log.d(TAG, "自动升级失败...");
            }
        });

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Without a network the sync is skipped and network_error is passed on. A
                // SoapException maps to soap_error, any other exception to RESULT_FAILURE, and
                // success passes on the string syncServerData returns.
                if (!NetWorkUtils.isConnected(LaunchActivity.this)) {
                    return "network_error";
                }
                try {
                    return SyncServerMgr.getInstance().syncServerData(getApplicationContext());
                } catch (SoapException e) {
                    return "soap_error";
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "=");
                    return IMachine.RESULT_FAILURE;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so starting the activity here is allowed.
                // Every outcome, failures included, opens MainActivity.
                Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                intent.putExtra(IMachine.RESULT_KEY, result);
                startActivity(intent);
                // finish removes the launch screen, so pressing Back on the main screen does not
                // return to it.
                finish();
            }
        }.execute();
    }
}
