/*
 * Shows the details of one stored ID-card visitor record. onCreate reads the record id from the
 * launching intent and looks the record up through StorageManager's persistence layer on a
 * background thread using an AsyncTask. When the lookup returns, the text fields and photo are
 * filled on the UI thread. initView looks the views up before the task starts, because
 * onPostExecute writes into them. Back opens the visitor list again and finishes this screen.
 */
package com.velderex.machine.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.machine.R;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.storage.IdCardVisitor;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.ImageUtil;

import java.io.File;

public class VisitorDetailActivity extends Activity {

    private MachineApplication machineApplication;
    private TextView nameView;
    private TextView sexView;
    private TextView nationView;
    private TextView birthdayView;
    private TextView addressView;
    private TextView idNumberView;
    private TextView visaofficeView;
    private TextView effecttimeView;
    private ImageView photoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.id_card_detail);
        machineApplication = (MachineApplication) getApplication();
        initView();

        Intent intent = getIntent();
        // The key matches the one VisitorListActivity puts. The intent must carry extras, and a
        // missing key reads as 0.
        long recordId = intent.getExtras().getLong("recordId");

        // The Long parameter is the record id and the result is the loaded visitor, with no
        // progress type. Only doInBackground runs off the main thread, so the storage lookup never
        // blocks the UI.
        AsyncTask<Long,Void,IdCardVisitor> updateTask = new AsyncTask<Long,Void,IdCardVisitor>() {
            @Override
            protected IdCardVisitor doInBackground(Long... longArray) {
                long recordId = longArray[0];
                return StorageManager.getInstance().getMachinePersist().getIdCardVisitor(recordId);
            }

            @Override
            protected void onPostExecute(IdCardVisitor visitor) {
                nameView.setText(visitor.getName());
                sexView.setText(visitor.getSexLabel());
                nationView.setText(visitor.getNation());
                birthdayView.setText(visitor.getBirthdayLabel());
                addressView.setText(visitor.getAddress());
                idNumberView.setText(visitor.getIdNumber());
                visaofficeView.setText(visitor.getVisaOffice());
                effecttimeView.setText(visitor.getEffectiveLabel());

                File photoFile = visitor.getPhotoFile();
                // A missing photo file leaves the image view as the layout defines it; only an
                // existing file is decoded.
                if (photoFile.exists()){
                    Bitmap photoBitmap = ImageUtil.decodeFile(photoFile);
                    photoView.setImageBitmap(photoBitmap);
                }
            }
        };

        updateTask.execute(recordId);
    }

    private void initView(){
        nameView = (TextView) findViewById(R.id.visitor_detail_name_value);
        sexView = (TextView) findViewById(R.id.visitor_detail_sex_value);
        nationView = (TextView) findViewById(R.id.visitor_detail_nation_value);
        birthdayView = (TextView) findViewById(R.id.visitor_detail_birthday_value);
        addressView = (TextView) findViewById(R.id.visitor_detail_address_value);
        idNumberView = (TextView) findViewById(R.id.visitor_detail_idnumber_value);
        visaofficeView = (TextView) findViewById(R.id.visitor_detail_visaoffice_value);
        effecttimeView = (TextView) findViewById(R.id.visitor_detail_effecttime_value);
        photoView = (ImageView) findViewById(R.id.visitor_detail_photo);
    }

    @Override
    public void onBackPressed() {
        // Starts a fresh list activity instead of popping back, because VisitorListActivity
        // finished itself when it opened this screen; the new list reloads its records from
        // storage.
        Intent intent = new Intent();
        intent.setClass(this,VisitorListActivity.class);
        startActivity(intent);
        finish();
    }

}
