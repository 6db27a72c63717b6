/*
 * Provides a notice-composing screen that sends the typed text through
 * ApiBusiness.sendMessageRequest. The request carries the user id from App.loadUuid and the
 * meeting id from the "mid" preference, both read in onCreate. The API callback only posts 5 on
 * success or 4 on failure to the handler. The handler shows the result toast and, on success,
 * clears the edit field, so that UI work happens on the handler's thread.
 */
package com.brilemex.paperless.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 发送会议通知界面
 */
public class MeetingSendNoticeFragment extends Fragment {
	
	private EditText contentEdit;
	private TextView sendButton;
	private TextView clearButton;
	
	/**
	 * Message code 4 means the send failed (network toast), and 5 means it succeeded (toast, then
	 * clear the text).
	 */
	private SendResultHandler handler = new SendResultHandler();
	private ApiBusiness noticeSender = new ApiBusiness(getActivity());
	private String appUserId;
	private String meetingId;
	
	class SendResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				ToastUtil.showToast(getActivity(), "发送失败，请检查网络！");
				break;
			case 5:
				ToastUtil.showToast(getActivity(), "发送成功！");
				if(contentEdit != null){
					contentEdit.setText("");
				}
				break;
			}
		};
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both ids are read before the view exists; the send button's listener uses them on every
		// send.
		appUserId = App.loadUuid();
		meetingId = ProtocolUtil.getPreference(getActivity(), "mid");
		EventBus.getDefault().register(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_send_notice, container, false);
		sendButton = rootView.findViewById(R.id.tv_send_notice);
		contentEdit = rootView.findViewById(R.id.edit_send_content);
		clearButton = rootView.findViewById(R.id.tv_clear_notice);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				contentEdit.setText("");
			}
		});
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is rejected locally with a toast and no request is made.
				// Whitespace-only text has a non-zero length and is sent.
				if(contentEdit.getText().length() > 0){
					noticeSender.sendMessageRequest(getActivity(), appUserId, meetingId, contentEdit.getText().toString(), new ApiCallback() {
						@Override
						public void onSuccess(JSONObject obj) {
							// The callback does not touch views directly; the UI update goes
							// through the handler.
							handler.sendEmptyMessage(5);
						}
						@Override
						public void onFailure(Context context) {
							handler.sendEmptyMessage(4);
						}
					});
				}else{
					ToastUtil.showToast(getActivity(), "不支持发送空白内容！");
				}
			}
		});
		return rootView;
	}
}
