/*
 * Gives the secretary the vote controls for one meeting: list the vote groups, pick one, and send
 * one of five operations on it. Every network result is routed through MeetingHandler by message
 * code: 16 redraws the radio list, 2 reloads the groups, 25 sends the chosen operation, and 21
 * shows a success toast. A typical round is loadVoteGroups, then 16, then refreshGroupList. A
 * button click then sends 25, which calls submitOperation, and a successful reply sends 21 and 2
 * so that the list reloads with the new status. The "refreshVoteGroup" EventBus tag also triggers
 * a reload.
 */
package com.brilemex.paperless.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.model.VoteGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingSecretaryLeftFragment extends Fragment implements View.OnClickListener{

	private TextView beginVoteButton;
	private TextView resetVoteButton;
	private TextView remindVoteButton;
	private TextView finishVoteButton;
	private TextView releaseResultButton;
	private List<VoteGroup> voteGroups;
	private ApiBusiness api=new ApiBusiness(getActivity());
	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates the
	 * fragment, so work posted from callbacks or the async subscriber runs back on that thread.
	 */
	private MeetingHandler handler = new MeetingHandler();//消息处理
	private RadioGroup radioGroup;
	private Dialog progressDialog;
	/**
	 * selectedGroupId and checkedGroupId track the same radio choice, one as text for the request
	 * and one as an int for re-checking the button after a reload.
	 */
	private String selectedGroupId = "";
	private String operationCode="";
	/**
	 * Set just before message 25 is sent, and blocks further clicks until the request's callback
	 * clears it.
	 */
	private boolean submitting=false;
	private String meetingId;
	private int checkedGroupId=-1;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registration lasts until onDestroy, so reloads requested through EventBus can arrive
		// while no view is showing; the handler's activity check covers the detached case.
		EventBus.getDefault().register(this);
		this.progressDialog = new Dialog(this.getActivity(), R.style.Custom_Progress);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * ThreadMode.ASYNC runs this off the main thread, so it only posts message 2 instead of
	 * loading or touching views itself; the meeting_id argument is not used.
	 */
	@Subscriber(mode= ThreadMode.ASYNC,tag="refreshVoteGroup")
	public void refreshVoteGroup(String meeting_id){
		handler.sendEmptyMessage(2);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.meeting_secretary_left, container,false);

		beginVoteButton = rootView.findViewById(R.id.btn_begin_vote);
		finishVoteButton = rootView.findViewById(R.id.btn_finish_vote);
		remindVoteButton = rootView.findViewById(R.id.btn_remind_vote);
		resetVoteButton = rootView.findViewById(R.id.btn_reset_vote);
		releaseResultButton = rootView.findViewById(R.id.btn_release_result);
		radioGroup = rootView.findViewById(R.id.radio_group_item);

		loadVoteGroups();
		bindClicks();
		return rootView;
	}

	private void bindClicks() {
		beginVoteButton.setOnClickListener(this);
		finishVoteButton.setOnClickListener(this);
		remindVoteButton.setOnClickListener(this);
		resetVoteButton.setOnClickListener(this);
		releaseResultButton.setOnClickListener(this);
	}



	private void loadVoteGroups() {
		// The meeting id is read from the "mid" preference on every load, so a change of meeting
		// shows up on the next reload.
		meetingId = ProtocolUtil.getPreference(getActivity(),
				"mid");
		// A fresh list is assigned before the request goes out, so until the reply arrives
		// voteGroups is empty and onClick returns without doing anything.
		voteGroups=new ArrayList();
		api.sendMeetingStartRequest(getActivity(),meetingId,new ApiCallback() {
			@Override
			public void onFailure(Context context) {
				super.onFailure(context);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				try {
					// Only result_code "1" updates the screen; any other code leaves the list
					// empty and does not redraw it.
					if(response.getString("result_code").equals("1")){
						JSONArray result=response.getJSONArray("result_data");
						if(result.length()>0){
							voteGroups.clear();
							for(int i=0;i<result.length();i++){
								JSONObject itemResp=result.getJSONObject(i);
								VoteGroup item=new VoteGroup();
								item.voteGroupId=itemResp.getString("vote_group_id");
								item.voteGroupTitle=itemResp.getString("vote_group_title");
								item.voteGroupMid=itemResp.getString("vote_group_mid");
								item.voteGroupUid=itemResp.getString("vote_group_uid");
								item.voteGroupTime=itemResp.getString("vote_group_time");
								item.voteGroupStatus=itemResp.getString("vote_group_status");
								item.voteGroupAccessUid=itemResp.getString("vote_group_access_uid");
								item.voteGroupIsAnon=itemResp.getString("vote_group_is_anon");
								item.pollCount=itemResp.getString("poll_count");
								voteGroups.add(item);
							}

						}
						// Message 16 is sent even for an empty result_data, so the redraw hides
						// the radio group when there are no groups.
						handler.sendEmptyMessage(16);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void refreshGroupList() {
		// The radio list is rebuilt from scratch on each redraw, one button per group in server
		// order.
		radioGroup.removeAllViews();
		if(voteGroups.size()==0){
			radioGroup.setVisibility(View.GONE);
		}else{
			radioGroup.setVisibility(View.VISIBLE);
		}
		Log.e("Tag", "投票组个数" + voteGroups.size());
		String status="";
		for(int i=0;i<voteGroups.size();i++){

			// Status "0" reads as not started, "1" as voting, and any other value as ended.
			if(voteGroups.get(i).voteGroupStatus.equals("0")){
				status = "[状态:未开始]";
			}else if(voteGroups.get(i).voteGroupStatus.equals("1")){
				status = "[状态:投票中]";
			}else{
				status = "[状态:已结束]";
			}
			RadioButton itemRadioButton = new RadioButton(this.getActivity());
			itemRadioButton.setTextSize(28f);
			itemRadioButton.setButtonDrawable(R.drawable.radio_button_style2);
			itemRadioButton.setPadding(30,30,0,30);
			itemRadioButton.setText(voteGroups.get(i).voteGroupTitle + status);

			// This restores the earlier choice after a reload: if group "7" was picked,
			// checkedGroupId is 7 and the new button with id 7 starts checked.
			if(checkedGroupId==Integer.parseInt(voteGroups.get(i).voteGroupId)&&checkedGroupId!=-1){
				itemRadioButton.setChecked(true);
			}
			// The button's view id is the group id parsed as an int, so a non-numeric
			// vote_group_id throws NumberFormatException here, and checkedId in the listener
			// equals the group id.
			itemRadioButton.setId(Integer.parseInt(voteGroups.get(i).voteGroupId));
			radioGroup.addView(itemRadioButton,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		}
		radioGroup.refreshDrawableState();
		// The listener is set again on each redraw and records the choice in both fields.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.e("tag", "秘书发起投票操作" + checkedId);
				selectedGroupId = checkedId+"";
				checkedGroupId=checkedId;
			}
		});

	}

	/**
	 * Both onFailure and onSuccess dismiss the dialog and clear submitting.
	 */
	private void submitOperation(){

		api.sendGroupMeetingRequest(getActivity(), meetingId, selectedGroupId, operationCode, new ApiCallback() {
			@Override
			public void onFailure(Context context) {
				super.onFailure(context);
				ProtocolUtil.dismissDialog(progressDialog);
				submitting=false;
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// Message 21 (toast) is sent only for result_code "1", but message 2 (reload)
					// is sent for any parsed reply, so the statuses shown are refreshed either
					// way.
					if(response.getString("result_code").equals("1")){
						handler.sendEmptyMessage(21);
					}
					handler.sendEmptyMessage(2);
					ProtocolUtil.dismissDialog(progressDialog);
					submitting=false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		if(ProtocolUtil.isEmptyString(selectedGroupId)){
				ToastUtil.showToast(getActivity(), "请先选择要操作的项！");
				return;
		}
		// An empty list, which is the state while a reload is pending, makes clicks return without
		// a message.
		if(voteGroups.size()<=0||ProtocolUtil.isEmptyString(selectedGroupId)){
			return;
		}
		if(submitting){
			ToastUtil.showToast(getActivity(), "当前有操作正在提交请稍后！");
			return;
		}
		// The button picks the operation code: begin 120, remind 121, finish 122, reset 123,
		// release 124.
		switch (v.getId()) {
			case R.id.btn_begin_vote:
				operationCode = "120";
				break;
			case R.id.btn_reset_vote:
				operationCode = "123";
				break;
			case R.id.btn_remind_vote:
				operationCode = "121";
				break;
			case R.id.btn_finish_vote:
				operationCode = "122";
				break;
			// A result can be released only for a group whose status is "2"; see isGroupEnded.
			case R.id.btn_release_result:
				//判断投票组是否已经结束
				if(!isGroupEnded(selectedGroupId)){
					ToastUtil.showToast(getActivity(), "该投票组未结束，无法发布结果！");
					return;
				}
				operationCode = "124";
				break;
		}
		//判断投票组标识是否为空
		if(ProtocolUtil.isEmptyString(selectedGroupId)){
			ToastUtil.showToast(getActivity(), "请先选择投票组！");
			return;
		}
		//判断操作码是否为空
		if(ProtocolUtil.isEmptyString(operationCode)){
			ToastUtil.showToast(getActivity(), "操作无法识别！");
			return;
		}
		ProtocolUtil.showProgressDialog(getActivity(),
				"提交操作中", progressDialog);
		submitting=true;
		// The request is posted to the handler rather than called directly, so it goes out on a
		// later pass of the looper, after the progress dialog has been shown.
		handler.sendEmptyMessage(25);
	}

	/**
	 * Stops at the first group with a matching id; returns false when no group matches or when the
	 * matching group's status is anything but "2", so a status of "3" shows as ended in the list
	 * but cannot be released.
	 */
	private boolean isGroupEnded(String groupId){
		for(int i=0;i<voteGroups.size();i++){
			if(voteGroups.get(i).voteGroupId.equals(groupId)){
				if(voteGroups.get(i).voteGroupStatus.equals("2")){
					return true;
				}
				break;
			}
		}
		return false;
	}

	/*
	*	消息处理，根据不同的消息ID执行对应的操作
	* */

	@SuppressWarnings("HandlerLeak")
	class MeetingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A request answered after the fragment left its activity finds no screen to update.
			if (getActivity() == null) {
				return;
			}
			// Codes not listed here are ignored.
			switch (msg.what){
				case 16:
					refreshGroupList();
					break;
				case 2:
					loadVoteGroups();
					break;
				case 25:
					submitOperation();
					break;
				case 21:
					ToastUtil.showToast(getActivity(), "投票状态修改成功");
					break;
				default:
					break;
			}

		}
	}
}
