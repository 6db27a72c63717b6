/*
 * Builds a list of meeting participants grouped by department from a JSON array kept in the local
 * meeting database, and shows a summary of how many have signed in below it. onCreateView
 * registers the fragment with the event bus and calls loadParticipants. A "refreshParticipant"
 * event arrives on a bus thread, so it only posts message 0x2 to RefreshHandler, which reruns
 * loadParticipants on the handler's thread. loadParticipants parses each row and counts the signed
 * ones. It then calls groupByDept, which builds the adapter and sets groupCount; loadParticipants
 * reads groupCount to expand the groups. If the current user's uid is not in the array, a "noUser"
 * event is posted.
 */
package com.brilemex.paperless.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.ParticipantGroupAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingParticipant;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingParticipantFragment extends Fragment {

	private ExpandableListView expandableList;
	private List<MeetingParticipant> participants = new ArrayList<MeetingParticipant>();
	private String currentUid;
	private MeetingDatabase dbHelper = new MeetingDatabase(getActivity());
	private ParticipantGroupAdapter deptAdapter;
	/**
	 * Distinct department names in the order they first appear; loadParticipants refills it on
	 * each load.
	 */
	private List<String> deptNames = new ArrayList<String>();
	private boolean refreshPending = false;
	private TextView signResultView;
	private int signedCount = 0;
	private int spareCounter = 0;
	private int totalCount = 0;
	/**
	 * Number of department groups from the last groupByDept call; loadParticipants expands groups
	 * 0 to groupCount-1.
	 */
	private int groupCount = 0;

	private RefreshHandler refreshHandler = new RefreshHandler();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.meeting_participant_viewpager, null);
		expandableList = view.findViewById(R.id.expand_fragment);
		signResultView = view.findViewById(R.id.tv_sign_result);
		// Returning true consumes the group click, so the user cannot collapse the groups that
		// loadParticipants expanded.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		// Paired with the unregister in onDestroy; without it refreshParticipant would never be
		// called.
		EventBus.getDefault().register(this);
		currentUid = App.loadUuid();

		loadParticipants();
		return view;
	}

	/**
	 * Runs on an asynchronous bus thread, so it must not touch views and hands the reload to
	 * RefreshHandler.
	 */
	@Subscriber(tag = "refreshParticipant", mode = ThreadMode.ASYNC)
	public void refreshParticipant(String msg) {
		refreshPending = true;
		refreshHandler.sendEmptyMessage(0x2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Counters and lists are cleared first so that a refresh replaces the data instead of
	 * appending to it. When the stored string is empty, the adapter is left as it was and the
	 * summary shows zero for every count.
	 */
	private void loadParticipants() {
		signedCount = 0;
		totalCount = 0;
		participants.clear();
		deptNames.clear();
		String queryParticipant = dbHelper.getMeetingParticipants(ProtocolUtil.getPreference(getActivity(), "mid"));
		if (!ProtocolUtil.isEmptyString(queryParticipant)) {
			boolean validUserId = false;
			JSONArray participantArray;
			try {
				participantArray = new JSONArray(queryParticipant);
				// Taken from the array length before any row is parsed, so a JSONException part
				// way through keeps the full total while signedCount covers only the rows read.
				totalCount = participantArray.length();
				MeetingParticipant participant;
				JSONObject participantObj;
				for (int i = 0; i < participantArray.length(); i++) {
					participant = new MeetingParticipant();
					participantObj = participantArray.getJSONObject(i);
					participant.nickname = ProtocolUtil.optString(participantObj, "nickname");
					participant.dept_name = ProtocolUtil.optString(participantObj, "dept_name");
					participant.sign_status = ProtocolUtil.optString(participantObj, "sign_status");
					// Only the exact string "1" counts as signed; for statuses "1", "0", "1" the
					// summary shows 3 expected, 2 signed and 1 not signed.
					if (participant.sign_status.equals("1")) {
						signedCount++;
					}
					participant.sign_time = ProtocolUtil.optString(participantObj, "sign_time");
					participant.uid = ProtocolUtil.optString(participantObj, "uid");
					if (participant.uid.equals(currentUid)) {
						validUserId = true;
					}
					if ((!deptNames.contains(participant.dept_name))) {
						deptNames.add(participant.dept_name);
					}
					participants.add(participant);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// 与当前用户id比较，不存在，则服务器上跟当前用户无关
				if (!validUserId) {
					// The finally block also runs after a parse error, so a failure before the
					// current user's row is reached still posts "noUser".
					EventBus.getDefault().post("", "noUser");
				}
			}

			// groupByDept replaces deptAdapter and groupCount, so it must run before setAdapter
			// and the expand loop, which read both.
			groupByDept(participants);
			expandableList.setAdapter(deptAdapter);

			for (int i = 0; i < groupCount; i++) {
				expandableList.expandGroup(i);
			}

		}
		// The not-signed figure is derived as totalCount minus signedCount; for example, 10
		// expected and 7 signed shows 3.
		signResultView.setText("应到:（" + totalCount + "人）\t已签到:（" + signedCount + "人）\t未签到:（" + (totalCount - signedCount) + "人）");
	}

	// 以部门为单位进行分组(此处使用了LinkedHashMap)
	public final Map<String, List<MeetingParticipant>> groupByDept(List<MeetingParticipant> list) {
		// Groups keep the order in which departments first appear, and members keep their list
		// order within a group. For example, departments A, B, A give A: [first, third] and B:
		// [second].
		Map<String, List<MeetingParticipant>> groups = new LinkedHashMap<String, List<MeetingParticipant>>(2);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String dept_name = list.get(i).dept_name;
			if (groups.containsKey(dept_name)) { // 如果已经存在该分组，直接将元素添加到对应分组的列表中
				groups.get(dept_name).add(list.get(i));
			} else {
				// 如果不存在该分组，则创建新的分组
				List<MeetingParticipant> groupList = new LinkedList<MeetingParticipant>();
				// 将列表元素添加到列表中
				groupList.add(list.get(i));
				// 新建分组名称到分组的映射
				Log.e("tag", list.get(i).uid + "与会者" + currentUid);
				groups.put(dept_name, groupList);
			}
		}
		// The key order is copied into a list so that the adapter can look up group names by
		// position.
		List<String> keyList = new LinkedList<String>();
		for (String key : groups.keySet()) {
			keyList.add(key);
		}
		if (keyList.size() == 0) {
			Log.e("tag", "key为空！");
		}
		if (groups.size() != 0) {
			Log.e("tag", "map！");
		}
		// A new adapter is created on every call. loadParticipants uses these fields and ignores
		// the returned map.
		deptAdapter = new ParticipantGroupAdapter(groups, keyList, getActivity());
		groupCount = keyList.size();
		return groups;
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only message code 0x2 triggers a reload; other codes are ignored.
			switch (msg.what) {
			case 0x2:
				loadParticipants();
				break;
			}
		}
	}

}
