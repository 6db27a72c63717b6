/*
 * Provides the secretary's control panel, made of two panes: a control menu and a notice-composing
 * layout. The fragment is the click listener for all seven clickable views and dispatches on the
 * view id. The three forced actions go through showConfirmDialog with a type code, and only that
 * dialog's yes button posts to the event bus. Code 3 sends ProtocolUtil.format1041("4") and code 2
 * sends format1041("3"), both on "sendServerData"; any other code, which the menu passes as 4,
 * posts on "logoutMeetingSignStatus". sendNotice posts typed notice text on "sendMeetingNotice".
 */
package com.brilemex.paperless.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import org.simple.eventbus.EventBus;

public class MeetingSecretaryWindowFragment extends Fragment implements OnClickListener{
	private TextView sendNoticeButton;
	private TextView clearSignButton;
	private TextView stopSyncButton;
	private TextView goBackSyncButton;
	private TextView sendButton;
	private TextView clearNoticeButton;
	private EditText noticeEdit;
	private LinearLayout sendNoticeLayout;
	private LinearLayout goBackMenu;
	private LinearLayout controlMenu;
	/**
	 * Set from dimension resources in onCreateView, so showConfirmDialog relies on onCreateView
	 * having run before a dialog is built.
	 */
	private int dialogWidth;
	private int dialogHeight;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.meeting_secretary_window, container, false);
		dialogWidth = Math.round(getResources().getDimension(R.dimen.dp_230));
		dialogHeight = Math.round(getResources().getDimension(R.dimen.dp_160));
		sendNoticeButton = rootView.findViewById(R.id.tv_send_user_notice);
		clearSignButton = rootView.findViewById(R.id.tv_clear_sign_status);
		stopSyncButton = rootView.findViewById(R.id.tv_stop_sync);
		goBackSyncButton = rootView.findViewById(R.id.tv_go_back_sync);
		controlMenu = rootView.findViewById(R.id.linear_control_menu);
		sendNoticeLayout = rootView.findViewById(R.id.include_send_notice);
		// These controls belong to the included notice layout, so they are looked up through
		// sendNoticeLayout rather than the root view.
		goBackMenu = sendNoticeLayout.findViewById(R.id.linear_go_back_menu);
		sendButton = sendNoticeLayout.findViewById(R.id.tv_send_notice);
		clearNoticeButton = sendNoticeLayout.findViewById(R.id.tv_clear_notice);
		noticeEdit = sendNoticeLayout.findViewById(R.id.edit_send_content);
		clearNoticeButton.setOnClickListener(this);
		goBackMenu.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		sendNoticeButton.setOnClickListener(this);
		clearSignButton.setOnClickListener(this);
		stopSyncButton.setOnClickListener(this);
		goBackSyncButton.setOnClickListener(this);
		return rootView;
	}
	
	/**
	 * Builds a non-cancelable confirmation dialog whose title and yes action both depend on type.
	 * The title branch and the yes-button branch must test the same codes so that the prompt
	 * matches the message sent. The no button only dismisses.
	 */
	private void showConfirmDialog(final int type){
		final Dialog dialog = new Dialog(getActivity(), R.style.Custom_Progress);
		LayoutParams lp = new LayoutParams(dialogWidth, dialogHeight);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
		TextView titleView = view.findViewById(R.id.tv_dialog_title);
		if(type == 3){
			titleView.setText("强制停止当前同屏？");
		}else if(type == 2){
			titleView.setText("强制返回同屏界面？");
		}else{
			titleView.setText("强制注销签到？");
		}
		TextView yesButton = view.findViewById(R.id.tv_dialog_yes);
		TextView noButton = view.findViewById(R.id.tv_dialog_no);
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, type 3 posts format1041("4") on "sendServerData", and type 2 posts
				// format1041("3").
				if(type == 3){
					EventBus.getDefault().post(ProtocolUtil.format1041("4"), "sendServerData");
				}else if(type == 2){
					EventBus.getDefault().post(ProtocolUtil.format1041("3"), "sendServerData");
				}else{
					EventBus.getDefault().post("", "logoutMeetingSignStatus");
				}
				dialog.dismiss();
			}
		});
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The layout params give the content a fixed size of dialogWidth by dialogHeight.
		dialog.setContentView(view, lp);
		// With both cancel paths turned off, back presses and outside taps leave the dialog open,
		// so only yes or no can close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_go_back_menu:
			// The notice pane and the control menu are shown one at a time, and each switch sets
			// both visibilities together.
			sendNoticeLayout.setVisibility(View.GONE);
			controlMenu.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_send_notice: //发送通知
			sendNotice();
			break;
		case R.id.tv_clear_notice:
			if(noticeEdit != null){
				noticeEdit.setText("");
			}
			break;
		case R.id.tv_send_user_notice:
			sendNoticeLayout.setVisibility(View.VISIBLE);
			controlMenu.setVisibility(View.GONE);
			break;
		case R.id.tv_clear_sign_status: // 强制注销签到
			// Code 4 reaches the else branches in showConfirmDialog, which handle the sign-in
			// logout.
			showConfirmDialog(4);
			break;
		case R.id.tv_stop_sync: //强制终止当前同屏
			showConfirmDialog(3);
			break;
		case R.id.tv_go_back_sync: //强制返回同屏界面
			showConfirmDialog(2);
			break;
		}
	}

	private void sendNotice() {
		// Only length is checked, so text made only of spaces counts as non-empty and is posted.
		if(noticeEdit.getText().length() > 0){
			EventBus.getDefault().post(noticeEdit.getText().toString(), "sendMeetingNotice");
		}else{
			ToastUtil.showToast(getActivity(), "不支持发送空白内容！");
		}
	}
}
