/*
 * Loads the current vote for the stored meeting id and user uuid, lists its options through a
 * BallotAdapter, and submits the chosen value and comment for each option as one JSON request.
 * Network callbacks and async EventBus events do not change the views directly; they send codes to
 * BallotHandler: 1 submits, 2 reloads, 3 re-enables the send button, 16 renders the list, and -13
 * shows the no-permission tip. After a submit succeeds, the view is reloaded, so the server's
 * user_detail records decide whether the vote counts as submitted. A "refreshBallot" event also
 * triggers a reload and sets refreshKey, which decides whether the results button is shown.
 */
package com.brilemex.paperless.fragment;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.BallotAdapter;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.model.BallotArray;
import com.brilemex.paperless.model.BallotHeader;
import com.brilemex.paperless.model.UserDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingVoteRightFragment extends Fragment {

    private TextView btnSend;
    private TextView btnResult;
    private TextView tvTip;
    private ListView listBallot;
    private BallotAdapter adapter;
    private String[] optionIds;
    private List<String> comments;
    private JSONObject submitData;
    private String userId;
    private ApiBusiness voteRequester = new ApiBusiness(getActivity());
    private String voteTitle = "";
    /**
     * Cleared at the start of each successful response and refilled; renderBallots hands both
     * lists to a new adapter.
     */
    private List<BallotArray> ballots = new ArrayList<BallotArray>();
    private List<UserDetail> userDetails = new ArrayList<UserDetail>();
    /**
     * Built with the fragment, so its messages are handled on that thread's looper.
     */
    private BallotHandler handler = new BallotHandler();
    private int voteStatus = 1; //1为未提交，2为已提交
    /**
     * Set from the latest response that has judge_id, and kept when a later response has none, so
     * the results button can still post it.
     */
    private String judgeId = "";
    private String unusedTagValue = "";
    /**
     * Stays "-1" until a refreshBallot event brings an id. The results button appears only when
     * this equals judgeId.
     */
    private String refreshKey = "-1";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts from onCreate to onDestroy, which is longer than the view's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * "start" resets the key to "-1", an empty string leaves it unchanged, and any other value
     * becomes the key. In each case the view is reloaded. For example, "42" sets refreshKey to
     * "42"; if the next response has no judge_id and judgeId is "42", the results button is shown.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshBallot")
    public void refreshBallotData(String judgeIds) {
        if (judgeIds.equals("start")) {
            refreshKey = "-1";
        } else if (!ProtocolUtil.isEmptyString(judgeIds)) {
            refreshKey = judgeIds;
        }
        handler.sendEmptyMessage(2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ballotView = inflater.inflate(R.layout.meeting_vote_right, container, false);

        btnSend = ballotView.findViewById(R.id.btn_send);
        btnResult = ballotView.findViewById(R.id.btn_result);
        tvTip = ballotView.findViewById(R.id.tv_tip);
        listBallot = ballotView.findViewById(R.id.list_ballot_content);

        // Needs the views found above, because the request callbacks change their visibility.
        loadBallot();

        bindSendListeners();
        return ballotView;
    }

    private void bindSendListeners() {
        btnResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty judgeId means no vote has been loaded yet, so there is nothing to show.
                if (!ProtocolUtil.isEmptyString(judgeId)) {
                    EventBus.getDefault().post(judgeId, "userShowResult");
                } else {
                    ToastUtil.showToast(getActivity(), "未查询到相关的表决结果！");
                }
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires one selected value per option and no earlier submission. For example,
                // with 3 options and only 2 chosen, the else branch shows a toast and leaves the
                // button enabled.
                if (adapter.selectedValues.size() == optionIds.length && voteStatus != 2) {
                    // Disabling the button before sending blocks a second tap; message 3
                    // re-enables it if the request fails.
                    btnSend.setEnabled(false);
                    btnSend.setAlpha(.4f);
                    btnSend.setText("已提交");
                    submitData = new JSONObject();
                    JSONArray tickets = new JSONArray();
                    comments = new ArrayList<String>();
                    // One comment per option: optionIds[i] is row i, whose view the adapter caches
                    // under position i once rendered; a row never rendered sends "".
                    for (int i = 0; i < optionIds.length; i++) {
                        LinearLayout linearLayout = (LinearLayout) adapter.viewCache.get(i);
                        EditText editText = linearLayout == null ? null : (EditText) linearLayout.findViewById(R.id.ed_tip);
                        if (editText == null || editText.getText().length() == 0) {
                            comments.add("");
                        } else {
                            comments.add(editText.getText().toString());
                        }
                    }
                    // 收集传递到服务端的数据
                    for (int i = 0; i < optionIds.length; i++) {
                        // One object per option, added to tickets only when the option's id
                        // matches; an option whose id is not in changedOptionIds gets no ticket.
                        JSONObject ticket = new JSONObject();
                        // The adapter keys changedOptionIds and selectedValues by option id, so an
                        // option gets a ticket when its id was changed; for example, id "3" takes
                        // the value selected for option 3.
                        for (int j = 0; j < adapter.changedOptionIds.size(); j++) {
                            String changedOptionId = String.valueOf(adapter.changedOptionIds.get(j));
                            if (optionIds[i].equals(changedOptionId)) {
                                try {
                                    ticket.put("option_id", optionIds[i]);
                                    ticket.put("type", adapter.selectedValues.get(adapter.changedOptionIds.get(j)));
                                    ticket.put("comment", comments.get(i));
                                    tickets.put(ticket);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    try {
                        submitData.put("judge_id", judgeId);
                        submitData.put("user_id", userId);
                        submitData.put("tickets", tickets);
                        submitData.put("ip", ProtocolUtil.getLocalIpAddress());
                        // Message 1 is sent only after all four fields have been put; submitVote
                        // reads submitData when the message is handled.
                        handler.sendEmptyMessage(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("tag", ProtocolUtil.getLocalIpAddress() + "表决结果" + submitData.toString());
                } else {
                    btnSend.setEnabled(true);
                    btnSend.setAlpha(1f);
                    btnSend.setText("提交");
                    ToastUtil.showToast(getActivity(), "每个主题都要表决，不能落空！");
                }
            }
        });
    }

    /**
     * Does nothing beyond the visibility resets unless both the user uuid and the stored meeting
     * id are non-empty.
     */
    private void loadBallot() {
        userId = App.loadUuid();
        String mid = ProtocolUtil.getPreference(getActivity(), "mid");
        // Hides the results button and shows the list before each request; the response may change
        // both.
        btnResult.setVisibility(View.GONE);
        listBallot.setVisibility(View.VISIBLE);
        if (!ProtocolUtil.isEmptyString(userId) && !ProtocolUtil.isEmptyString(mid)) {
            voteRequester.sendUserMeetingRequest(getActivity(), mid, userId, new ApiCallback() {
                @Override
                public void onFailure(Context context) {
                    super.onFailure(context);
                    btnSend.setVisibility(View.GONE);
                    tvTip.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    try {
                        userDetails.clear();
                        ballots.clear();
                        // For any other result code, no render message is sent.
                        if (response.getString("result_code").equals("1")) {
                            JSONObject meetingData = response.getJSONObject("result_data");
                            BallotHeader header = new BallotHeader();
                            if (meetingData.has("judge_id")) {
                                Log.e("tag", "投票开始！");

                                // judge_access_uid is a comma-separated list of user ids; an empty
                                // value or the text "null" means there is no restriction. For
                                // example, "7,9" with userId "9" allows the vote, while userId "8"
                                // sends -13 and returns before judgeId or the lists are filled.
                                if (meetingData.has("judge_access_uid")) {
                                    String judgeUids = meetingData.getString("judge_access_uid");
                                    Log.e("tag", "judgeAccessUid" + judgeUids);
                                    if (!judgeUids.equals("null") && !ProtocolUtil.isEmptyString(judgeUids)) {
                                        String[] judgeAccessUid = judgeUids.split(",");
                                        Log.e("tag", "judgeAccessUid1" + judgeAccessUid.length);
                                        boolean allow = false;
                                        for (int j =0; j<judgeAccessUid.length; j++){
                                            Log.e("tag", "judgeAccessUid2" + judgeAccessUid[j]);
                                            if (judgeAccessUid[j].equals(userId)){
                                                allow = true;
                                            }
                                        }

                                        if (!allow){
                                            handler.sendEmptyMessage(-13);
                                            return;
                                        }
                                    }
                                }
                                header.judge_id = meetingData.getString("judge_id");
                                judgeId = header.judge_id;
                                header.judge_mid = meetingData.getString("judge_mid");
                                header.judge_status = meetingData.getString("judge_status");
                                voteTitle = meetingData.getString("judge_title");
                                JSONArray userInfo = meetingData.getJSONArray("user_detail");
                                // A non-empty user_detail means this user has already voted:
                                // voteStatus becomes 2 and the send button is disabled. The
                                // records go to the adapter.
                                if (userInfo.length() > 0) {
                                    btnSend.setEnabled(false);
                                    btnSend.setAlpha(.4f);
                                    btnSend.setText("已提交");
                                    voteStatus = 2;
                                    for (int j = 0; j < userInfo.length(); j++) {
                                        UserDetail userDetail = new UserDetail();
                                        JSONObject userInfoDetail = userInfo.getJSONObject(j);
                                        userDetail.jutkComment = userInfoDetail.getString("ju_tk_comment");
                                        userDetail.jutkId = userInfoDetail.getString("ju_tk_id");
                                        userDetail.jutkJid = userInfoDetail.getString("ju_tk_jid");
                                        userDetail.jutkOptId = userInfoDetail.getString("ju_tk_opt_id");
                                        userDetail.jutkTime = userInfoDetail.getString("ju_tk_time");
                                        userDetail.jutkType = userInfoDetail.getString("ju_tk_type");
                                        userDetail.jutkUid = userInfoDetail.getString("ju_tk_uid");
                                        userDetails.add(userDetail);
                                    }
                                } else {
                                    voteStatus = 1;
                                    btnSend.setEnabled(true);
                                    btnSend.setAlpha(1f);
                                    btnSend.setText("提交");
                                }
                                JSONArray options = meetingData.getJSONArray("options");
                                if (options.length() > 0) {
                                    btnSend.setVisibility(View.VISIBLE);
                                    // One slot per option in server order; the send handler relies
                                    // on this to match row i with optionIds[i].
                                    optionIds = new String[options.length()];
                                    for (int i = 0; i < options.length(); i++) {
                                        JSONObject ballotDetail = options.getJSONObject(i);
                                        BallotArray ballotArray = new BallotArray();
                                        ballotArray.ju_opt_id = ballotDetail.getString("ju_opt_id");
                                        ballotArray.ju_opt_pid = ballotDetail.getString("ju_opt_pid");
                                        ballotArray.ju_opt_title = ballotDetail.getString("ju_opt_title");
                                        ballotArray.judge_opt_title = ballotDetail.getString("judge_opt_title");
                                        ballots.add(ballotArray);
                                        optionIds[i] = ballotArray.ju_opt_id;
                                    }
                                    // Rendering starts only after both lists are filled; with no
                                    // options, only the tip is shown and no render message is
                                    // sent.
                                    handler.sendEmptyMessage(16);

                                } else {
                                    btnSend.setVisibility(View.GONE);
                                    tvTip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // No judge_id means no vote is open. The results button appears
                                // only if the refresh event carried the id of the last loaded
                                // vote.
                                if (!ProtocolUtil.isEmptyString(judgeId)) {
                                    if (refreshKey.equals(judgeId)) {
                                        btnResult.setVisibility(View.VISIBLE);
                                    }
                                }
                                btnSend.setVisibility(View.GONE);
                                listBallot.setVisibility(View.GONE);
                                tvTip.setVisibility(View.VISIBLE);
                                // Lists are empty here, so renderBallots shows the previous
                                // voteTitle marked as ended, or the no-vote tip if there is no
                                // title.
                                handler.sendEmptyMessage(16);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        btnSend.setVisibility(View.GONE);
                        tvTip.setVisibility(View.VISIBLE);
                        // Clearing the title makes renderBallots show the no-vote tip instead of
                        // the ended title.
                        voteTitle = "";
                        listBallot.setVisibility(View.GONE);
                        handler.sendEmptyMessage(16);
                    }
                }
            });
        }
    }

    /**
     * Posts submitData as it was built; on success, message 2 reloads, and the reload sets the
     * button from the server's answer.
     */
    private void submitVote() {
        voteRequester.sendRawRequest(getActivity(), submitData, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Log.e("Tag", "提交成功！" + response.toString());
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
                // BaseBusiness calls onFailure when the request fails: the send button comes back so
                // the user can retry. The reload after success sets it from the server's answer.
                handler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Sets the tip from voteTitle, marks the vote as ended when both lists are empty, and then
     * always installs a fresh adapter built with the current voteStatus.
     */
    private void renderBallots() {
        if (!ProtocolUtil.isEmptyString(voteTitle)) {
            tvTip.setText("标题:" + voteTitle);
        } else {
            tvTip.setText("未有正在召开的表决！");
        }

        // For example, a title "Budget" with no options and no user details gives "Budget[已结束]".
        if (ballots.size() == 0 && userDetails.size() == 0) {
            listBallot.setAdapter(null);

            if (!ProtocolUtil.isEmptyString(voteTitle)) {
                tvTip.setText(voteTitle + "[已结束]");
            }
        }

        // Each render replaces the adapter, so the selections, changed ids and cached rows held by
        // the old one are dropped.
        adapter = new BallotAdapter(ballots, getActivity(), voteStatus, userDetails);
        listBallot.setAdapter(adapter);
    }

    class BallotHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    submitVote();
                    break;
                case 2:
                    loadBallot();
                    break;
                case 3:
                    btnSend.setEnabled(true);
                    btnSend.setAlpha(1f);
                    btnSend.setText("提交");
                    break;
                case 16:
                    renderBallots();
                    break;
                // Sent from loadBallot when the user's uuid is not in the access list; it hides
                // the send button and shows the permission tip.
                case -13:
                    tvTip.setText("你并无参与该表决的权限！");
                    btnSend.setVisibility(View.GONE);
                    tvTip.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
