/*
 * Lists recorded video segments, each row showing a cover image decoded from file, a formatted
 * duration, the creation time and an upload label. Tapping the cover opens PlayVideoActivity with
 * the video path. The delete and upload containers each ask for confirmation in a dialog. Server
 * calls run in an AsyncTask, and the record, database and list are updated on the UI thread when
 * the task finishes. A record with no positive server id is deleted only locally. Each server call
 * is wrapped in a ServerReport, and success needs both a call that did not throw and a JSON reply
 * whose code is "success".
 */
package com.velderex.machine.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.machine.R;
import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.storage.VideoRecord;
import com.velderex.machine.utils.ImageUtil;
import com.velderex.machine.utils.NetWorkUtils;
import com.velderex.machine.utils.VideoUtils;
import com.velderex.machine.view.PlayVideoActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * Description :视频记录Adapter
 * 
 */
public class MovieRecordAdapter extends BaseAdapter {
	private static final String TAG = MovieRecordAdapter.class.getName();

	/**
	 * Cached child views of one row. Click listeners are set on the two containers rather than on
	 * deleteButton or uploadButton.
	 */
	public static class ViewHolder {
		ImageView videoCover;
		TextView durationText;
		TextView createTimeText;
		ImageButton deleteButton;
		ImageButton uploadButton;
		TextView uploadText;
		RelativeLayout uploadContainer;
		RelativeLayout deleteContainer;
	}

	private Context context;
	private List<VideoRecord> videoRecordList;
	private LayoutInflater inflater;

	private Activity activity;

	private MachineApplication machineApplication;

	/**
	 * The context must be an Activity whose application is a MachineApplication, or the casts
	 * throw ClassCastException. The list is kept by reference, so deleting a row also removes it
	 * from the caller's list.
	 */
	public MovieRecordAdapter(Context context, List<VideoRecord> videoRecordList) {
		this.context = context;
		this.videoRecordList = videoRecordList;
		inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
		this.machineApplication = (MachineApplication) activity.getApplication();
	}

	@Override
	public int getCount() {
		return videoRecordList.size();
	}

