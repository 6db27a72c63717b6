/*
 * Lists the current meeting's votes for the secretary and sends status changes for them.
 * loadBallots requests the votes through ApiBusiness and turns each record into a BallotArray
 * whose title carries a status label. It then posts code 16 so showBallots fills the expandable
 * list on the handler thread. The fragment is the ThreeArgCallback given to ResultForwarder, which
 * VoteAdapter receives. onResult stores a vote id and status, and code 25 runs submitJudge, which
 * sends them and reloads with code 2, as the "refreshVoteGroup" event also does.
 */
package com.brilemex.paperless.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.adapter.VoteAdapter;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.presenter.ResultForwarder;
import com.brilemex.paperless.presenter.ThreeArgCallback;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.model.BallotArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingSecretaryRightFragment extends Fragment implements ThreeArgCallback {

    private ExpandableListView voteList;
    private TextView tipView;
    private VoteAdapter voteAdapter;
    /**
     * Replaced with a new list on every loadBallots call, so showBallots must hand the new
     * reference to the adapter.
     */
    private List<BallotArray> ballotList;
    private String meetingId;
    private ApiBusiness meetingApi = new ApiBusiness(getActivity());
    private RightHandler handler = new RightHandler();

    /**
     * Vote id and status from the latest onResult; submitJudge sends these.
     */
    private String judgeId = "";
    private String judgeStatus = "";
    private Dialog progressDialog;
    /**
     * Last group tapped, or -1 if none; used only when the adapter is first created, to choose
     * which groups to expand.
     */
    private int expandedGroup = -1;
    private ResultForwarder voteHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        progressDialog = new Dialog(getActivity(), R.style.Custom_Progress);
        meetingId = ProtocolUtil.getPreference(getActivity(), "mid");
        // This fragment is passed as the ThreeArgCallback; the helper is then given to VoteAdapter
        // in showBallots.
        voteHelper = new ResultForwarder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshVoteGroup")
    public void refreshVoteGroup(String params) {
        // Code 2 reloads votes on the handler thread rather than on the async bus thread.
        handler.sendEmptyMessage(2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meeting_secretary_right,
                container, false);
        voteList = v.findViewById(R.id.el_secretary_vote);
        tipView = v.findViewById(R.id.tv_vote_tip);
        // Text for the empty state; showBallots decides whether it is visible.
        tipView.setText("该会议暂未创建表决");
        loadBallots();
        setupGroupClick();
        return v;
    }

    private void setupGroupClick() {
        voteList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                expandedGroup = groupPosition;
                // Returning false keeps the default expand and collapse behaviour.
                return false;
            }
        });
    }

    private void loadBallots() {
        ballotList = new ArrayList<BallotArray>();
        meetingApi.sendMeetingStopRequest(getActivity(), meetingId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                try {
                    // Only result_code "1" updates the list and posts code 16; other codes and
                    // onFailure leave the screen as it was.
                    if (json.getString("result_code").equals("1")) {
                        JSONArray array = json.getJSONArray("result_data");
                        // An empty array still leads to code 16, and since ballotList was just
                        // replaced, showBallots then shows the empty tip.
                        if (array.length() > 0) {
                            ballotList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject record = array.getJSONObject(i);
                                BallotArray ballot = new BallotArray();
                                ballot.status = record.getString("judge_status");
                                // A record with judge_title "Budget" and judge_status "1" gets the
                                // title "Budget[进行中]".
                                ballot.judgeTitle = record
                                        .getString("judge_title")
                                        + statusLabel(ballot.status);
                                // judge_id is kept in ju_opt_pid.
                                ballot.ju_opt_pid = record.getString("judge_id");
                                ballotList.add(ballot);
                            }
                        }
                        handler.sendEmptyMessage(16);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
            }
        });
    }

    private String statusLabel(String status) {
        // Any status other than "0" or "1" reads as ended.
        if (status.equals("0")) {
            return "[未开始]";
        } else if (status.equals("1")) {
            return "[进行中]";
        }
        return "[已结束]";
    }

    private void showBallots() {
        if (ballotList.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            // Groups are expanded only when the adapter is first made; later loads swap the list
            // and notify, leaving expansion as the user set it.
            if (voteAdapter == null) {
                voteAdapter = new VoteAdapter(null, ballotList,
                        1, voteHelper);
                voteList.setAdapter(voteAdapter);
                if (expandedGroup == -1) {
                    for (int i = 0; i < ballotList.size(); i++) {
                        voteList.expandGroup(i);
                    }
                } else if (expandedGroup <= (ballotList.size() - 1)) {
                    voteList.expandGroup(expandedGroup);
                }
            } else {
                voteAdapter.ballots = ballotList;
                voteAdapter.notifyDataSetChanged();
            }
            tipView.setVisibility(View.GONE);
        }
    }

    private void submitJudge() {
        meetingApi.sendJudgeRequest(getActivity(),
                meetingId, judgeId, judgeStatus, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        try {
                            if (response.getString("result_code")
                                    .equals("1")) {
                                // Code 21 shows the success toast only for result_code "1"; the
                                // reload and dialog dismissal below happen for any code, but not
                                // when reading result_code throws.
                                handler.sendEmptyMessage(21);
                            }
                            handler.sendEmptyMessage(2);
                            ProtocolUtil.dismissDialog(progressDialog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Context context) {
                        super.onFailure(context);
                        // A failed request only closes the progress dialog; the list is not
                        // reloaded.
                        ProtocolUtil.dismissDialog(progressDialog);
                    }
                });
    }

    /**
     * An empty status is ignored. The request is started via handler message 25 rather than
     * directly.
     */
    @Override
    public void onResult(String status, String voteId, int type) {
        if (!ProtocolUtil.isEmptyString(status)) {
            // Stored in fields because submitJudge runs later from the handler and reads them
            // there.
            judgeId = voteId;
            judgeStatus = status;
            handler.sendEmptyMessage(25);
        }
    }

    class RightHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 16:
                    showBallots();
                    break;
                case 21:
                    ToastUtil.showToast(getActivity(), "表决状态修改成功");
                    break;
                case 2:
                    loadBallots();
                    break;
                case 25:
                    submitJudge();
                    break;
            }
        }
    }
}
