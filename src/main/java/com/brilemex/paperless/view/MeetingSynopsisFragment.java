/*
 * Shows the meeting synopsis loaded from the local database and hard-wraps it to the text view's
 * width once the view has been laid out. loadSynopsis fills a fresh list through getMeetingInfo,
 * shows element 1, and attaches a one-shot LayoutListener. After layout, that listener calls
 * wrapText and replaces the text with the wrapped result. An "updateMeetingInfo" event arrives on
 * a bus thread and is forwarded to RefreshHandler, which reruns loadSynopsis.
 */
package com.brilemex.paperless.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingSynopsisFragment extends Fragment {

	private TextView nameView;
	private TextView contentView;
	private MeetingDatabase dbHelper = new MeetingDatabase(getActivity());
	private List<String> synopsisLines;
	private RefreshHandler refreshHandler = new RefreshHandler();
	private ScrollView scrollView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.meeting_synopsis_viewpager, null);
		nameView = view.findViewById(R.id.tv_synopsis_name);
		contentView = view.findViewById(R.id.tv_synopsis_content);
		scrollView = view.findViewById(R.id.scroll_view_synopsis);
		EventBus.getDefault().register(this);
		loadSynopsis();
		return view;
	}

	/**
	 * Inserts explicit line breaks wherever a line would be wider than the view's width minus its
	 * padding, measuring with the view's own Paint. A line that already fits is copied unchanged;
	 * a longer line is split character by character. The view must already have a width, which is
	 * why this is only called from the layout listener.
	 */
	private String wrapText(TextView txtView) {
		String oldString = txtView.getText().toString();
		Paint paint = txtView.getPaint();
		// 得到总体长度
		int width = txtView.getWidth() - txtView.getPaddingLeft() - txtView.getPaddingRight();
		// Carriage returns are removed so that CRLF text splits the same way as LF text.
		String[] lines = oldString.replaceAll("\r", "").split("\n");
		StringBuilder newString = new StringBuilder();
		for (String line : lines) {
			if (paint.measureText(line) <= width) {
				newString.append(line);
			} else {
				float lineWidth = 0;
				// When a character would overflow, a newline is written, the running width is
				// reset and cnt is stepped back, so the same character starts the next line. For
				// example, with a width of 100 and characters 30 wide, the fourth character
				// reaches 120, so it moves to a new line and starts it at 30.
				for (int cnt = 0; cnt != line.length(); ++cnt) {
					char ch = line.charAt(cnt);
					lineWidth += paint.measureText(String.valueOf(ch));
					// A character wider than the whole width still takes a line of its own.
					if (lineWidth <= width || lineWidth == paint.measureText(String.valueOf(ch))) {
						newString.append(ch);
					} else {
						newString.append("\n");
						lineWidth = 0;
						--cnt;
					}
				}
			}

			newString.append("\n");
		}

		// 把结尾多余的\n去掉
		if (!oldString.endsWith("\n")) {
			// For example, "ab" becomes "ab\n" and is trimmed back to "ab". For "ab\n", split
			// drops the trailing empty piece, so the one newline kept here matches the original.
			newString.deleteCharAt(newString.length() - 1);
		}

		return newString.toString();

	}

	@Subscriber(tag = "updateMeetingInfo", mode = ThreadMode.ASYNC)
	public void updateInfo(String msg) {
		// Views cannot be touched from the asynchronous bus thread, so the reload is posted to the
		// handler.
		refreshHandler.sendEmptyMessage(0x2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void loadSynopsis() {
		// A new list on each call keeps a refresh from appending to the previous lines.
		synopsisLines = new ArrayList<String>();
		dbHelper.getMeetingInfo(ProtocolUtil.getPreference(getActivity(), "mid"), synopsisLines);
		ProtocolUtil.getPreference(getActivity(), "client_room_name");
		if (synopsisLines.size() > 0) {
			contentView.setText(synopsisLines.get(1));
			// A listener is added on each load, and it removes itself on its first callback, so
			// each load is wrapped exactly once.
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
		}
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x2:
				loadSynopsis();
				break;
			}
		}
	}

	private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// Removed before setText, because the new text triggers another layout pass that would
			// otherwise wrap the text again.
			contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			String newText = wrapText(contentView);
			// If the wrapped result is empty, the original text is kept.
			if (!TextUtils.isEmpty(newText)) {
				contentView.setText(newText);
			}
		}
	}

}
