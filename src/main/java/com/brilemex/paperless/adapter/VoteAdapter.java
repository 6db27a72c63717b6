/*
 * Drives the secretary's vote controls in an expandable list: each group is one vote item, and its
 * single child is a row of five buttons to begin, finish, remind, release results and reset. Mode
 * 0 works on VoteGroup entries (meeting proposals) and any other mode on BallotArray entries
 * (quick votes). Binding a child enables buttons according to the item's status string and
 * attaches listeners that carry the item's id. A tap passes through sendVoteCommand, which turns
 * the button and mode into a command code and hands code, id and mode to the ResultForwarder.
 */
package com.brilemex.paperless.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.presenter.ResultForwarder;
import com.brilemex.paperless.model.BallotArray;
import com.brilemex.paperless.model.VoteGroup;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.List;

public class VoteAdapter extends BaseExpandableListAdapter {
    public List<VoteGroup> voteGroups;
    public List<BallotArray> ballots;
    private ResultForwarder sender;
    private int mode;
    private String sendCode;

    /**
     * Only the list that matches mode is stored and the other field stays null, so every accessor
     * branches on mode before touching a list.
     */
    public VoteAdapter(List<VoteGroup> voteGroups, List<BallotArray> ballots, int mode, ResultForwarder sender) {
        if (mode == 0) {
            this.voteGroups = voteGroups;
        } else {
            this.ballots = ballots;
        }
        this.sender = sender;
        this.mode = mode;
    }

    /**
     * In mode 0 the count is the number of vote groups, otherwise the number of ballots.
     */
    @Override
    public int getGroupCount() {
        // 父集个数
        return mode == 0 ? voteGroups.size() : ballots.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // 子集个数
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // 获取父集
        return mode == 0 ? voteGroups.get(groupPosition) : ballots.get(groupPosition);
    }

