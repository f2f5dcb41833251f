/*
 * Shows the serial number and app version and handles two buttons: one opens
 * BluetoothListActivity, the other runs a manual upgrade. Every upgrade callback goes through
 * showTip, which shows a toast on the UI thread of the activity captured at click time.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.utils.UpgradeMgr;

/**
 * 设置页：序列号、版本、读卡器设置与手动升级
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private PropsMgr propsMgr = PropsMgr.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The texts are filled once the view exists. Each string resource takes its value as a
        // format argument.
        View view = getView();
        ((TextView) view.findViewById(R.id.setting_serial_no)).setText(getString(R.string.setting_serial_no, propsMgr.getSerialNo()));
        ((TextView) view.findViewById(R.id.setting_version)).setText(getString(R.string.setting_version, propsMgr.getVersionName()));
        view.findViewById(R.id.setting_bluetooth).setOnClickListener(this);
        view.findViewById(R.id.setting_upgrade).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taken once: the upgrade's answers may come after this tab was left.
        final Activity activity = getActivity();
        switch (v.getId()) {
            case R.id.setting_bluetooth:
                startActivity(new Intent(activity, BluetoothListActivity.class));
                break;
            case R.id.setting_upgrade:
                // A new UpgradeMgr is built on every click of the upgrade button.
                new UpgradeMgr(activity).manualUpgrade(new UpgradeMgr.IManualUpdateListener() {
                    @Override
                    public void beforeCheck() {
                        // Strings come from the saved activity, because the fragment's own
                        // getString fails once the fragment is detached.
                        showTip(activity, activity.getString(R.string.upgrade_checking));
                    }

                    @Override
                    public void downloadError() {
                        showTip(activity, activity.getString(R.string.upgrade_download_error));
                    }

                    @Override
                    public void checkVersionError(String errorMsg) {
                        showTip(activity, errorMsg);
                    }

                    @Override
                    public void findNewVersion() {
                        showTip(activity, activity.getString(R.string.upgrade_found));
                    }

                    @Override
                    public void latestVersion() {
                        showTip(activity, activity.getString(R.string.upgrade_latest));
                    }
                });
                break;
        }
    }

    /**
     * The download error comes from the download thread, so every tip goes through the UI thread.
     */
    private static void showTip(final Activity activity, final String tip) {
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise. The method is static, so the Runnable holds the activity but not the
        // fragment.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
