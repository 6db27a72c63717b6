/*
 * Shows the service requests of one meeting (MeetingServer entries) with content, sender and time,
 * plus a wait button, a dispose button and a completed label. Each row's controls come from the
 * item's type: "2" shows only the completed label, "1" shows only dispose, and any other value
 * shows both buttons. A click hides controls at once, stores type "1" or "2" through
 * MeetingDatabase, and then calls sendServerReply. That method posts a refresh event and a
 * formatted reply on EventBus. The clicked item's uid is put into the shared currentUid field
 * first, because sendServerReply reads it from there.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingServer;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ServerMessageAdapter extends BaseAdapter {

    private Context context;
    private List<MeetingServer> servers;
    private String meetingId;
    
	/**
	 * Holds the uid of the last clicked item; each click handler sets it just before
	 * sendServerReply uses it.
	 */
	private String currentUid;
    private MeetingDatabase store;


    public ServerMessageAdapter(Context context, List<MeetingServer> servers, String meetingId) {
        this.context = context;
        this.servers = servers;
        this.meetingId = meetingId;
        // One database helper per adapter, built from the constructor's context.
        this.store = new MeetingDatabase(context);
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int arg0) {
        return servers.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ServerHolder holder = null;
        if (convertView == null) {
            convertView = ViewGroup.inflate(parent.getContext(), R.layout.fragment_server_item, null);
            holder = new ServerHolder();
            holder.contentView = convertView.findViewById(R.id.tv_server_content);
            holder.nameView = convertView.findViewById(R.id.tv_server_name);
            holder.timeView = convertView.findViewById(R.id.tv_server_time);
            holder.waitButton = convertView.findViewById(R.id.btn_wait);
            holder.disposeButton = convertView.findViewById(R.id.btn_dispose);
            holder.completeView = convertView.findViewById(R.id.tv_complete);

            convertView.setTag(holder);
        } else {
            holder = (ServerHolder) convertView.getTag();
        }
        // Final copy so the anonymous listeners below can reach this row's views.
        final ServerHolder viewHolder = holder;
        // Listeners are reattached on every bind, so a recycled row acts on its current position
        // rather than the one it was first built for.
        holder.waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	viewHolder.waitButton.setVisibility(View.GONE);
            	currentUid = servers.get(position).uid;
            	// Only the database row and the visible button change here; the in-memory item's
            	// type field is left as it was.
            	store.updateServerType(currentUid,meetingId,servers.get(position).id ,"1");
            	sendServerReply(servers.get(position).msg, servers.get(position).time, "wait");              
            }
        });
        holder.disposeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Dispose hides both buttons and shows the completed label, matching what type "2"
            	// shows on a redraw.
            	viewHolder.waitButton.setVisibility(View.GONE);
            	viewHolder.disposeButton.setVisibility(View.GONE);
            	viewHolder.completeView.setVisibility(View.VISIBLE);
            	currentUid = servers.get(position).uid;
            	store.updateServerType(currentUid,meetingId,servers.get(position).id ,"2");
            	sendServerReply(servers.get(position).msg, servers.get(position).time, "dispose");

            }
        });
        // type must be non-null. Example: type "1" leaves only dispose visible; null-free values
        // other than "1" and "2", such as "0", show both buttons.
        String type = servers.get(position).type;
        if (type.equals("2")) {
        	holder.waitButton.setVisibility(View.GONE);
        	holder.disposeButton.setVisibility(View.GONE);
        	holder.completeView.setVisibility(View.VISIBLE);
        } else {
        	// Each branch sets all three views, because a recycled row may still hold another
        	// item's visibility.
        	holder.disposeButton.setVisibility(View.VISIBLE);
        	if (type.equals("1")) {
        		holder.waitButton.setVisibility(View.GONE);
        	} else {
            	holder.waitButton.setVisibility(View.VISIBLE);
        	}
        	holder.completeView.setVisibility(View.GONE);
        }
        holder.contentView.setText("内容:" + servers.get(position).msg);
        holder.nameView.setText("发起人:" + servers.get(position).userName);
        holder.timeView.setText("时间:" + servers.get(position).time);
        Log.e("Tag", position + "position" + holder.waitButton.getVisibility() + "btnWait" + holder.disposeButton.getVisibility() + "btnDispose");

        return convertView;
    }
    

    class ServerHolder {
        TextView contentView;
        TextView nameView;
        TextView timeView;
        Button waitButton;
        Button disposeButton;
        TextView completeView;
    }
    private void sendServerReply(String Msg, String reply_time, String type) {
    	// Posted with an empty payload before the JSON is built, so the refresh event goes out
    	// even when building the reply fails.
    	EventBus.getDefault().post("", "updateServerData");
		JSONObject protocolObj = new JSONObject();
        try {
        	protocolObj.put("msg", Msg);
        	protocolObj.put("type", type);
        	// Reads the shared field, so the caller must set currentUid first.
        	protocolObj.put("uid", currentUid);
        	protocolObj.put("mid", meetingId);
        	protocolObj.put("rt", reply_time);

        	// The JSON is formatted through ProtocolUtil.format1012 with 65539 and posted under
        	// "sendServerData". On a JSONException only a stack trace is printed and nothing is
        	// sent.
        	EventBus.getDefault().post(ProtocolUtil.format1012(protocolObj, 65539), "sendServerData");		   
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
