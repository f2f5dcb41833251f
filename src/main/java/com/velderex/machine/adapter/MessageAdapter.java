/*
 * Binds chat messages to list rows with two layouts, one for voice messages and one for text.
 * getView inflates the matching layout and caches its child views in a ViewHolder. It then fills
 * in the text or voice length, the sender name and photo, and the creation time. Voice rows also
 * get a playback click listener and show their play animation and download state, taken from
 * static fields of ChatVoicePlayListener and from the message. Messages are added to the shared
 * list, and refresh() then redraws it.
 */
package com.velderex.machine.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.machine.R;
import com.velderex.machine.chat.ChatMessage;
import com.velderex.machine.listener.ChatVoicePlayListener;
import com.velderex.machine.storage.MachinePersist;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.User;
import com.velderex.machine.utils.ImageManager;

import java.util.List;

public class MessageAdapter  extends BaseAdapter {
	
	private static final String TAG = MessageAdapter.class.getName();

	private static final int MESSAGE_TYPE_RECV_TEXT = 0;
	private static final int MESSAGE_TYPE_RECV_VOICE = 1;
	
	private Context context;
	private LayoutInflater inflater;
	
	private Activity activity;
	
	private MachinePersist machinePersist;
	private List<ChatMessage> chatMessageList;
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The list is kept by
	 * reference, so addMessage and popMessageList also change the caller's list.
	 */
	public MessageAdapter(Context context, List<ChatMessage> chatMessageList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
		this.machinePersist = StorageManager.getInstance().getMachinePersist();
		this.chatMessageList = chatMessageList;
	}

	@Override
	public int getCount() {
		return this.chatMessageList.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return this.chatMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when messages are prepended: after popMessageList adds
		// three messages, the row that had id 0 has id 3.
		return position;
	}
	
	public void addMessage(ChatMessage chatMessage) {
		this.chatMessageList.add(chatMessage);
	}
	
	/**
	 * Puts the given messages at index 0 in their own order, ahead of all existing ones. Like
	 * addMessage, it does not notify, so call refresh() afterwards.
	 */
	public void popMessageList(List<ChatMessage> chatMessageList) {
		this.chatMessageList.addAll(0, chatMessageList);
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Because getViewTypeCount returns 2, the list view recycles a row only into another row
		// of the same kind, so a holder built for a voice row is not reused for a text row.
		ChatMessage chatMessage = getItem(position);
		return chatMessage.isAudio() ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_RECV_TEXT;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(final int position,  View convertView, ViewGroup parent) {
		final ChatMessage chatMessage = getItem(position);
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			
			convertView = createViewByMessage(chatMessage, position);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			if (!chatMessage.isAudio()) {
				holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			} else {
				holder.tv = (TextView) convertView.findViewById(R.id.tv_length);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_voice);
				// iv and voiceView hold the same view, since both come from R.id.iv_voice.
				holder.voiceView = (ImageView) convertView.findViewById(R.id.iv_voice);
				holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_progress);
				holder.errorIcon = (ImageView) convertView.findViewById(R.id.error);
			}
			
			holder.tv_userId = (TextView) convertView.findViewById(R.id.tv_userid);
			
			holder.createTimeView = (TextView) convertView.findViewById(R.id.createTime);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(chatMessage.isAudio()){
			holder.tv.setText(chatMessage.getAudioTime() + "''");
			if (holder.iv != null) {
				// Left padding in pixels grows with the recording length at 6 per unit plus 100,
				// so an audio time of 5 gives 130; the other three paddings are kept.
				holder.iv.setPadding(chatMessage.getAudioTime() * 6 + 100, holder.iv.getPaddingTop(), holder.iv.getPaddingRight(), holder.iv.getPaddingBottom());
			}
			if(holder.voiceView != null){
				handleVoiceMessage(chatMessage, holder, position, convertView);
			}
		} else {
			holder.tv.setText(chatMessage.getText());
		}
		
		// When no user is found for the message, the name falls back to a string resource and no
		// photo is loaded.
		User user = chatMessage.getUser(machinePersist);
		if (user != null) {
			holder.tv_userId.setText(user.getName());
			ImageManager.getInstance().loadBitmap(holder.head_iv, user.getChatUserPhotoPath());
		} else {
			holder.tv_userId.setText(R.string.unknow_user);
		}
		
		holder.createTimeView.setText(chatMessage.getChatCreateTime());
		
		return convertView;
	}

	/**
	 * Runs on every bind, because a recycled holder may have shown another message. The new
	 * ChatVoicePlayListener replaces any earlier one and is given this adapter, the progress bar
	 * and the error icon.
	 */
	private void handleVoiceMessage(ChatMessage message,  ViewHolder iview, int position, View convertView) {
		iview.voiceView.setOnClickListener(new ChatVoicePlayListener(message, iview.voiceView, this, iview.pb, iview.errorIcon));
		
		// A message counts as playing only when its id is positive, equals the static playMsgId
		// and isPlaying is set; otherwise the static icon is shown.
		if (ChatVoicePlayListener.playMsgId > 0 && ChatVoicePlayListener.playMsgId == message.getMsgId() && ChatVoicePlayListener.isPlaying) {
			// 正在播放录音
			
			iview.voiceView.setImageResource(R.drawable.voice_to_icon);
			// The cast requires voice_to_icon to be an animation-list drawable.
			AnimationDrawable voiceAnimation = (AnimationDrawable) iview.voiceView.getDrawable();
			voiceAnimation.start();
		} else {
			iview.iv.setImageResource(R.drawable.chatto_voice_playing);
		}
		
		// -2: downloading, -1: download failed
		if (message.getDownloadStatus() == ChatMessage.DOWNLOADING) {
			iview.pb.setVisibility(View.VISIBLE);
		} else if (message.getDownloadStatus() == ChatMessage.DOWNLOAD_FAILURE) {
			iview.pb.setVisibility(View.GONE);
			iview.errorIcon.setVisibility(View.VISIBLE);
		} else {
			iview.pb.setVisibility(View.GONE);
			iview.errorIcon.setVisibility(View.GONE);
		}
		
	}
	
	private View createViewByMessage(ChatMessage message, int position) {
		return message.isAudio() ? inflater.inflate(R.layout.right_voice, null) : inflater.inflate(R.layout.left_text, null);
	}

	/**
	 * Holds a row's child views in the row's tag, so findViewById runs only on inflation. getView
	 * sets head_iv, tv, tv_userId and createTimeView for every row, plus iv, voiceView, pb and
	 * errorIcon on voice rows.
	 */
	public static class ViewHolder {
		TextView createTimeView;
		ImageView head_iv;
		ImageView staus_iv;
		TextView textContentView;
		
		TextView tv;
		ProgressBar pb;
		TextView tv_userId;
		ImageView playBtn;
		
		TextView timeLength;
		TextView size;
		
		ImageView iv;
		ImageView voiceView;
		ImageView errorIcon;
	}

}
