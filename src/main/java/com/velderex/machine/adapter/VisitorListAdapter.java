/*
 * Binds ID-card visitor records to list rows, showing each visit's time and date cut out of one
 * stored string, the trimmed name, the ID number and a sex icon. Child views are cached in a
 * ViewHolder set as the row's tag, so lookups run only when a row is first inflated.
 */
package com.velderex.machine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.machine.R;
import com.velderex.machine.storage.IdCardVisitor;

import java.util.List;

/**
 * Description :访客列表Adapter
 * 
 */
public class VisitorListAdapter extends BaseAdapter {
	private List<IdCardVisitor> idCardVisitorList;
	private Context context;
	private LayoutInflater inflater;

	private class ViewHolder {
		private TextView timeTextView;
		private TextView dateTextView;
		private TextView nameTextView;
		private TextView idNumberTextView;
		private ImageView sexImageView;
	}

	public VisitorListAdapter(Context context, List<IdCardVisitor> idCardVisitorList) {
		this.idCardVisitorList = idCardVisitorList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return idCardVisitorList.size();
	}

	@Override
	public IdCardVisitor getItem(int i) {
		return idCardVisitorList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final IdCardVisitor idCardVisitor = getItem(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.visitor_list_item, null);
			viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.visitor_list_item_time);
			viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.visitor_list_item_date);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.visitor_list_item_name);
			viewHolder.sexImageView = (ImageView) convertView.findViewById(R.id.visitor_list_item_sex);
			viewHolder.idNumberTextView = (TextView) convertView.findViewById(R.id.visitor_item_list_idNumber);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Needs at least three dash-separated parts and a third part of 8 or more characters, or
		// indexing throws. For a value shaped like yyyy-MM-dd HH:mm:ss, the parts are yyyy, MM and
		// dd HH:mm:ss. The date label becomes MM-dd followed by the space, and the time label
		// takes characters 3 to 5 and 6 to 8 to give HH:mm, dropping the year and seconds.
		String[] visitorDates = idCardVisitor.getVisitorDate().split("-");
		String dateLabel = visitorDates[1] + "-" + visitorDates[2].substring(0, 3);
		String timeLabel = visitorDates[2].substring(3, 5) + ":" + visitorDates[2].substring(6, 8);
		viewHolder.timeTextView.setText(timeLabel);
		viewHolder.dateTextView.setText(dateLabel);
		viewHolder.nameTextView.setText(idCardVisitor.getName().trim());
		
		viewHolder.idNumberTextView.setText(idCardVisitor.getIdNumber());
		// 性别
		if (idCardVisitor.getSex() == 1) {
			viewHolder.sexImageView.setImageResource(R.drawable.male);
		} else {
			viewHolder.sexImageView.setImageResource(R.drawable.female);
		}

		return convertView;
	}
}
