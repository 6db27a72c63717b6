/*
 * Lists meeting participants with name, department name and sign-in status, using
 * list_participant_item rows. The inflater is built once from the constructor's context, and rows
 * are recycled through a ParticipantHolder kept in the view tag. The status label and its
 * background come from sign_status. Exactly "0" gives the not-signed-in text with sign_status_off;
 * any other value gives the signed-in text with sign_status_on.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.MeetingParticipant;

import java.util.List;

public class ParticipantSignAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<MeetingParticipant> participants;

	public ParticipantSignAdapter(List<MeetingParticipant> participants, Context context) {
		super();
		this.context = context;
		// Created once here so getView does not look up an inflater on every row.
		this.inflater = LayoutInflater.from(context);
		this.participants = participants;
		
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public Object getItem(int position) {
		return participants.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids follow list order.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParticipantHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_participant_item, null);
			holder = new ParticipantHolder();
			holder.nameView = convertView.findViewById(R.id.tv_participant_name);
			holder.statusView = convertView.findViewById(R.id.tv_sign_status);
			holder.deptView = convertView.findViewById(R.id.tv_dept_name);
			convertView.setTag(holder);
		} else {
			holder = (ParticipantHolder) convertView.getTag();
		}
		// Every bind rewrites name, department and status, so a recycled view carries nothing over
		// from its previous participant.
		holder.nameView.setText(participants.get(position).nickname);
		holder.deptView.setText(participants.get(position).dept_name);
		// sign_status must be non-null, as equals is called on it.
		if (participants.get(position).sign_status.equals("0")) {
			holder.statusView.setText("未签到");
			// Both branches set the background as well as the text, so a reused row never keeps
			// the other state's drawable.
			holder.statusView.setBackgroundResource(R.drawable.sign_status_off);
		} else {
			holder.statusView.setText("已签到");
			holder.statusView.setBackgroundResource(R.drawable.sign_status_on);
		}
		return convertView;
	}
	
	class ParticipantHolder {
		TextView nameView;
		TextView statusView;
		TextView deptView;

	}
}
