/*
 * Shows participants in an expandable list: one header per name in groupNames, and one child per
 * group, a GridView filled by MeetingUserNameAdapter from the list stored under that name in
 * groupMap. Tapping a participant posts a JSON string with its nickname and uid on the EventBus
 * tag "participantPush"; nothing is written to a file. The secretary uid passed to the constructor
 * is handed to every grid adapter.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.MeetingParticipant;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class PushParticipantListAdapter extends BaseExpandableListAdapter {
	private GridView gridView;
	private Map<String, List<MeetingParticipant>> groupMap;
	private Context context;
	/**
	 * The constructor always replaces this empty default with the uid it is given.
	 */
	private String secretaryUid = "";
	private List<String> groupNames;

	public PushParticipantListAdapter(String uid, Map<String, List<MeetingParticipant>> groupMap, List<String> groupNames, Context context) {
		secretaryUid = uid;
		this.groupMap = groupMap;
		this.context = context;
		this.groupNames = groupNames;
		if (groupMap == null) {
			String mapKey = "";
			List<String> groupName = new LinkedList<String>();
			groupName.add(mapKey);
			Map<String, List<MeetingParticipant>> mData = new LinkedHashMap<String, List<MeetingParticipant>>();
			List<MeetingParticipant> l1 = new LinkedList<MeetingParticipant>();
			mData.put(mapKey, l1);
		}
	}

	@Override
	public int getGroupCount() {
		// The count comes from the map, while headers are read from groupNames by the same
		// position, so both must hold the same number of entries.
		return this.groupMap.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A single child per group holds the whole participant grid.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groupMap.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.groupMap.get(groupPosition).get(childPosition); // 获取每个孩子组显示的内容
	}

	@Override
	public long getGroupId(int groupPosition) {
		return (groupMap.size() > groupPosition) ? 1 : 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return (groupMap.size() > groupPosition && groupMap.size() > childPosition) ? 1
				: 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		if (view == null) {
			view = View.inflate(this.context, R.layout.expandablelist_group,
					null);
		}
		((TextView) view.findViewById(R.id.tv_group)).setText(this.groupNames.get(groupPosition).toString());

		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		Log.e("tag", "key8！");
		if (view == null) {
			view = View.inflate(this.context, R.layout.userlist_grid, null);
		}
		// The inflated layout's root must be a GridView for this cast to work. The field only
		// keeps the grid bound most recently.
		gridView = (GridView) view;
		Log.e("tag", (groupMap == null) + "_map_key");

		// A fresh grid adapter is created on every bind, from the list keyed by this group's name.
		MeetingUserNameAdapter adapter = new MeetingUserNameAdapter(
				this.groupMap.get(this.groupNames.get(groupPosition)), this.secretaryUid);
		this.gridView.setAdapter(adapter);
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("nickname", groupMap.get(groupNames.get(groupPosition)).get(position).nickname);
					jsonObject.put("uid", groupMap.get(groupNames.get(groupPosition)).get(position).uid);
					// The post is inside the try, so if a put fails, no event is sent at all.
					// ParticipantListAdapter differs here and still posts a partial object.
					EventBus.getDefault().post(jsonObject.toString(),
							"participantPush"); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are never selectable, so taps reach only the grid's own item listener.
		return false;
	}

}
