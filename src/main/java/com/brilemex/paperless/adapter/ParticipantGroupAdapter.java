/*
 * Shows participants under named group headers, each group expanding into a single grid of its
 * members. The map holds each group's list and groupNames fixes their order: a group position is
 * turned into a name through groupNames, then that name is looked up in the map. Binding the child
 * row gives the grid a new ParticipantSignAdapter over that group's list.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.MeetingParticipant;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParticipantGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    private Map<String, List<MeetingParticipant>> participantsByGroup;
    private List<String> groupNames;

    public ParticipantGroupAdapter(
            Map<String, List<MeetingParticipant>> participantsByGroup,
            List<String> groupNames, Context context) {
        this.participantsByGroup = participantsByGroup;
        this.context = context;
        this.groupNames = groupNames;
        // With no map, one group keyed by the empty string with an empty list is built, and the
        // passed groupNames is replaced too, so the list shows a single empty header.
        if (participantsByGroup == null) {
            this.participantsByGroup = new LinkedHashMap<String, List<MeetingParticipant>>();
            this.participantsByGroup.put("", new LinkedList<MeetingParticipant>());
            this.groupNames = new LinkedList<String>();
            this.groupNames.add("");
        }
    }

    /**
     * The count comes from the map while names come from groupNames, so both must hold the same
     * keys in the same order; a map of three groups needs exactly three names.
     */
    public int getGroupCount() {
        return participantsByGroup.size();
    }

    /**
     * Each group has exactly one child, the grid row that holds all of that group's participants.
     */
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return participantsByGroup.get(groupNames.get(groupPosition));
    }

    public Object getChild(int groupPosition, int childPosition) {
        // 父集下标，子集下标
        return participantsByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return participantsByGroup.size() > groupPosition ? 1 : 0;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return participantsByGroup.size() > groupPosition
                && participantsByGroup.size() > childPosition ? 1 : 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(context,
                    R.layout.expandablelist_user_group, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_user_group))
                .setText(groupNames.get(groupPosition).toString());
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
    	Log.e("tag", "key8！");
    	
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.user_list_grid, null);
        }
        List<MeetingParticipant> users = participantsByGroup
                .get(groupNames.get(groupPosition));
        
        // A new grid adapter is set on every bind, so a row recycled from another group shows this
        // group's users.
        GridView child = convertView
                .findViewById(R.id.list_participant_content);
        child.setAdapter(new ParticipantSignAdapter(users, context));
        
        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
