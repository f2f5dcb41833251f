/*
 * Shows the details of an identity card read over Bluetooth and records each card as a visitor. On
 * activity creation it installs a listener on the shared BluetoothHelper, connects in the
 * background to the stored address, and reconnects whenever an ACL disconnect broadcast arrives.
 * The record button starts or stops a background receive loop. Listener callbacks reach the UI
 * only through numbered handler messages or posted runnables, which show toasts, the progress
 * dialog and the button icon. Each decoded card is spoken aloud, stamped with the current time,
 * saved with its photo and displayed.
 */
package com.velderex.machine.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.chat.TextMessage;
import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.helper.BluetoothHelper;
import com.velderex.machine.helper.IDDeviceUtils;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.IdCardVisitor;
import com.velderex.machine.utils.DateUtils;
import com.velderex.machine.utils.ImageUtil;
import com.zkteco.android.IDReader.WLTService;

import java.io.File;
import java.util.Date;

public class IdentityCardFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = IdentityCardFragment.class.getName();

    private TextView nameView;
    private TextView sexView;
    private TextView nationView;
    private TextView birthdayView;
    private TextView addressView;
    private TextView idNumberView;
    private TextView visaofficeView;
    private TextView effecttimeView;
    private ImageButton recordVisitor;
    private ImageButton listVisitorButton;
    private ImageView photoView;

    private BluetoothHelper bluetoothHelper;

    private IdentifyCardListener identifyCardListener;

    /**
     * True until a connection attempt fails. While it is false, the connecting and failure toasts
     * are suppressed, so repeated reconnects stay silent until onConnected sets it back to true.
     */
    private boolean showDisconnectTip = true;

    private PropsMgr propsMgr = PropsMgr.getInstance();

    /**
     * ACTION_FOUND broadcasts also reach this receiver but have no effect here. Every ACL
     * disconnect, whichever device it names, triggers reconnect to the stored address.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                reconnect();
            }
        }
    };

    /**
     * Holds the running receive loop so that disableRecvData can cancel it; it is null until
     * enableRecvData first runs.
     */
    private AsyncTask recvTask;

    private ProgressDialog progressDialog ;

    private MachineApplication machineApplication;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.id_card, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper must be fetched before initView runs, because initView installs the listener
        // on it and starts the connect.
        machineApplication = (MachineApplication) getActivity().getApplication();
        bluetoothHelper = BluetoothHelper.getInstance();
        initView();
        IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // onDestroyView unregisters this receiver, pairing with this registration.
        getActivity().registerReceiver(receiver, mFilter);
    }

    private void initView() {
        nameView = (TextView)getActivity().findViewById(R.id.visitor_name_value);
        sexView = (TextView)getActivity().findViewById(R.id.visitor_sex_value);
        nationView = (TextView)getActivity().findViewById(R.id.visitor_nation_value);
        birthdayView = (TextView)getActivity().findViewById(R.id.visitor_birthday_value);
        addressView = (TextView)getActivity().findViewById(R.id.visitor_address_value);
        idNumberView = (TextView)getActivity().findViewById(R.id.visitor_idnumber_value);
        visaofficeView = (TextView) getActivity().findViewById(R.id.visitor_visaoffice_value);
        effecttimeView = (TextView)getActivity().findViewById(R.id.visitor_effecttime_value);
        recordVisitor = (ImageButton)getActivity().findViewById(R.id.visitor_card_record);
        listVisitorButton = (ImageButton)getActivity().findViewById(R.id.visitor_list_button);
        photoView = (ImageView)getActivity().findViewById(R.id.visitor_photo);

        recordVisitor.setOnClickListener(this);
        listVisitorButton.setOnClickListener(this);

        // A new listener is created each time the activity is created; setting it replaces
        // whatever listener the helper held before.
        identifyCardListener = new IdentifyCardListener();
        //set bluetooth listener
        bluetoothHelper.setRecvListener(identifyCardListener);
        // Connecting runs off the main thread. An empty stored address skips the attempt entirely.
        AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!propsMgr.getBluetoothAddress().equals("")) {
                    bluetoothHelper.connect(propsMgr.getBluetoothAddress());
                }
                return null;
            }
        };
        connectTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visitor_card_record: {
                // The button toggles on the helper's own state: a press while it is receiving
                // stops the loop, and any other press starts it.
                if (this.bluetoothHelper.isRecving()) {
                    disableRecvData();
                }else {
                    enableRecvData();
                }
                break;
            }
            case R.id.visitor_list_button : {
                // Receiving is stopped before the visitor list opens, so no card read runs behind
                // it.
                disableRecvData();
                Intent intent = new Intent();
                intent.setClass(getActivity(), VisitorListActivity.class);
                getActivity().startActivity(intent);
                break;
            }
        }
    }

    private void enableRecvData() {
        this.recordVisitor.setImageResource(R.drawable.visitor_stop);
        // recvData runs on the task's background thread. Card events come back through
        // IdentifyCardListener, not through the task's result.
        recvTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                bluetoothHelper.recvData();
                return null;
            }
        }.execute();
    }

    private void disableRecvData() {
        this.recordVisitor.setImageResource(R.drawable.idcard);
        // Reading is ended by helper.stop. cancel(false) only marks the task as cancelled and does
        // not interrupt recvData.
        bluetoothHelper.stop();
        if (recvTask != null && !recvTask.isCancelled()) {
            recvTask.cancel(false);
        }
    }

    private void reconnect() {
        if (!propsMgr.getBluetoothAddress().equals("")) {
            // The link is closed first, and then onDisconnect is handed the stored address. With
            // an empty address nothing happens.
            bluetoothHelper.close();
            bluetoothHelper.onDisconnect(propsMgr.getBluetoothAddress());
        }
    }

    /**
     * Runs on message 2 when a card is found, so the previous card's fields and photo are not
     * shown while the new one is read.
     */
    private void resetFrameContent() {
        nameView.setText("");
        sexView.setText("");
        nationView.setText("");
        birthdayView.setText("");
        addressView.setText("");
        idNumberView.setText("");
        visaofficeView.setText("");
        effecttimeView.setText("");
        photoView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.face));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Any card read in progress is stopped when the fragment is no longer visible, and the
        // read button shows it.
        super.onStop();
        disableRecvData();
    }

    @Override
    public void onDestroyView() {
        // Clearing the shared helper's listener stops its callbacks from reaching this fragment's
        // views after they are destroyed.
        bluetoothHelper.setRecvListener(null);//clear bluetooth listener
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Maps reader events to handler codes: find success 2, select error 3, generic read error 3,
     * card read error 4, read success 7. Connection events use code 1 for toasts and codes 5 or 6
     * on failure.
     */
    private class IdentifyCardListener extends BluetoothHelper.BluetoothListener {
        @Override
        public void onFindCardError() {

        }

        @Override
        public void onFindSuccess() {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onSelectCardError() {
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onReadCardError() {
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onReadSuccess() {
            handler.sendEmptyMessage(7);
        }

        @Override
        public void onInfoCall(byte[] info, byte[] wltBytes) {
            // If parsing returns null, the card is dropped silently: nothing is spoken, saved or
            // shown.
            final IdCardVisitor idCardVisitor = IDDeviceUtils.getIdCardVisitor(info);
            if (idCardVisitor != null) {
                // The sign_success string is formatted with the visitor's name and queued for
                // speech playback.
                String speechText = String.format(getResources().getString(R.string.sign_success), idCardVisitor.getName());
                TextMessage textMessage = new TextMessage();
                textMessage.setText(speechText);
                AudioPoolHelper.getInstance().addQueue(textMessage);
                String path = idCardVisitor.getPhotoPath();
                byte[] image_utf_b = new byte[WLTService.imgLength];
                int ret_wlt = WLTService.wlt2Bmp(wltBytes, image_utf_b);
                // A return of 1 means the photo decoded; only then is a bitmap set and written to
                // disk. Otherwise this visitor has none, whatever an earlier card showed.
                bitmap = null;
                if (1 == ret_wlt) {
                    bitmap = IDDeviceUtils.bgr2Bitmap(image_utf_b);
                    File photoFile = idCardVisitor.getPhotoFile();
                    // An existing file at the photo path is never overwritten.
                    if (!photoFile.exists()) {
                        ImageUtil.bitmapToFile(bitmap, path);
                    }
                }
                idCardVisitor.setVisitorDate(DateUtils.dateToStr(new Date(), DateUtils.DATETIME_FORMAT));
                idCardVisitor.persist(machineApplication);
                // Kept for this card's panel, so a quick next read does not replace it first.
                final Bitmap photo = bitmap;
                // Views are touched only inside this posted runnable, which runs on the handler's
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nameView.setText(idCardVisitor.getName());
                        sexView.setText(idCardVisitor.getSexLabel());
                        nationView.setText(idCardVisitor.getNation());
                        birthdayView.setText(idCardVisitor.getBirthdayLabel());
                        addressView.setText(idCardVisitor.getAddress());
                        idNumberView.setText(idCardVisitor.getIdNumber());
                        visaofficeView.setText(idCardVisitor.getVisaOffice());
                        effecttimeView.setText(idCardVisitor.getEffectiveLabel());
                        if (photo != null) {//照片解码显示
                            photoView.setImageBitmap(photo);
                        }else {
                            // A card without a decoded photo shows the default face drawable
                            // rather than the previous card's picture.
                            photoView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.face));
                        }
                    }
                });
            }
        }

        @Override
        public void beforeConnect() {
            // While the tip flag is false after a failure, reconnect attempts start without a
            // toast.
            if (showDisconnectTip) {
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putInt("tip", R.string.bluetooth_connect_connecting);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onConnected() {
            // Success re-enables the tips, so the next failure is reported again.
            showDisconnectTip = true;
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("tip", R.string.bluetooth_connect_success);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onConnectFailure() {
            // First failure, with the flag true: message 5 stops receiving and shows the
            // disconnect toast. A later failure, with the flag now false: message 6 stops
            // receiving silently.
            if (showDisconnectTip) {
                Message msg = new Message();
                msg.what = 5;
                Bundle bundle = new Bundle();
                bundle.putInt("tip", R.string.bluetooth_connect_disconnect_list);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }else {
                handler.sendEmptyMessage(6);
            }
            // The flag is cleared before reconnect, so any callbacks that reconnect triggers
            // already see it as false.
            showDisconnectTip = false;
            reconnect();
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onConnectUnusual() {
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("tip", R.string.bluetooth_connect_Unusual);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onReadError() {
            handler.sendEmptyMessage(3);
        }
    }


    /**
     * Written by onInfoCall for each card. The display uses the local copy taken from it.
     */
    private Bitmap bitmap;

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * fragment. Code 1 reads the string id under "tip" from the bundle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1: {
                    Toast.makeText(getActivity(), bundle.getInt("tip"), Toast.LENGTH_LONG).show();
                    break;
                }
                // The break after the braces still ends case 2: the panel is cleared and the
                // dialog shown, with nothing else run.
                case 2: {
                    resetFrameContent();
                    showProgressDialog();
                }
                break;
                // Read success stops receiving and then, having no break, falls through into case
                // 3 to dismiss the dialog.
                case 7:
                    disableRecvData();
                case 3: {
                    dismissDialog();
                }
                break;
                case 4: {
                    Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_read_card_readerror), Toast.LENGTH_LONG).show();
                    dismissDialog();
                }
                break;
                // Stops receiving before the disconnect toast, so the record button shows the idle
                // icon again.
                case 5: {
                    disableRecvData();
                    Toast.makeText(getActivity(), bundle.getInt("tip"), Toast.LENGTH_LONG).show();
                }
                break;
                case 6 : {
                    disableRecvData();
                }
                break;
                default:
                    break;
            }
        }
    };

    private void showProgressDialog() {
        // A new dialog is built for each found card. Because it is not cancelable, only
        // dismissDialog closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.bluetooth_read_card_progess));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissDialog() {
        // Does nothing when no dialog has been shown or it is already dismissed, since codes 3, 4
        // and 7 can arrive without an earlier code 2.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
