/*
 * Shows a dialog listing the call-service records that the meeting database holds for the meeting
 * id in the "mid" preference. onCreateView builds the list through loadServers. The list is
 * rebuilt whenever an "updateServerData" event arrives on the event bus. That subscriber runs on a
 * background thread, so it only posts message 2 to the handler, and the handler calls loadServers
 * on the thread it is bound to. Bus registration lasts from onCreate to onDestroy, and onResume
 * sizes the window to 70% of the screen width by 80% of its height.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.ServerMessageAdapter;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingServer;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingSecretaryServerFragment extends DialogFragment{
	private TextView tipView;
	private ListView serverListView;
	private ServerMessageAdapter adapter;
	/**
	 * The same list instance is handed to every adapter; loadServers clears it and queryServers
	 * refills it in place.
	 */
	private List<MeetingServer> servers = new ArrayList<MeetingServer>();
	private ServerRefreshHandler handler = new ServerRefreshHandler();
	private MeetingDatabase dbManager = new MeetingDatabase(App.getInstance());
	private String meetingId = "";
	/**
	 * Reacts only to what == 2; any other message code is ignored.
	 */
	class ServerRefreshHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				loadServers();
				break;
			}
		};
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// Read once per fragment instance, so loadServers keeps querying this id even if the
		// preference changes later.
		meetingId = ProtocolUtil.getPreference(getActivity(), "mid");
		servers.clear();
		Log.e("Server", "onCreate");
	}
	private int screenWidth = 0;
	private int screenHeight = 0;
	@Override
	public void onResume() {
		super.onResume();
		// Pixel size of the default display, scaled and truncated by the casts below; for example,
		// 1920 x 1080 gives a 1344 x 864 dialog window.
		screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		getDialog().getWindow().setLayout((int) (screenWidth * 0.7), (int)(screenHeight* 0.8));
		Log.e("Server", "onResume");
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		Log.e("Server", "onDestroy");
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The title feature must be requested before the dialog gets its content, which happens
		// only after onCreateView returns, so this call has to come first.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getDialog().getWindow();
		window.setBackgroundDrawableResource(R.drawable.dialog_notice_bg);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp;
		lp = window.getAttributes();
		// Centres the dialog vertically; horizontal placement stays with the window's default.
		lp.gravity = Gravity.CENTER_VERTICAL;
		window.setAttributes(lp);
		View rootView = inflater.inflate(R.layout.meeting_secretary_server, container, false);
		serverListView = rootView.findViewById(R.id.list_server_content);
		tipView = rootView.findViewById(R.id.tv_tip);
		// Must come after both findViewById calls, because loadServers writes to tipView and sets
		// the adapter on serverListView.
		loadServers();
		Log.e("Server", "onCreateView");
		return rootView;
	}
	/**
	 * ASYNC delivery runs off the main thread, so the views are not touched here; message 2 moves
	 * the reload onto the handler's thread, and the string payload is ignored.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "updateServerData")
	public void updateServerData(String serverInfo){
		handler.sendEmptyMessage(2);
	}
	
	/**
	 * Builds a new adapter on each call instead of notifying the old one. The tip shows the "call
	 * service" label when the query returned at least one row, and the no-calls label otherwise.
	 */
	private void loadServers() {
		servers.clear();
		dbManager.queryServers(servers, meetingId);
		adapter = new ServerMessageAdapter(getActivity(), servers, meetingId);
		if(servers.size()>0){
			tipView.setText("呼叫服务");
		}else{
			tipView.setText("未收到呼叫服务");
		}
		serverListView.setAdapter(adapter);
	}
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
	
}
