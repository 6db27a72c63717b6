/*
 * Lists meeting videos by order and name, each row with a play button and a sync button. When the
 * local file at locatePath exists, play opens VideoPlayerActivity on it and sync posts a protocol
 * message with the file id and sendId to the EventBus. When the file is missing, both buttons
 * either report that a download is pending or running, or mark the file as failed and ask for a
 * refresh. One timestamp shared by every row limits taps to one per 4 seconds.
 */
package com.brilemex.paperless.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.activity.VideoPlayerActivity;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class VideoFilesAdapter extends BaseAdapter {

	public MeetingDoc[] docs;
	private Context context;
	private MeetingDatabase dbHelper;
	private boolean readOnly;
	private String sendId;
	/**
	 * Shared by both buttons of every row, so an accepted tap anywhere opens a 4-second window for
	 * all of them; starting at 0, the first tap always passes.
	 */
	private long lastClickTime = 0;

	public VideoFilesAdapter(MeetingDoc[] docs, Context context,
			boolean readOnly, String sendId) {
		this.sendId = sendId;
		this.docs = docs;
		this.context = context;
		this.dbHelper = new MeetingDatabase(context);
		this.readOnly = readOnly;
	}

	@Override
	public int getCount() {
		return docs.length;
	}

	@Override
	public Object getItem(int position) {
		return docs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoHolder holder;
		if (convertView == null) {
			holder = new VideoHolder();
			convertView = ViewGroup.inflate(parent.getContext(),
					R.layout.el_video_item, null);
			holder.nameText = convertView
					.findViewById(R.id.tv_video_name);
			holder.orderText = convertView
					.findViewById(R.id.tv_video_order);
			holder.syncButton = convertView
					.findViewById(R.id.btn_sync_video);
			holder.playButton = convertView
					.findViewById(R.id.btn_play_video);
			convertView.setTag(holder);
		} else {
			holder = (VideoHolder) convertView.getTag();
		}
		if (docs != null) {
			final MeetingDoc doc = docs[position];
			holder.nameText.setText(doc.file_name);
			holder.orderText.setText(String.valueOf(position + 1));
			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: taps at 10000 ms and 13500 ms differ by 3500, so the second is
					// ignored; a tap at 14001 ms differs by 4001 and is accepted.
					long curTime = System.currentTimeMillis();
					// 4 秒内的重复点击被忽略
					if (curTime - lastClickTime > 4000) {
						String path = doc.locatePath;
						String downloadStatus = doc.Status;
						Log.e("tag", "点击0");
						File file = new File(path);
						if (file.exists()) {
							try {

								Intent intent = new Intent();
								intent.setClass(context,
										VideoPlayerActivity.class);
								// The player gets the local path under VideoUrl, marked as a Local
								// video with type 0.
								intent.putExtra("VideoType", "Local");
								intent.putExtra("type", 0);
								intent.putExtra("VideoUrl", path);
								context.startActivity(intent);

							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								lastClickTime = 0;
								ToastUtil.showToast(context, "未找到可以打开该文件的应用！");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Status "4" shows the waiting-for-download toast and "2" the
							// downloading toast; any other value writes status 4 to the database
							// and the doc, broadcasts DOWNLOAD_FAIL_FILE and posts
							// refreshFilesInfo, so a later tap finds "4" and only shows the
							// waiting toast.
							switch (downloadStatus) {
							case "4":
								ToastUtil.showToast(context, "文件等待下载中。。。");
								break;
							case "2":
								ToastUtil.showToast(context, "文件正在下载请稍后。。。");
								break;
							default:
								dbHelper.updateDocStatus(doc.id, 4);
								doc.setDownloadStatus(4);
								Intent intent = new Intent();
								intent.setAction("DOWNLOAD_FAIL_FILE");
								context.sendBroadcast(intent);
								EventBus.getDefault().post("",
										"refreshFilesInfo");
								break;
							}
						}
						// Recorded after both branches, so a tap on a missing file also starts the
						// 4-second window.
						lastClickTime = curTime;
					}

				}
			});
			holder.syncButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long curTime = System.currentTimeMillis();
					if (curTime - lastClickTime > 4000) {
						String path = doc.locatePath;
						String downloadStatus = doc.Status;
						File file = new File(path);
						Log.e("tag", "点击1");
						if (file.exists()) {
							try {
								// The message carries type "3", the file id and sendId, and is
								// formatted by ProtocolUtil.format1014 before posting under the
								// sendServerData tag.
								JSONObject json = new JSONObject();
								try {
									json.put("type", "3");
									json.put("fileId", doc.id);
									json.put("sendId", sendId);
									EventBus.getDefault().post(
											ProtocolUtil.format1014(json),
											"sendServerData");
								} catch (JSONException e) {
								}
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								lastClickTime = 0;
								ToastUtil.showToast(context, "未找到可以打开该文件的应用！");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A missing file is handled the same way as for the play button.
							switch (downloadStatus) {
							case "4":
								ToastUtil.showToast(context, "文件等待下载中。。。");
								break;
							case "2":
								ToastUtil.showToast(context, "文件正在下载请稍后。。。");
								break;
							default:
								dbHelper.updateDocStatus(doc.id, 4);
								doc.setDownloadStatus(4);
								Intent intent = new Intent();
								intent.setAction("DOWNLOAD_FAIL_FILE");
								context.sendBroadcast(intent);
								EventBus.getDefault().post("",
										"refreshFilesInfo");
								break;
							}
						}
						lastClickTime = curTime;
					}

				}
			});

		}
		return convertView;
	}

	class VideoHolder {
		public TextView orderText;
		public TextView nameText;
		public TextView syncButton;
		public TextView playButton;
	}
}