	@Override
	public VideoRecord getItem(int i) {
		return videoRecordList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final VideoRecord videoRecord = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.video_record_segment, null);
			holder.videoCover = (ImageView) convertView.findViewById(R.id.segment_movile_bg);
			holder.durationText = (TextView) convertView.findViewById(R.id.movie_seg_duration);
			holder.createTimeText = (TextView) convertView.findViewById(R.id.move_createTime);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.movide_seg_delete);
			holder.uploadButton = (ImageButton) convertView.findViewById(R.id.movide_seg_upload);
			holder.uploadContainer = (RelativeLayout) convertView.findViewById(R.id.movie_seg_upload_container);
			holder.deleteContainer = (RelativeLayout) convertView.findViewById(R.id.movie_seg_delete_container);
			holder.uploadText = (TextView) convertView.findViewById(R.id.movie_upload_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cover is decoded from its file on the UI thread each time the row is bound,
		// including for recycled rows.
		Bitmap bitmap = ImageUtil.decodeFile(videoRecord.getCoverFile());
		holder.videoCover.setImageBitmap(bitmap);
		holder.durationText.setText(VideoUtils.getFormatDuration(videoRecord.getDuration()));
		holder.createTimeText.setText(videoRecord.getFormatCreateTime());
		
		// Always rewrites the upload label, since a recycled row may still show the previous
		// record's text.
		updateUploadAspect(holder, videoRecord);
		
		// All three listeners are created anew on each bind and replace the old ones, so they
		// capture this call's videoRecord, position and holder. The cover listener passes the path
		// under the extra key videoPath.
		holder.videoCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, PlayVideoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("videoPath", videoRecord.getVideoPath());
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
		
		// 删除录像片段
		holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
			// Shared by onPreExecute, which creates and shows it, and onPostExecute, which
			// dismisses it; the field lives in the listener so both AsyncTask callbacks reach the
			// same dialog.
			private ProgressDialog progressDialog;

			@Override
			public void onClick(View view) {
				// The network check runs before the confirmation dialog, so even a record with no
				// server id cannot be deleted while offline.
				if (!NetWorkUtils.isConnected(context)) {
					Toast.makeText(context, context.getResources().getString(R.string.network_disconnected_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MovieRecordAdapter.this.context);
				builder.setTitle(R.string.dialog_tip);
				builder.setMessage(R.string.camera_list_delete);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// A server id of zero or below takes the local path: the database row is
						// removed by local id, then the list entry, then the list is redrawn.
						if (videoRecord.getServerId() <= 0) {
							// 未上传的，只删除本地就行
							StorageManager.getInstance().getMachinePersist().deleteVideoRecord(videoRecord.getId());
							videoRecordList.remove(position);
							refresh();
						} else {
							// onPreExecute and onPostExecute run on the UI thread and
							// doInBackground on a worker thread, so the network call stays off the
							// UI thread while the progress dialog shows.
							new AsyncTask<Void, Void, ServerReport>() {

								@Override
								protected void onPreExecute() {
									progressDialog = new ProgressDialog(context);
									progressDialog.setTitle("处理中...");
									progressDialog.setMessage("正在处理请稍后...");
									progressDialog.setCancelable(false);
									progressDialog.show();
								}

								@Override
								protected ServerReport doInBackground(Void... param) {
									// success here only means deleteFromServer returned without
									// throwing. On an exception, msg stays an empty JSONObject and
									// success is false; whatever the server reported is checked
									// later in onPostExecute.
									boolean isSuccess = false;
									JSONObject msg = new JSONObject();
									try {
										msg = videoRecord.deleteFromServer();
										isSuccess = true;
									} catch (Exception e) {
										e.printStackTrace();
									}
									return new ServerReport(msg, isSuccess);
								}

								@Override
								protected void onPostExecute(final ServerReport serverReport) {
									progressDialog.dismiss();

									AlertDialog.Builder builder = new AlertDialog.Builder(MovieRecordAdapter.this.context);
									builder.setTitle(R.string.dialog_tip);
									builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									// A delete counts only when the call did not throw and the
									// JSON has a code key whose string is success. For example, a
									// reply with code error, a reply without code, or a thrown
									// exception all leave the record in place and show the failure
									// message.
									boolean isTransferSuccess = serverReport.isSuccess();
									if (isTransferSuccess) {
										isTransferSuccess = false;
										try {
											JSONObject jsonObject = serverReport.getMsg();
											if (jsonObject.has("code") && jsonObject.getString("code").equals("success")) {
												isTransferSuccess = true;
											} else {
												isTransferSuccess = false;
											}
										} catch (Exception e) {
											isTransferSuccess = false;
										}
									}

									// On success the record is removed from the database and then
									// from the list, before the redraw and the success dialog.
									if (isTransferSuccess) {
										StorageManager.getInstance().getMachinePersist().deleteVideoRecord(videoRecord.getId());
										videoRecordList.remove(position);
										refresh();
										builder.setMessage("删除成功！");
									} else {
										builder.setMessage("删除失败！");
									}

									AlertDialog alertDialog = builder.create();
									alertDialog.show();
								}
							}.execute();
						}
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		
		// 上传录像片段
		holder.uploadContainer.setOnClickListener(new View.OnClickListener() {
			private ProgressDialog progressDialog;

			@Override
			public void onClick(View view) {
				// Taps on a record that hasUploaded already reports as uploaded do nothing. The
				// network check comes next, so no dialog opens while offline.
				if (!videoRecord.hasUploaded()) {
					Log.i(TAG, "==上传视频===");
					if (!NetWorkUtils.isConnected(context)) {
						Toast.makeText(context, context.getResources().getString(R.string.network_disconnected_tip), Toast.LENGTH_SHORT).show();
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(MovieRecordAdapter.this.context);
					builder.setTitle(R.string.dialog_tip);
					builder.setMessage(R.string.camera_list_upload);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							new AsyncTask<Void, Void, ServerReport>() {

								@Override
								protected void onPreExecute() {
									progressDialog = new ProgressDialog(context);
									progressDialog.setTitle("上传中...");
									progressDialog.setMessage("正在上传请稍后...");
									progressDialog.setCancelable(false);
									progressDialog.show();
								}

								@Override
								protected ServerReport doInBackground(Void... param) {
									// Same convention as the delete task: success is false only
									// when uploadToServer throws, and msg is then left as an empty
									// JSONObject.
									boolean isSuccess = false;
									JSONObject msg = new JSONObject();
									try {
										msg = videoRecord.uploadToServer(machineApplication);
										isSuccess = true;
									} catch (Exception e) {
										e.printStackTrace();
									}
									return new ServerReport(msg, isSuccess);
								}

								@Override
								protected void onPostExecute(final ServerReport serverReport) {
									progressDialog.dismiss();

									AlertDialog.Builder builder = new AlertDialog.Builder(MovieRecordAdapter.this.context);
									builder.setTitle(R.string.dialog_tip);
									builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									String tokens = "";
									int insertId = 0;

									boolean isTransferSuccess = serverReport.isSuccess();
									if (isTransferSuccess) {
										try {
											JSONObject jsonObject = serverReport.getMsg();
											// Unlike the delete check, there is no has test here.
											// A missing code, a non-integer result or a missing
											// tokens value throws, is caught and marks the upload
											// as failed. For example, code success with result 42
											// gives a server id of 42; with result missing,
											// nothing is stored.
											if (jsonObject.getString("code").equals("success")) {
												isTransferSuccess = true;
												insertId = jsonObject.getInt("result");
												tokens = jsonObject.getString("tokens");
											} else {
												isTransferSuccess = false;
											}
										} catch (Exception e) {
											isTransferSuccess = false;
										}
									}

									// The server id, tokens and uploaded status are set on the
									// record and written through the writable database. The label
									// is then refreshed through the holder captured at bind time,
									// without a full notifyDataSetChanged.
									if (isTransferSuccess) {
										videoRecord.setServerId(insertId);
										videoRecord.setTokens(tokens);
										videoRecord.setStatus(IMachine.VIDEO_STATUS_UPLOADED);
										videoRecord.update(StorageManager.getInstance().getWriteDb());
										updateUploadAspect(holder, videoRecord);
										builder.setMessage(R.string.movie_upload_success);
									} else {
										builder.setMessage(R.string.movie_upload_fail);
									}
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
								}
							}.execute();
						}
					});
					builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});

		return convertView;
	}

	/**
	 * Appends without notifying; call refresh() afterwards so the list redraws.
	 */
	public void addItem(VideoRecord videoRecord) {
		this.videoRecordList.add(videoRecord);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * The label text depends only on hasUploaded; nothing else in the row changes.
	 */
	private void updateUploadAspect(ViewHolder viewHolder, VideoRecord videoRecord) {
		// 根据状态更新上传相关属性
		if (videoRecord.hasUploaded()) {
			viewHolder.uploadText.setText(R.string.movie_uploaded);
		} else {
			viewHolder.uploadText.setText(R.string.movie_button_upload);
		}
	}

	/**
	 * Carries a call's JSON reply and whether the call returned without throwing; it does not say
	 * whether the server accepted the request.
	 */
	private class ServerReport {
		private JSONObject msg;
		private boolean success;

		public ServerReport(JSONObject msg, boolean success) {
			this.msg = msg;
			this.success = success;
		}

		public JSONObject getMsg() {
			return msg;
		}

		public boolean isSuccess() {
			return success;
		}
	}

}
