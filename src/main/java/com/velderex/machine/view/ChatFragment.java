/*
 * Shows stored chat records for the current serial number and loads further pages when the user
 * scrolls to the top. setUpView fills the adapter with the first page, and onScrollStateChanged
 * fetches more through getPaginatorList, whose page counter advances on every call. A receiver for
 * the chat broadcast, registered in onActivityCreated and removed in onDestroyView, loads each new
 * record by id and appends it. The isloading and haveMoreData flags gate paging, and the empty
 * image stands in for the list until a record exists.
 */
package com.velderex.machine.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.machine.R;
import com.velderex.machine.adapter.MessageAdapter;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.chat.ChatMessage;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;

import java.util.List;

public class ChatFragment extends Fragment implements AbsListView.OnScrollListener {
    private MessageAdapter messageAdapter;
    private ListView listView;
    private NewMessageBroadcastReceiver receiver;
    private MachinePersist machinePersist;
    private ImageView emptyImageView;
    private ProgressBar loadmorePB;
    private Button btnMore;
    private TextView chatTitleView;
    private MachineApplication machineApplication;
    /**
     * Set by getPaginatorList and cleared once a page is handled, so a second load can't start
     * during one.
     */
    private boolean isloading;
    private long lastMsgId;
    private boolean haveMoreData = true;
    /**
     * Pages read so far; the next query skips page * PAGE_SIZE records.
     */
    private int page;
    private PropsMgr propsMgr = PropsMgr.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        machineApplication = (MachineApplication) getActivity().getApplication();
        machinePersist = StorageManager.getInstance().getMachinePersist();
        initView();
        setUpView();
        receiver = new NewMessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IMachine.BROADCAST_CHAT);
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void initView() {
        // Lookups go through the activity, so they resolve against the whole activity layout that
        // holds this fragment's view.
        listView = (ListView) getActivity().findViewById(R.id.list);
        emptyImageView = (ImageView) getActivity().findViewById(R.id.empty);
        chatTitleView = (TextView) getActivity().findViewById(R.id.txt_title);
        loadmorePB = (ProgressBar) getActivity().findViewById(R.id.pb_load_more);
    }

    private void setUpView() {
        messageAdapter = new MessageAdapter(getActivity(), getPaginatorList());
        isloading = false;
        listView.setAdapter(messageAdapter);
        listView.setOnScrollListener(this);
        // The adapter starts on the newest page of stored records. With none, the list is hidden
        // and the empty image is shown.
        int count = listView.getCount();
        Log.i("ChatFragment", "==" + count);
        if (count > 0) {
            listView.setSelection(count - 1);
        } else {
            listView.setVisibility(View.INVISIBLE);
            emptyImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Loads only when scrolling stops with the first row visible; if PAGE_SIZE is 15, a page
        // of 15 leaves more possible, while a page of 9 or an empty one ends paging for good.
        if (scrollState == SCROLL_STATE_IDLE && absListView.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
            loadmorePB.setVisibility(View.VISIBLE);
            List<ChatMessage> chatMessageList = getPaginatorList();
            if (!chatMessageList.isEmpty()) {
                messageAdapter.popMessageList(chatMessageList);
                messageAdapter.refresh();
                listView.setSelection(chatMessageList.size() - 1);
                if (chatMessageList.size() != IMachine.PAGE_SIZE) {
                    haveMoreData = false;
                }
            } else {
                haveMoreData = false;
            }
            loadmorePB.setVisibility(View.INVISIBLE);
            isloading = false;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // 每页 15 条记录
    private List<ChatMessage> getPaginatorList () {
        isloading = true;
        // The offset grows one page per call, 0 then PAGE_SIZE then twice that, and the counter
        // advances even when the result is empty.
        List<ChatMessage> chatMessageList = machinePersist.getRecordList(propsMgr.getSerialNo(), IMachine.PAGE_SIZE, page * IMachine.PAGE_SIZE);
        page ++;
        return chatMessageList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onActivityCreated, which runs each time the view is built.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields id 0; a message is added only when the store returns a record
            // for the id.
            long recordId = intent.getLongExtra("recordId", 0L);
            Log.i(ChatFragment.class.getName(), "=====记录的id===" + recordId);
            ChatMessage chatMessage = machinePersist.getChatMessage(recordId);
            if (chatMessage != null) {
                //当前滚动的位置是否在最后一行
                boolean isLastRowVisible = listView.getLastVisiblePosition() == (listView.getCount() - 1) ;
                listView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.GONE);
                messageAdapter.addMessage(chatMessage);
                messageAdapter.refresh();
                if (isLastRowVisible) {
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        }
    }
}
