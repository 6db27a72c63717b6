/*
 * Shows the current meeting's notices in a centered dialog, one at a time, with previous and next
 * buttons to page through them. loadNotices reads a stored JSON array for the meeting id saved
 * under the "mid" preference, builds MeetingNotice objects, sorts them newest first and shows the
 * first one. The click listeners then move the 1-based currentIndex and switch the buttons on or
 * off. An "updateMessage" event arrives on a background thread and is passed to NoticeHandler,
 * which shows a toast and reloads the list on the handler's thread. The fragment registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.R;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingNotice;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingNoticeFragment extends DialogFragment {
    private TextView btnLastNotice, btnNextNotice, tvNotice, tvNoticeTip;
    private MeetingDatabase noticeDao = new MeetingDatabase(App.getInstance());
    private List<MeetingNotice> noticeList = new ArrayList<MeetingNotice>();
    /**
     * 1-based position of the notice on screen: notice n is noticeList.get(n - 1). loadNotices
     * resets it to 1.
     */
    private int currentIndex = 1;
    /**
     * Length of the last parsed JSON array. The next button disables itself when currentIndex
     * reaches this value.
     */
    private int noticeCount = 0;
    /**
     * Created with the fragment, so its messages run on the creating thread's looper, which lets
     * events from background threads update views.
     */
    private NoticeHandler handler = new NoticeHandler();
    private int displayWidth, displayHeight;

    @Override
    public void onResume() {
        super.onResume();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        // Sets the dialog window to 70% of the screen width and 80% of its height, e.g. a
        // 1920x1080 display gives 1344x864. It is recomputed on every resume.
        getDialog().getWindow().setLayout((int)(displayWidth * 0.7), (int) (displayHeight * 0.8));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so updateMessage can be called between the two.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is attached, which is why this comes
        // before the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.dialog_notice_bg);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER_VERTICAL;
        window.setAttributes(lp);
        View view = inflater.inflate(R.layout.fragment_meeting_notice, container, false);
        btnLastNotice = view.findViewById(R.id.btn_last_notice);
        btnNextNotice = view.findViewById(R.id.btn_next_notice);
        // 设置按钮初始样式
        btnLastNotice.setAlpha((float) 0.4);
        // Both buttons start disabled at 40% opacity. loadNotices enables the next button when
        // there is more than one notice.
        btnLastNotice.setEnabled(false);
        btnNextNotice.setAlpha((float) 0.4);
        btnNextNotice.setEnabled(false);
        tvNotice = view.findViewById(R.id.tv_notice);
        tvNoticeTip = view.findViewById(R.id.tv_notice_tip);
        loadNotices();
        setClickListeners();
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Runs on an EventBus worker thread, so it only sends message 2 rather than touching views.
     * The result string is ignored.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "updateMessage")
    public void updateMessage(String result) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setClickListeners() {
        btnLastNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from position 2 to 1 disables the previous button. The next button is
                // enabled again because at least one later notice now exists.
                currentIndex--;
                btnNextNotice.setAlpha((float) 1.0);
                btnNextNotice.setEnabled(true);
                if (currentIndex == 1) {
                    btnLastNotice.setEnabled(false);
                    btnLastNotice.setAlpha((float) 0.4);
                }
                // Renders, for example, "[2/5]" followed by the creation time and content of
                // noticeList.get(1).
                tvNotice.setText("\t" + "[" + currentIndex + "/" + noticeList.size() + "]" + "发布时间：" + noticeList.get(currentIndex - 1).creatTime + "\n" + "\t" + "内容:" + noticeList.get(currentIndex - 1).noticeContent);
            }
        });
        btnNextNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLastNotice.setEnabled(true);
                btnLastNotice.setAlpha((float) 1.0);
                currentIndex++;
                // With 3 notices, moving from position 2 to 3 disables the next button.
                if (currentIndex == noticeCount) {
                    btnNextNotice.setAlpha((float) 0.4);
                    btnNextNotice.setEnabled(false);
                }
                tvNotice.setText("\t" + "[" + currentIndex + "/" + noticeList.size() + "]" + "发布时间：" + noticeList.get(currentIndex - 1).creatTime + "\n" + "\t" + "内容:" + noticeList.get(currentIndex - 1).noticeContent);
            }
        });
    }

    private class NoticeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only updateMessage sends a message, and it uses code 2; other codes are ignored.
                case 2:
                    ToastUtil.showToast(getActivity(), "“消息广播”内容发生变更，请查看！");
                    loadNotices();
                    break;
            }
        }
    }

    /**
     * 加载消息通知
     */
    private void loadNotices() {

        String meetingMessage = noticeDao.getMeetingMessage(ProtocolUtil.getPreference(getActivity(), "mid"));
        // An empty stored message skips parsing and shows the no-notice text.
        if (!ProtocolUtil.isEmptyString(meetingMessage)) {
            try {
                if (noticeList != null) {
                    noticeList.clear();
                } else {
                    noticeList = new ArrayList<MeetingNotice>();
                }
                // Reset so that a reload after an update starts again from the first notice.
                currentIndex = 1;
                JSONArray array = new JSONArray(meetingMessage);
                noticeCount = array.length();
                for (int i = 0; i < array.length(); i++) {
                    MeetingNotice notice = new MeetingNotice();
                    JSONObject object = array.getJSONObject(i);
                    notice.noticeContent = ProtocolUtil.optString(object, "message_detail");
                    notice.creatTime = ProtocolUtil.optString(object, "message_create_time");
                    noticeList.add(notice);
                }
                // 按照时间排序
                noticeList = sortByTime(noticeList);
                // Button state follows the raw array length: with zero or one entry, both buttons
                // stay disabled.
                if (array.length() > 1) {
                    btnNextNotice.setAlpha((float) 1.0);
                    btnNextNotice.setEnabled(true);
                    btnLastNotice.setAlpha((float) 0.4);
                    btnLastNotice.setEnabled(false);
                } else {
                    btnNextNotice.setAlpha((float) 0.4);
                    btnNextNotice.setEnabled(false);
                    btnLastNotice.setAlpha((float) 0.4);
                    btnLastNotice.setEnabled(false);
                }
            } catch (JSONException e) {
                // A malformed array is only logged. Notices parsed before the error stay in the
                // list, unsorted, and the finally block still displays them.
                e.printStackTrace();
            } finally {
                // Runs both on success and after a parse failure, showing either the first notice
                // with the current index or the no-notice text.
                if (noticeList.isEmpty()) {
                    tvNotice.setText("暂无消息通知!");
                } else {
                    tvNotice.setText("\t" + "[" + currentIndex + "/" + noticeList.size() + "]" + "发布时间：" + noticeList.get(0).creatTime + "\n" + "\t" + "内容:" + noticeList.get(0).noticeContent);
                }
            }
        } else {
            tvNotice.setText("暂无消息通知!");
        }
    }

    /**
     * 对消息通知按时间排序
     *
     * @param noticeList 消息通知列表
     * @return 排序后的消息通知列表
     */
    private List<MeetingNotice> sortByTime(List<MeetingNotice> noticeList) {
        // creatTime must follow this pattern to be parsed. A notice whose time does not parse
        // keeps its place.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MeetingNotice swap = new MeetingNotice();
        // For each position i, every later entry j with a later time is swapped into i, so i ends
        // up holding the newest parseable time. For example, times 10:00, 12:00, 11:00 become
        // 12:00, 10:00, 11:00 after i=0, then 12:00, 11:00, 10:00 after i=1.
        for (int i = 0; i < noticeList.size() - 1; i++) {
            for (int j = i + 1; j < noticeList.size(); j++) {
                // New ParsePositions are needed on each pass because parse moves their index past
                // the text it has read.
                ParsePosition pos1 = new ParsePosition(0);
                ParsePosition pos2 = new ParsePosition(0);
                Date date1 = df.parse(noticeList.get(i).creatTime, pos1);
                Date date2 = df.parse(noticeList.get(j).creatTime, pos2);
                if (date1 != null && date2 != null && date1.before(date2)) {
                    swap = noticeList.get(i);
                    noticeList.set(i, noticeList.get(j));
                    noticeList.set(j, swap);
                }
            }
        }
        // The list is sorted in place, and the same list object is returned.
        return noticeList;
    }
}
