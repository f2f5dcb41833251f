/*
 * Lists all stored ID-card visitor records and opens the detail screen for the tapped one.
 * onCreate loads the records from StorageManager's persistence layer on the main thread and hands
 * them to VisitorListAdapter. A tap sends the record's id to VisitorDetailActivity and finishes
 * this screen, so the detail screen's back handling has to restart the list.
 */
package com.velderex.machine.view;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velderex.machine.R;
import com.velderex.machine.adapter.VisitorListAdapter;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.storage.IdCardVisitor;
import com.velderex.machine.storage.StorageManager;

import java.util.List;

public class VisitorListActivity extends ListActivity{

    private VisitorListAdapter visitorListAdapter;
    private MachineApplication machineApplication;
    private List<IdCardVisitor> idCardVisitorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_list);
        machineApplication = (MachineApplication) this.getApplication();

        idCardVisitorList = StorageManager.getInstance().getMachinePersist().getIdCardVisitorList();
        visitorListAdapter = new VisitorListAdapter(this,idCardVisitorList);
        setListAdapter(visitorListAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter supplies the record at the tapped position. Its stored id, not the list
        // position, is what identifies it to the detail screen.
        IdCardVisitor idCardVisitor = visitorListAdapter.getItem(position);

        long recordId = idCardVisitor.getId();
        Intent intent = new Intent();
        intent.setClass(VisitorListActivity.this,VisitorDetailActivity.class);
        intent.putExtra("recordId",recordId);
        startActivity(intent);
        finish();
    }
}