    /**
     * The only child row acts on the whole item, so it returns the same object as getGroup.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // 获取父集下标，和子集下标
        return mode == 0 ? voteGroups.get(groupPosition) : ballots.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        VoteGroupHolder holder;
        if (convertView == null) {
            holder = new VoteGroupHolder();
            convertView = ViewGroup.inflate(parent.getContext(), R.layout.layout_secretary_vote_group, null);
            holder.titleText = convertView.findViewById(R.id.tv_vote_name);
            holder.orderText = convertView.findViewById(R.id.tv_vote_order);
            holder.iconView = convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (VoteGroupHolder)convertView.getTag();
        }
        if (mode == 0 && voteGroups != null) {
            holder.titleText.setText(voteGroups.get(groupPosition).voteGroupTitle);
        } else if (ballots != null){
            holder.titleText.setText(ballots.get(groupPosition).judgeTitle);
        }
        return convertView;
    }

    /**
     * Codes by button, mode 0 first: begin 120 or 100, remind 121 or 101, finish 122 or 102, reset
     * 123 or 103, release 124 or 104. For example, finish in mode 1 forwards "102" with the
     * ballot's ju_opt_pid.
     */
    public void sendVoteCommand(View v, String id) {
        switch (v.getId()){
            case R.id.btn_begin_vote:
                if (mode == 0) {
                    sendCode = "120";
                } else {
                    sendCode = "100";
                }
                break;
            case R.id.btn_reset_vote:
                if (mode == 0) {
                    sendCode = "123";
                } else {
                    sendCode = "103";
                }
                break;
            case R.id.btn_remind_vote:
                if (mode == 0) {
                    sendCode = "121";
                } else {
                    sendCode = "101";
                }
                break;
            case R.id.btn_finish_vote:
                if (mode == 0) {
                    sendCode = "122";
                } else {
                    sendCode = "102";
                }
                break;
            case R.id.btn_release_result:
                if (mode == 0) {
                    sendCode = "124";
                } else {
                    sendCode = "104";
                }
                break;
        }
        Log.e("tag", sendCode + "," + id + "," + mode + "setSend1" + "=");
        // Nothing is forwarded while no code has been chosen.
        if (!ProtocolUtil.isEmptyString(sendCode)){
			sender.forward(sendCode, id, mode);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        VoteButtonsHolder holder;
        if (convertView == null) {
            holder = new VoteButtonsHolder();
            convertView = ViewGroup.inflate(parent.getContext(), R.layout.layout_secretary_vote_item, null);
            holder.beginButton = convertView.findViewById(R.id.btn_begin_vote);
            holder.finishButton = convertView.findViewById(R.id.btn_finish_vote);
            holder.remindButton = convertView.findViewById(R.id.btn_remind_vote);
            holder.releaseButton = convertView.findViewById(R.id.btn_release_result);
            holder.resetButton = convertView.findViewById(R.id.btn_reset_vote);
            convertView.setTag(holder);
        } else {
            holder = (VoteButtonsHolder)convertView.getTag();
        }
        // Final so the listeners below can capture it: voteGroupId in mode 0, ju_opt_pid
        // otherwise.
        final String id;
        if (mode == 0) {
            // 会议议案
            id = voteGroups.get(groupPosition).voteGroupId;
            setButtonsState(holder.beginButton, holder.resetButton,
                    holder.remindButton, holder.finishButton,
                    holder.releaseButton, voteGroups.get(groupPosition).voteGroupStatus);
        } else {
            // 快速表决
            id = ballots.get(groupPosition).ju_opt_pid;
            setButtonsState(holder.beginButton, holder.resetButton,
                    holder.remindButton, holder.finishButton,
                    holder.releaseButton, ballots.get(groupPosition).status);
        }
        // Listeners are replaced on every bind, so a recycled row sends the id of the group it now
        // shows rather than its previous one.
        holder.beginButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoteCommand(v, id);
            }
        });

        holder.finishButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoteCommand(v, id);
            }
        });

        holder.remindButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoteCommand(v, id);
            }
        });

        holder.releaseButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoteCommand(v, id);
            }
        });

        holder.resetButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVoteCommand(v, id);
            }
        });

        return convertView;
    }

    /**
     * Disables and dims all five buttons to 0.4 alpha, then re-enables the ones the status allows,
     * so no state from a recycled row carries over.
     */
    private void setButtonsState(TextView startButton, TextView resetButton,
                                 TextView remindButton, TextView endButton,
                                 TextView releaseButton, String state) {
        startButton.setEnabled(false);
        resetButton.setEnabled(false);
        remindButton.setEnabled(false);
        endButton.setEnabled(false);
        releaseButton.setEnabled(false);
        startButton.setAlpha(0.4f);
        resetButton.setAlpha(0.4f);
        remindButton.setAlpha(0.4f);
        endButton.setAlpha(0.4f);
        releaseButton.setAlpha(0.4f);
        // 按状态启用对应按钮
        if (state.equals("0")) {
            startButton.setEnabled(true);
            resetButton.setEnabled(true);
            startButton.setAlpha(1.0f);
            resetButton.setAlpha(1.0f);
        } else if (state.equals("1")) {
            resetButton.setEnabled(true);
            remindButton.setEnabled(true);
            endButton.setEnabled(true);
            resetButton.setAlpha(1.0f);
            remindButton.setAlpha(1.0f);
            endButton.setAlpha(1.0f);
        } else if (state.equals("2")) {
            resetButton.setEnabled(true);
            releaseButton.setEnabled(true);
            resetButton.setAlpha(1.0f);
            releaseButton.setAlpha(1.0f);
        }  else{
            startButton.setEnabled(true);
            resetButton.setEnabled(true);
            remindButton.setEnabled(true);
            endButton.setEnabled(true);
            releaseButton.setEnabled(true);

        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // 是否允许点击！true为允许
        return true;
    }

    class VoteGroupHolder {
        TextView titleText;
        TextView orderText;
        ImageView iconView;
    }

    class VoteButtonsHolder {
        public TextView beginButton;
        public TextView resetButton;
        public TextView remindButton;
        public TextView finishButton;
        public TextView releaseButton;
    }
}
