/*
 * Shows the meeting's topics from the local database in a RecyclerView that is added to the
 * inflated layout. The adapter is given the selected topic id stored in preferences. An
 * "updateMeetingTopicId" event replaces the adapter's selectedId and posts to RefreshHandler,
 * which redraws the list. The topic list itself is read only once, in onCreateView; later events
 * only change which topic is marked.
 */
package com.brilemex.paperless.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.TopicListAdapter;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * Lists the meeting's topics; the current topic (TCP 1031, "topicId") shows the loading label.
 */
public class MeetingTopicFragment extends Fragment {

    private List<MeetingTopic> topics = new ArrayList<MeetingTopic>();
    private TopicListAdapter topicAdapter;
    private RefreshHandler refreshHandler = new RefreshHandler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meeting_topic_viewpager, null);
        // Filled once here; no later event reloads the topic list.
        new MeetingDatabase(getActivity()).queryTopicList(ProtocolUtil.getPreference(getActivity(), "mid"), topics);
        topicAdapter = new TopicListAdapter(topics, false, ProtocolUtil.getPreference(getActivity(), "topicId"));
        RecyclerView topicList = new RecyclerView(getActivity());
        topicList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is created in code and appended to the inflated root, which must therefore be a
        // ViewGroup.
        topicList.setAdapter(topicAdapter);
        ((ViewGroup) view).addView(topicList);
        EventBus.getDefault().register(this);
        return view;
    }

    @Subscriber(tag = "updateMeetingTopicId", mode = ThreadMode.ASYNC)
    public void updateMeetingTopicId(String topicId) {
        // selectedId is written on the bus thread, and the redraw is left to the handler because
        // views cannot be touched here.
        topicAdapter.selectedId = topicId;
        refreshHandler.sendEmptyMessage(0x2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, causes a full redraw of the list.
            topicAdapter.notifyDataSetChanged();
        }
    }
}
