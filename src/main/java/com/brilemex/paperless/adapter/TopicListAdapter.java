/*
 * Lists meeting topics in a RecyclerView and marks the topic whose id equals selectedId. When
 * showBeginTopic is true, the selected row shows the loading label and every other row shows a
 * begin label. When it is false, begin labels are hidden and only the selected row shows loading.
 */
package com.brilemex.paperless.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.MeetingTopic;

import java.util.List;

public class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<MeetingTopic> topics;
    /**
     * Compared with each topic's id on every bind, so it must not be null. The constructor
     * replaces this default with currentTopicId, and a new value shows only on rows bound
     * afterwards.
     */
    public String selectedId = "0";
    private boolean showBeginTopic;

    public TopicListAdapter(List<MeetingTopic> topics, boolean showBeginTopic, String currentTopicId) {
        this.topics = topics;
        selectedId = currentTopicId;
        this.showBeginTopic = showBeginTopic;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meeting_topic_item, null);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
        topicViewHolder.titleView.setText(topics.get(position).title.toString());

        if (showBeginTopic) {
            // Exactly one of the begin and loading labels is visible on each row in this branch.
            if (selectedId.equals(topics.get(position).id)) {
                topicViewHolder.beginView.setVisibility(View.GONE);
                topicViewHolder.loadingView.setVisibility(View.VISIBLE);
            } else {
                topicViewHolder.beginView.setVisibility(View.VISIBLE);
                topicViewHolder.loadingView.setVisibility(View.GONE);
            }
        } else {
            topicViewHolder.beginView.setVisibility(View.GONE);
            if (selectedId.equals(topics.get(position).id)) {
                topicViewHolder.loadingView.setVisibility(View.VISIBLE);
            } else {
                topicViewHolder.loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list passed in, which is held by reference rather than copied.
        return topics.size();
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {

        /**
         * Found once per holder, so each bind only sets text and toggles visibility.
         */
        TextView titleView;
        TextView loadingView;
        TextView beginView;

        public TopicViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_topic_item);
            loadingView = itemView.findViewById(R.id.tv_loading_topic);
            beginView = itemView.findViewById(R.id.tv_begin_topic);
        }
    }
}
