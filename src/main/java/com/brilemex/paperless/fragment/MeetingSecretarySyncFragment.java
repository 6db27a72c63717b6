/*
 * Shows incoming screen-sync requests in a list, reusing the server dialog's layout with a white
 * background. Each "syncData" bus event carries a JSON string that is parsed into a SyncData entry
 * and appended. Each "deleteSyncOrder" event removes every entry whose fileId and userName both
 * match. Both subscribers run on the main thread and post message 2 to the handler, which notifies
 * the adapter. onCreateView resets the list, posts "refreshSync", and binds an adapter to that
 * same list instance, so later additions and removals show without rebuilding the adapter.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.SyncRequestAdapter;
import com.brilemex.paperless.model.SyncData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 请求同屏列表
 */
public class MeetingSecretarySyncFragment extends Fragment{
	private ListView listView;
	private SyncRequestAdapter adapter;
	private TextView tipView;
	/**
	 * Shared by reference with the adapter made in setupAdapter; onCreateView replaces it with a
	 * new empty list before the adapter is built.
	 */
	private List<SyncData> syncDataList;
	private LinearLayout container;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscriber(mode = ThreadMode.MAIN, tag = "deleteSyncOrder")
	public void deleteSyncOrder(String info){
		try {
			Log.e("TAG", "Log Sync Window1");
			// If fileId or userName is missing, getString throws JSONException, and the method
			// ends with the list unchanged.
			JSONObject jsonInfo = new JSONObject(info);
			String fileId = jsonInfo.getString("fileId");
			String userName = jsonInfo.getString("userName");
			if(syncDataList.size() > 0){
				// Walks backwards so that removing index i never shifts entries not yet visited;
				// for example, [A, B, A] with A matching loses index 2, keeps index 1 and loses
				// index 0, leaving [B].
				for(int i = syncDataList.size()-1; i>=0; i--){
					if(syncDataList.get(i).fileId.equals(fileId) && syncDataList.get(i).userName.equals(userName)){
						syncDataList.remove(i);
					}
				}
				// A refresh is posted only when the list held entries before the scan, even if
				// none of them matched.
				handler.sendEmptyMessage(2);
			}
		} catch (JSONException e) {
			
		}
	}
	
	@Subscriber(mode = ThreadMode.MAIN, tag = "syncData")
	public void addSyncRequest(String info) {
		Log.e("tag11", info);
		JSONObject data;
		try {
			// The request fields sit under "para", and each field is read with getString. A single
			// missing key throws before anything is added, so a partial request never reaches the
			// list. The payload key "username" fills the userName field.
			data = new JSONObject(info).getJSONObject("para");
			SyncData syncData = new SyncData();
			syncData.compereid = data.getString("compereid");
			syncData.centralpoint_x = data.getString("centralpoint_x");
			syncData.centralpoint_y = data.getString("centralpoint_y");
			syncData.fileId = data.getString("fileId");
			syncData.fileName = data.getString("fileName");
			syncData.pagenum = data.getString("pagenum");
			syncData.userName = data.getString("username");
			syncData.screenId = data.getString("screenId");
			syncData.zoom = data.getString("zoom");
			syncData.scaleX = data.getString("scaleX");
			syncData.scaleY = data.getString("scaleY");
			syncData.offsetX = data.getString("offsetX");
			syncData.offsetY = data.getString("offsetY");
			syncData.fileType = data.getString("fileType");
			// If no list exists yet, one is created here, but an adapter built earlier still holds
			// whatever list it was given.
			if(syncDataList != null){
				syncDataList.add(syncData);
				handler.sendEmptyMessage(2);
			}else{
				syncDataList = new ArrayList<SyncData>();
				syncDataList.add(syncData);
				handler.sendEmptyMessage(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.meeting_secretary_server, container, false);
		listView = rootView.findViewById(R.id.list_server_content);
		tipView = rootView.findViewById(R.id.tv_tip);
		tipView.setText("暂未收到请求同屏的信息");
		this.container = rootView.findViewById(R.id.linear_secretary_server);
		this.container.setBackgroundResource(R.color.white);
		syncDataList = new ArrayList<SyncData>();
		// Posted after the list is reset to empty, with an empty string as payload.
		EventBus.getDefault().post("", "refreshSync");
		setupAdapter();
		return rootView;
	}

	private void setupAdapter() {
		adapter = new SyncRequestAdapter(getActivity(), syncDataList);
		listView.setAdapter(adapter);
	}
	private SyncRefreshHandler handler = new SyncRefreshHandler();
	class SyncRefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				// Hides the empty-state tip once the adapter reports at least one entry.
				if(adapter.getCount() > 0){
					tipView.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
}
