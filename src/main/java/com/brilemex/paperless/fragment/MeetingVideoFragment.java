/*
 * Lists the current meeting's video documents from the meeting database. refreshVideoList builds
 * the adapter, and reloadVideoData swaps the adapter's docs in place. The "updateFiles" and
 * "refreshFilesInfo" bus events arrive on background threads and post 2 or -7 to the handler; 2
 * rebuilds the adapter and any other code reloads. Tapping an item plays the local file in
 * VideoPlayerActivity if it exists. Otherwise the tap shows a status toast, or a dialog that marks
 * the document as failed (status 4) in the database and in memory, broadcasts "DOWNLOAD_FAIL_FILE"
 * and reloads. isCreator is passed to each new adapter.
 */
package com.brilemex.paperless.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.activity.VideoPlayerActivity;
import com.brilemex.paperless.adapter.VideoFilesAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.File;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingVideoFragment extends Fragment {
	private ListView videoListView;
	private VideoFilesAdapter videoAdapter;
	private TextView emptyView;
	private MeetingDatabase dbManager = new MeetingDatabase(App.getInstance());
	private String currentUserId;
	private VideoRefreshHandler handler = new VideoRefreshHandler();
	private boolean isCreator = false;
	/**
	 * Time of the last accepted tap in epoch milliseconds; a tap counts only if more than 2000 ms
	 * have passed, so taps at 1000 and 2500 accept only the first.
	 */
	private long lastClickTime = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.meeting_video_viewpager, null);
		videoListView = view.findViewById(R.id.list_video_files);
		emptyView = view.findViewById(R.id.tv_no_video);
		currentUserId = App.loadUuid();
		EventBus.getDefault().register(this);
		// Compares the meeting's secretary with this device's uuid; isCreator is only ever set to
		// true, never back to false.
		if(dbManager.getMeetingSecretary(ProtocolUtil.getPreference(getActivity(), "mid")).equals(App.loadUuid())){
			isCreator = true;
		}
		refreshVideoList();
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long now = System.currentTimeMillis();
				if(now - lastClickTime > 2000){
					// The list position indexes the adapter's docs array directly, so the list
					// rows must map one-to-one onto docs.
					final MeetingDoc doc = videoAdapter.docs[position];
					final String path = doc.locatePath;
					String status = doc.Status;
					// The existence of the file on disk decides the branch; the stored status is
					// consulted only when the file is missing.
					if(new File(path).exists()){
						try {
							Intent intent = new Intent();
							intent.setClass(getActivity(), VideoPlayerActivity.class);
							intent.putExtra("VideoType", "Local");
							intent.putExtra("type", 0);
							intent.putExtra("VideoUrl", path);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							lastClickTime = 0;
							ToastUtil.showToast(getActivity(), "无法打开该文件！");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						int clickType = -1;
						// Status "2" maps to the downloading toast and "4" to the waiting toast.
						// Any other status leaves clickType at -1 and opens the mark-as-failed
						// dialog.
						switch (status) {
						case "2":
							clickType = 0;//正在下载
							break;
						case "4":  //下载失败
							clickType = 1;
							break;
						}
						switch (clickType) {
						case 0:
							ToastUtil.showToast(getActivity(), "文件正在下载请稍后。。。"); 
							break;
						case 1:
							ToastUtil.showToast(getActivity(), "文件等待下载中。。。");
							break;
						default:
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.tip_download_fail));
		            		builder.setIcon(android.R.drawable.ic_dialog_info);
		            		builder.setPositiveButton(getString(R.string.tip_save), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//更新下载状态为下载失败
									dbManager.updateDocStatus(doc.id, 4);
									doc.setDownloadStatus(4);
									Intent intent = new Intent();
									intent.setAction("DOWNLOAD_FAIL_FILE");
									getActivity().sendBroadcast(intent);
									reloadVideoData();
										dialog.dismiss();//关闭提示对话框
									}
							});
		            		builder.setNegativeButton(getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									}
							});
		            		builder.show();
							break;
						}
					}
					// Set after every branch, so any processed tap starts a new 2000 ms window.
					lastClickTime = now;
				}
			}
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Subscriber(mode = ThreadMode.ASYNC, tag = "updateFiles")
	public void updateFiles(String str){
		Log.e("tag", "video file update");
		handler.sendEmptyMessage(2);
	}
	@Subscriber(mode = ThreadMode.ASYNC, tag = "refreshFilesInfo")
	public void refreshFilesInfo(String str){
		Log.e("tag", "video file update");
		handler.sendEmptyMessage(-7);
	}
	/**
	 * Replaces dbManager with a database built on the activity context, then creates a fresh
	 * adapter. A null query result leaves the old adapter and empty view untouched.
	 */
	public void refreshVideoList() {//更新视频数据列表
		dbManager = new MeetingDatabase(getActivity());
		MeetingDoc[] videoDocs = dbManager.queryVideoDocs(ProtocolUtil.getPreference(getActivity(), "mid"));
		if (null != videoDocs) {
			videoAdapter = new VideoFilesAdapter(videoDocs, getActivity(), isCreator, currentUserId);
			videoListView.setAdapter(videoAdapter);
			videoAdapter.notifyDataSetChanged();//刷新适配器数据
			// The empty-state text is shown exactly when the query returned a zero-length array.
			if (videoAdapter.docs.length == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Keeps the existing adapter and swaps its docs; a null query result keeps the current ones. It
	 * does nothing until refreshVideoList has created an adapter.
	 */
	private void reloadVideoData() {
		if (null != dbManager) {
			if (null != videoAdapter) {
				Log.e("Tag", "刷新视频文件数据");
				MeetingDoc[] videoDocs = dbManager.queryVideoDocs(ProtocolUtil.getPreference(getActivity(), "mid"));
				if (null != videoDocs) {
					videoAdapter.docs = videoDocs;
				}
				videoAdapter.notifyDataSetChanged();
				if (videoAdapter.docs.length == 0) {// 提示没有视频文件
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	class VideoRefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 2 rebuilds the adapter; -7 and any other code fall to default, which keeps the
			// adapter and reloads its docs.
			switch (msg.what) {
			case 2:
				refreshVideoList();// 更新视频文件列表
				break;
			default:
				reloadVideoData();// 重新加载
				break;
			}
		}
	}

}
