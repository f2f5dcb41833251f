/*
 * Screen that lists nearby Bluetooth devices, shows the connected one, and connects to a tapped
 * entry through the shared BluetoothHelper. onCreate builds the views and registers a broadcast
 * receiver whose discovery results feed the list adapter. onResume adds a connection listener,
 * reconnects in the background to the address saved in PropsMgr, then refreshes the connected
 * label and starts a scan. Listener callbacks don't touch views: they store an outcome in
 * connectResult and post to handler, which updates the label and shows a toast. The saved address
 * links these paths: it is cleared before a manual connect, set on success and checked on ACL
 * disconnect.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.adapter.BluetoothListAdapter;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.helper.BluetoothHelper;
import com.velderex.machine.logic.PropsMgr;

import java.util.ArrayList;

public class BluetoothListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private ListView searchView;
    private TextView blueConnectedView; // 已连接蓝牙显示区域
    private BluetoothListAdapter bluetoothListAdapter;
    private ProgressBar searchProgressBar; //查找是显示的进度条
    private BluetoothHelper bluetoothHelper;
    private BlueConnectionListener connectionListener;
    private ProgressDialog progressDialog;
    private Animation refreshAnim; //刷新蓝牙的动画
    private ImageButton refreshButton; //刷新蓝牙AnimButton
    private MachineApplication machineApplication;
    /**
     * String resource id of the last connection outcome. Listener callbacks set it before posting
     * to handler, and connectShowTip shows it as a toast.
     */
    private Integer connectResult = R.string.bluetooth_connect_disconnect;
    /**
     * Shared settings store whose Bluetooth address is the device to reconnect to; it is compared
     * with an empty string to mean none saved.
     */
    private PropsMgr propsMgr = PropsMgr.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bluetooth_list);
        machineApplication = (MachineApplication) getApplication();
        searchView = (ListView) findViewById(R.id.list_search_devices);
        blueConnectedView = (TextView) findViewById(R.id.bluetooth_connected_name);
        searchProgressBar = (ProgressBar) findViewById(R.id.searchProgessBar);
        refreshButton = (ImageButton) findViewById(R.id.bluetooth_search_refresh);

        // The adapter starts empty; scan results and the dropped current device are added later
        // through addItem.
        bluetoothListAdapter = new BluetoothListAdapter(this, new ArrayList<BluetoothDevice>());
        searchView.setAdapter(bluetoothListAdapter);
        bluetoothHelper = BluetoothHelper.getInstance();
        connectionListener = new BlueConnectionListener();

        refreshButton.setOnClickListener(this); //刷新蓝牙查找
        searchView.setOnItemClickListener(this); //蓝牙连接

        // Registered for the activity's whole life and removed in onDestroy, so events still
        // arrive while the screen is stopped; onReceive acts only on found, discovery finished,
        // pairing request and ACL disconnected, and ignores the rest.
        IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(receiver, mFilter);
    }

    /**
     * Clears the list and starts a fresh scan. A running discovery is cancelled first. The spinner
     * and animation stop in discoveryFinished when ACTION_DISCOVERY_FINISHED arrives.
     */
    private void findAvailableDevices() {
        bluetoothListAdapter.clearItems();
        if (bluetoothHelper.getBluetoothAdapter().isDiscovering()) {
            bluetoothHelper.getBluetoothAdapter().cancelDiscovery();
        }
        if (refreshAnim == null) {
            refreshAnim = AnimationUtils.loadAnimation(this, R.anim.circle);
        }
        refreshButton.startAnimation(refreshAnim);
        searchProgressBar.setVisibility(View.VISIBLE);
        bluetoothHelper.getBluetoothAdapter().startDiscovery();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bluetooth_search_refresh : {
                findAvailableDevices();
                break;
            }
            default: break;
        }
    }

    /**
     * The UI steps run in onPreExecute on the main thread and the blocking close and connect run
     * in doInBackground; the outcome returns through BlueConnectionListener, not through the
     * task's result.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final BluetoothDevice device = bluetoothListAdapter.getItem(i);
        new AsyncTask<BluetoothDevice, Void, Integer> (){

            @Override
            protected void onPreExecute() {
                // Hides the scan spinner and stops the refresh animation before the modal dialog
                // appears.
                discoveryFinished();
                showProgress();
                blueConnectedView.setText(R.string.bluetooth_unknow);
                // The device being dropped goes back into the list so it can be picked again,
                // while the label shows unknown.
                bluetoothListAdapter.addItem(bluetoothHelper.getCurrentDevice());
                // Until onConnected stores the new device's address, the saved address stays
                // empty, so onConnectFailure skips its onDisconnect call.
                propsMgr.setBluetoothAddress("");
            }

            @Override
            protected Integer doInBackground(BluetoothDevice... bluetoothDevices) {
                // Order matters here: reconnect attempts stop and the old link closes before
                // connect is called with the chosen device.
                bluetoothHelper.stopReconnect();
                bluetoothHelper.close();
                bluetoothHelper.connect(bluetoothDevices[0]);
                return null;
            }
        }.execute(device);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device the helper is connected to is skipped so it shows only in the label;
            // example: with current address A, a found A is dropped and a found B is added.
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //当前没有已连接设备 或 当前没有连接到此设备
                if (bluetoothHelper.getCurrentDevice() == null || !bluetoothHelper.getCurrentDevice().getAddress().equals(device.getAddress())) {
                    bluetoothListAdapter.addItem(device);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                discoveryFinished();
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                // When the system requests pairing the connecting dialog is dismissed; the
                // connection result still comes later through the listener.
                dismissProgressDialog();
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) { //客户端断开连接
                // Acts only when an address is saved: the helper is told which address dropped,
                // the label is redrawn, and the last stored tip is shown.
                if (propsMgr.getBluetoothAddress() != "") {
                    bluetoothHelper.onDisconnect(propsMgr.getBluetoothAddress());
                    updateConnectedView();
                    connectShowTip();
                }
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 follows the success, failure and unusual outcomes and redraws the label from
            // the helper's current device; what 2 follows a disconnect and sets the label to
            // unknown without touching the list.
            switch (msg.what) {
                case 1 : {
                    updateConnectedView();
                    connectShowTip();
                    break;
                }

                case 2 : {
                    blueConnectedView.setText(R.string.bluetooth_unknow);
                    connectShowTip();
                    break;
                }
                default: break;
            }

        }
    };

    //获取和更新连接的蓝牙
    private void updateConnectedView() {
        // The connected device is removed from the list so it isn't shown twice; with no current
        // device only the label changes and the list keeps its entries.
        if (bluetoothHelper.getCurrentDevice() != null) {
            BluetoothDevice bluetoothDevice = bluetoothHelper.getCurrentDevice();
            blueConnectedView.setText(bluetoothDevice.getName());
            bluetoothListAdapter.removeItem(bluetoothDevice);
        } else {
            blueConnectedView.setText(R.string.bluetooth_unknow);
        }
    }

    private void connectShowTip() {
        dismissProgressDialog();
        // Every listener callback sets connectResult before posting. The receiver's disconnect
        // path reuses whatever the last callback stored, the disconnect tip before any.
        Toast.makeText(this, connectResult, Toast.LENGTH_SHORT).show();
    }

    /**
     * Guards both a dialog never created and one already closed, since the pairing path and every
     * tip call this.
     */
    private void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    //查找蓝牙设备完成
    private void discoveryFinished() {
        searchProgressBar.setVisibility(View.GONE);
        if (refreshAnim != null) {
            refreshAnim.cancel();
        }
        if (refreshButton != null) {
            refreshButton.clearAnimation();
        }
    }

    /**
     * A new non-cancelable dialog is made on each connect; it stays up until a pairing request or
     * a connection tip dismisses it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.bluetooth_connecting));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The listener is added before the background reconnect so its outcome reaches this screen;
     * onPostExecute runs after connect returns, then redraws the label and starts a new scan.
     */
    @Override
    protected void onResume() {
        Log.i(BluetoothListActivity.class.getName(), "=======resume=======");
        super.onResume();
        bluetoothHelper.addListener(connectionListener);
        new AsyncTask<Void, Void, Void> (){
            @Override
            protected Void doInBackground(Void... voids) {
                //有上次连接的设备缓存数据
                if (propsMgr.getBluetoothAddress() != "") {
                    bluetoothHelper.connect(propsMgr.getBluetoothAddress());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateConnectedView();
                findAvailableDevices();
            }
        }.execute();

    }

    /**
     * Paired with addListener in onResume, this stops callbacks from posting while the screen is
     * hidden; the broadcast receiver stays registered until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(BluetoothListActivity.class.getName(), "=======stop=======");
        if (connectionListener != null) {
            bluetoothHelper.removeListener(connectionListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Each callback stores its string id in connectResult before posting, so the tip the handler
     * shows matches that outcome.
     */
    private class BlueConnectionListener implements BluetoothHelper.IBluetoothCommonListener {

        @Override
        public void onConnected() {
            connectResult = R.string.bluetooth_connect_success;
            // The saved address lets onResume reconnect to this device later and lets the receiver
            // and onConnectFailure report a drop for it.
            propsMgr.setBluetoothAddress(bluetoothHelper.getCurrentDevice().getAddress());
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onConnectFailure() {
            // The helper is told the saved device is gone before the failure is reported; the
            // address itself is kept.
            if (!propsMgr.getBluetoothAddress().equals("")) {
                bluetoothHelper.onDisconnect(propsMgr.getBluetoothAddress());
            }
            connectResult = R.string.bluetooth_connect_failure;
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onDisconnect() {
            connectResult = R.string.bluetooth_connect_disconnect;
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onConnectUnusual() {
            connectResult = R.string.bluetooth_connect_Unusual;
            handler.sendEmptyMessage(1);
        }

        /**
         * Required by the interface; nothing is done before a connect starts.
         */
        @Override
        public void beforeConnect() {

        }
    }
}
