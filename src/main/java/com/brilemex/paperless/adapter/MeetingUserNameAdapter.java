/*
 * Adapts a list of meeting participants to rows showing one name each, built from the item_user
 * layout. Rows are recycled through a UserNameHolder stored as the view tag. The label is chosen
 * per participant: a placeholder when the nickname is null, else the nickname. For anyone but the
 * current uid with a non-empty sign_substitute, the label becomes the substitute with the nickname
 * in brackets.
 */
package com.brilemex.paperless.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.MeetingParticipant;

import java.util.List;

//适配器

public class MeetingUserNameAdapter extends BaseAdapter {
    /**
     * Held by reference, so later changes to the caller's list show up on the next redraw.
     */
    List<MeetingParticipant> participants;
    //保存自己的id
    private String currentUid = "";

    /**
     * The empty default of currentUid is replaced here by whatever the caller passes.
     */
    public MeetingUserNameAdapter(List<MeetingParticipant> participants, String currentUid) {
        super();
        this.currentUid = currentUid;
        this.participants = participants;
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Object getItem(int arg0) {
        return participants.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return participants == null ? 0 : 1;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup parent) {
        UserNameHolder holder = null;
        // A fresh row is inflated only when nothing can be recycled; otherwise the holder saved as
        // the tag is reused.
        if (convertView == null) {
            convertView = ViewGroup.inflate(parent.getContext(), R.layout.item_user, null);
            holder = new UserNameHolder();
            holder.nameView = convertView.findViewById(R.id.username);
            convertView.setTag(holder);
        } else {
            holder = (UserNameHolder) convertView.getTag();
        }
        //可以根据具体的用户，确定是否代签，被代签，自己的状态

        MeetingParticipant participant = participants.get(arg0);
        String name = participant.nickname;
        if (name == null) {
            holder.nameView.setText("未命名");
        } else {
            if (participant.uid.equals(currentUid)) {
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText(name);
            }
        }
        //若代签和名字同时显示，则优先显示代签
        if (participant.sign_substitute != null && !participant.sign_substitute.equals("")) {
            if (participant.uid.equals(currentUid)) {
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText(participant.sign_substitute + "[" + name + "]");
            }
        }

        return convertView;
    }

    //持有者
    class UserNameHolder {
        TextView nameView;
    }

}
