/*
 * Shows the participants of the current meeting grouped by department, with the meeting secretary
 * in a group of their own. After the base onCreate has set the layout and read the meeting id, a
 * meeting-info request is sent; its success callback stores the JSON and posts to a Handler, which
 * parses it, groups it and installs adapters for a group list and an expandable list. Tapping a
 * group narrows the expandable list to that group. A "participant" EventBus event returns the
 * chosen user's name, nickname and department as the activity result and closes the screen.
 */
package com.brilemex.paperless.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.adapter.ParticipantListAdapter;
import com.brilemex.paperless.adapter.UserListAdapter;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.model.MeetingParticipant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class MeetingParticipantActivity extends BaseActivity{

	ExpandableListView expandableListView;
	ParticipantListAdapter expandableAdapter;
	String meetingId;
	private List<MeetingParticipant> participants;
	/**
	 * Maps each department name, or the secretary label, to its participants in first-seen order;
	 * groupByDept replaces the whole map.
	 */
	private Map<String, List<MeetingParticipant>> groupedParticipants;
	/**
	 * Group labels in first-seen order, filled by parseParticipants; the list click handler
	 * indexes it by row position, relying on the same order as the map keys shown by listAdapter.
	 */
	private List<String> groupNames = new ArrayList<String>();
	private int groupCount = 0;
	private ApiBusiness meetingService = new ApiBusiness(this);
	private UserListAdapter listAdapter;
	/**
	 * Static, so the secretary's department from the last parsed meeting stays readable from other
	 * classes.
	 */
	public static String meetingDept = "";	//当前会议秘书所在部门
	private int headerHeight;
	/**
	 * Built during field initialization, so it is bound to the looper of the thread constructing
	 * the activity.
	 */
	private DataLoadHandler dataHandler = new DataLoadHandler();
	private String responseJson = "";
	private ListView listView;
	private String secretaryName = "";
	private String secretaryUid = "";
    private LinearLayout backButton;    //返回

	@Override
	protected int getLayoutId() {
		return R.layout.activity_expandable;
	}

	@Override
	protected void initViews() {
		this.expandableListView = this.findViewById(R.id.expand_activity);
		listView = this.findViewById(R.id.list_activity);
        backButton = findViewById(R.id.tv_back);
		groupedParticipants = new LinkedHashMap<String, List<MeetingParticipant>>();
		// initViews runs inside BaseActivity.onCreate, so meetingId is already read from the "mid"
		// preference when loadParticipants runs below.
		meetingId = ProtocolUtil.getPreference(this, "mid");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// getDimension returns pixels, so this is the dp_53 size in pixels rounded to the nearest
		// int.
		headerHeight = Math.round(getResources().getDimension(R.dimen.dp_53));
		this.loadParticipants();
		this.setListeners();
	}

	private void loadParticipants() {
		// With no meeting id only a toast is shown; no request is sent and both lists stay without
		// adapters.
		if (ProtocolUtil.isEmptyString(meetingId)) {
			ToastUtil.showToast(this, "当前无会议召开！");
		} else {
			meetingService.sendMeetingInfoRequest(this, meetingId, new ApiCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					// The response is kept as a string and parsing is passed to dataHandler, so it
					// runs on the handler's thread rather than the callback's; the message code 1
					// is never inspected.
					responseJson = response.toString();
					dataHandler.sendEmptyMessage(1);
				}

				@Override
				public void onFailure(Context context) {
					super.onFailure(context);
				}
			});
		}
	}

	private void setListeners() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<String> groupNames = new LinkedList<String>();
				// Row position is used as an index into the field groupNames, shadowed here by a
				// one-element local list holding just the tapped label.
				String groupName = MeetingParticipantActivity.this.groupNames.get(position);
				groupNames.add(groupName);
				Map<String, List<MeetingParticipant>> participantGroup = new LinkedHashMap<String, List<MeetingParticipant>>();
				participantGroup.put(groupName, groupedParticipants.get(groupName));
				// A fresh adapter over a one-group map replaces the full one, so the expandable
				// list then shows only the tapped group, expanded as group 0.
				expandableAdapter = new ParticipantListAdapter(participantGroup, groupNames, LoginActivity.meetingSecretary, MeetingParticipantActivity.this);
				expandableListView.setAdapter(expandableAdapter);
				expandableAdapter.notifyDataSetChanged();
				expandableListView.expandGroup(0);
			}
		});
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

	}

	private void parseParticipants() {
		try {
			this.participants = new ArrayList<MeetingParticipant>();
			// Throws JSONException, caught below, if the body is not an object or lacks a
			// "result_data" array.
			JSONObject root = new JSONObject(this.responseJson);
			JSONArray data = root.getJSONArray("result_data");
			for (int i = 0; i < data.length(); i++) {
				MeetingParticipant participant = new MeetingParticipant();
				JSONObject obj = data.getJSONObject(i);
				participant.nickname = ProtocolUtil.optString(obj, "nickname");
				participant.dept_name = ProtocolUtil.optString(obj, "dept_name");
				participant.sign_status = ProtocolUtil.optString(obj, "sign_status");
				participant.sign_time = ProtocolUtil.optString(obj, "sign_time");
				participant.sign_substitute = ProtocolUtil.optString(obj, "sign_substitute");
				participant.userName =  ProtocolUtil.optString(obj, "username");
				participant.uid =  ProtocolUtil.optString(obj, "uid");


				// The secretary is recognized by uid and listed under the secretary label instead
				// of their department, whose name is still kept in meetingDept.
				if (participant.uid.equals(LoginActivity.meetingSecretary)) {//获取秘书所在部门
					this.meetingDept = participant.dept_name;
					this.secretaryName = participant.nickname;
					this.secretaryUid = participant.uid;
					this.groupNames.add("会议秘书");
				}

				else if (!this.groupNames.contains(participant.dept_name)) {
					this.groupNames.add(participant.dept_name);
				}

				this.participants.add(participant);
			}
			// finish() only asks for the activity to close; the code below still runs and installs
			// empty adapters.
			if(data.length()<1)
			{
				ToastUtil.showToast(this,"当前会议未添加与会者！");
				this.finish();
			}
			// groupByDept sets expandableAdapter, listAdapter and groupCount, which the next lines
			// rely on, so it must run first.
			this.groupByDept(this.participants);
			expandableListView.setAdapter(this.expandableAdapter);
			listView.setAdapter(this.listAdapter);
			// 把分组展开
			for (int i = 0; i < this.groupCount; i++) {
				this.expandableListView.expandGroup(i);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class DataLoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			parseParticipants();
		}
	}

	@Override	
	protected void onResume(){
		super.onResume();
        applyFullscreen();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        applyFullscreen();
    }
	
	/**
	 * Below KitKat (and above Honeycomb) View.GONE is passed as the visibility flags; from KitKat
	 * on, sticky immersive mode hides both status and navigation bars. Calling it from onResume
	 * and onWindowFocusChanged hides the bars again whenever the window comes back into view or
	 * regains focus.
	 */
	protected void applyFullscreen()
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {    // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }


	/**
	 * Expects a JSON string with "userName", "dept" and "nickName"; if any key is missing
	 * getString throws, the exception is only printed, and the activity stays open without setting
	 * a result.
	 */
	@Subscriber(tag = "participant")
	public void finishActivity(String data) {
		JSONObject root;
		try {
			root = new JSONObject(data);
			String userName = root.getString("userName");
			String dept = root.getString("dept");
			String nickName = root.getString("nickName");
			Intent intent = new Intent();//创建Intent对象
			intent.putExtra("userName",userName);//将值回传回去
			intent.putExtra("nickName",nickName);//将值回传回去
			intent.putExtra("dept",dept);//将值回传回去
			setResult(RESULT_OK,intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/* 按部门分组与会人员
     */
	public final Map<String, List<MeetingParticipant>> groupByDept(List<MeetingParticipant> participants) {
		// The capacity is only a starting size; the map grows as groups are added.
		int inititalCapacity = 2;
		Map<String, List<MeetingParticipant>> groupedMap = new LinkedHashMap<String, List<MeetingParticipant>>(inititalCapacity);
		int listSize = participants.size();
		for (int i = 0; i < listSize; i++) {
			String groupName = participants.get(i).dept_name; // 部门名
			// Example: A in "财务", secretary S in "财务", B in "人事" give groups "财务"=[A], "会议秘书"=[S],
			// "人事"=[B], in the order first seen.
			if (participants.get(i).uid.equals(LoginActivity.meetingSecretary)) {//秘书单独分组
				groupName = "会议秘书";
			}
			if (groupedMap.containsKey(groupName)) {
				groupedMap.get(groupName).add(participants.get(i));
			} else {
				List<MeetingParticipant> keyList = new LinkedList<MeetingParticipant>();
				keyList.add(participants.get(i));
				Log.e("tag",participants.get(i).uid + "与会者" + secretaryUid);
				if(participants.get(i).uid.equals(LoginActivity.meetingSecretary)) {
					groupedMap.put("会议秘书", keyList);
				}else {
					groupedMap.put(groupName, keyList);
				}
			}
		}

		// Group labels are taken from the map's keys, so the list adapter shows exactly the groups
		// in the map, in insertion order.
		List<String> groupNames = new LinkedList<String>();
		Set<String> keySet = groupedMap.keySet();

		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			groupNames.add(key);
		}
		if(groupNames.size()==0)
		{
			Log.e("tag","key为空！");
		}
		if(groupedMap.size()!=0)
		{
			Log.e("tag","map！");
		}
		// The method also installs its results on the activity: both adapters, the stored map and
		// groupCount, which parseParticipants uses to expand every group.
		this.expandableAdapter = new ParticipantListAdapter(groupedMap, groupNames, LoginActivity.meetingSecretary, this);
		this.listAdapter = new UserListAdapter(groupNames);
		this.groupedParticipants = groupedMap;
		this.groupCount = groupNames.size();

		return groupedMap;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so events are no longer delivered to a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		System.gc();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
