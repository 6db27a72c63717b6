package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.util.ProtocolUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * The participant's vote page, page 0 of MeetingVoteFragment. It shows the meeting's vote group
 * under way from the vote-group list (040). Once a group that "refreshVote" named has ended, its
 * result can be opened through "userShowVoteResult".
 */
public class MeetingVoteLeftFragment extends Fragment {

    private TextView tvTip;
    private TextView btnResult;
    private ApiBusiness voteRequester = new ApiBusiness(getActivity());
    private VoteHandler handler = new VoteHandler();
    private String tip = "";
    private String resultId = "";
    /**
     * The group id named by the last "refreshVote" (122 finish); "" when none was named.
     */
    private String refreshKey = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshVote")
    public void refreshVote(String groupId) {
        if (!ProtocolUtil.isEmptyString(groupId)) {
            refreshKey = groupId;
        }
        handler.sendEmptyMessage(2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View voteView = inflater.inflate(R.layout.meeting_vote_left, container, false);
        tvTip = (TextView) voteView.findViewById(R.id.tv_tip);
        btnResult = (TextView) voteView.findViewById(R.id.btn_result);
        btnResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(resultId, "userShowVoteResult");
            }
        });
        loadVoteGroups();
        return voteView;
    }

    /**
     * A group with status "1" is under way; the named group with status "2" has ended and offers
     * its result.
     */
    private void loadVoteGroups() {
        String mid = ProtocolUtil.getPreference(getActivity(), "mid");
        voteRequester.sendMeetingStartRequest(getActivity(), mid, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    if (response.getString("result_code").equals("1")) {
                        JSONArray groups = response.getJSONArray("result_data");
                        tip = "未有正在进行的投票！";
                        resultId = "";
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.getJSONObject(i);
                            String status = group.getString("vote_group_status");
                            if (status.equals("1")) {
                                tip = "标题:" + group.getString("vote_group_title") + "[投票中]";
                            } else if (status.equals("2") && group.getString("vote_group_id").equals(refreshKey)) {
                                tip = group.getString("vote_group_title") + "[已结束]";
                                resultId = refreshKey;
                            }
                        }
                        handler.sendEmptyMessage(16);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    class VoteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    loadVoteGroups();
                    break;
                case 16:
                    tvTip.setText(tip);
                    btnResult.setVisibility(ProtocolUtil.isEmptyString(resultId) ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }
}
