/*
 * Shows stored video records in a list and appends new recordings. The list starts with the first
 * page from MachinePersist. The add button opens MediaRecorderActivity for a result, and
 * onActivityResult loads the new row by id and adds it to the adapter.
 */
package com.velderex.machine.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velderex.machine.R;
import com.velderex.machine.adapter.MovieRecordAdapter;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.VideoRecord;

/**
 * 视频列表页：录制、播放、上传和删除视频
 */
public class MovieRecordFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code sent with the recorder launch. onActivityResult checks only the result code.
     */
    private static final int REQUEST_RECORD = 1;

    private MovieRecordAdapter movieRecordAdapter;
    private MachinePersist machinePersist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movie_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        machinePersist = StorageManager.getInstance().getMachinePersist();
        // Offset 0 with PAGE_SIZE loads only the first page of records.
        movieRecordAdapter = new MovieRecordAdapter(getActivity(), machinePersist.getVideoRecordList(0, IMachine.PAGE_SIZE));
        ((ListView) getView().findViewById(R.id.movie_record_list)).setAdapter(movieRecordAdapter);
        // getView is not null here because onCreateView has already returned the inflated layout.
        getView().findViewById(R.id.movie_record_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the add button uses this listener, so any click starts a recording.
        startActivityForResult(new Intent(getActivity(), MediaRecorderActivity.class), REQUEST_RECORD);
    }

    /**
     * MediaRecorderActivity answers VIDEO_FRAGMENT_ADD_RESULT_CODE with the new row's id in
     * insertVideo; leaving it without a recording gives no intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == IMachine.VIDEO_FRAGMENT_ADD_RESULT_CODE && data != null) {
            // A missing extra gives id 0. An id with no stored row gives null, and then the list
            // is left unchanged.
            VideoRecord videoRecord = machinePersist.getVideoRecord(data.getIntExtra("insertVideo", 0));
            if (videoRecord != null) {
                movieRecordAdapter.addItem(videoRecord);
                movieRecordAdapter.refresh();
            }
        }
    }
}
