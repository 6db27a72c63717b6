/*
 * Lists pending screen-sync requests (SyncData) in reverse order, reusing the server-item layout
 * with its two buttons relabelled reject and allow. Each click reads the request at index =
 * count-1-position. Reject sends a "no" reply to the request's compereid. Allow posts an approval
 * JSON with the request's page, screen, file, centre point, scale, offset and file type. Both
 * actions then post a "deleteSyncOrder" event holding fileId and userName. compereId is a shared
 * field that each click sets before sendSyncReply reads it. Every outgoing message goes over
 * EventBus under "sendServerData".
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.SyncData;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SyncRequestAdapter extends BaseAdapter {
        private List<SyncData> syncDataList;
        private Context context;
        /**
         * Set by each click to the chosen request's compereid; sendSyncReply sends it as "uid".
         */
        private String compereId;
		public List<Integer> selectedPositions;
		private String meetingId;


        public SyncRequestAdapter(Context context, List<SyncData> syncDataList) {
            this.context = context;
            this.syncDataList = syncDataList;
            selectedPositions = new ArrayList<>();
            // Read once from the "mid" preference, so a later change to that preference is not
            // seen by this adapter.
            meetingId = ProtocolUtil.getPreference(context, "mid");

        }

        @Override
        public int getCount() {
            return syncDataList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return syncDataList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SyncRequestHolder holder = null;
            if (convertView == null) {
                convertView = ViewGroup.inflate(parent.getContext(), R.layout.fragment_server_item, null);
                holder = new SyncRequestHolder();
                holder.contentView = convertView.findViewById(R.id.tv_server_content);
                holder.nameView = convertView.findViewById(R.id.tv_server_name);
                holder.timeView = convertView.findViewById(R.id.tv_server_time);
                holder.rejectButton= convertView.findViewById(R.id.btn_wait);
                holder.allowButton=convertView.findViewById(R.id.btn_dispose);
                holder.completeView=convertView.findViewById(R.id.tv_complete);

                convertView.setTag(holder);
            } else {
                holder = (SyncRequestHolder) convertView.getTag();
            }
            // Reverses the list for display. Example: with 3 requests, position 0 shows index 2
            // and position 2 shows index 0, so the last list entry sits at the top. The value is
            // final so both listeners capture it, and it is recomputed on each bind from the
            // current size.
            final  int index =getCount()-1-position;
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Must come before sendSyncReply, which takes the reply's uid from this field.
                	compereId = syncDataList.get(index).compereid;
					// The reply carries an empty reply time and type "no".
					sendSyncReply("秘书拒绝了你发起同屏的申请", "", "no");
					JSONObject protocolObj = new JSONObject();
					try {
						// If building this JSON throws, the exception is swallowed and no
						// deleteSyncOrder event is posted.
						protocolObj.put("fileId", syncDataList.get(index).fileId);
						protocolObj.put("userName", syncDataList.get(index).userName);
						EventBus.getDefault().post(protocolObj.toString(), "deleteSyncOrder");
					} catch (JSONException e) {
					}
				}
            });
            holder.allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	compereId = syncDataList.get(index).compereid;
                	// All arguments are Strings, so their order must match the parameter order of
                	// sendSyncApproval exactly; a swap would not be caught by the compiler.
                	sendSyncApproval(
    						syncDataList.get(index).compereid, 
    						syncDataList.get(index).pagenum,
    						syncDataList.get(index).screenId,
    						syncDataList.get(index).fileId, 
    						syncDataList.get(index).centralpoint_x,
    						syncDataList.get(index).centralpoint_y,
    						syncDataList.get(index).userName,
    						syncDataList.get(index).fileName,
    						syncDataList.get(index).scaleX,
    						syncDataList.get(index).scaleY,
    						syncDataList.get(index).offsetX,
    						syncDataList.get(index).offsetY,
    						syncDataList.get(index).fileType);
                	
                	// Same delete payload as in reject, posted after the approval has been sent.
                	JSONObject protocolObj = new JSONObject();
					try {
						protocolObj.put("fileId", syncDataList.get(index).fileId);
						protocolObj.put("userName", syncDataList.get(index).userName);
						EventBus.getDefault().post(protocolObj.toString(), "deleteSyncOrder");
					} catch (JSONException e) {
					}
                	
                }
            });


            // timeView and completeView are never set by this adapter, so they keep what the
            // layout gives them.
            holder.contentView.setText("文件名:" + syncDataList.get(index).fileName);
            holder.nameView.setText("发起人:" + syncDataList.get(index).userName);
            // Labels are set in code on every bind rather than taken from the shared layout.
            holder.rejectButton.setText("拒绝");
            holder.allowButton.setText("允许");

            return convertView;
        }

        class SyncRequestHolder {
            TextView contentView;
            TextView nameView;
            TextView timeView;
            Button rejectButton;
            Button allowButton;
            TextView completeView;
        }
        /**
         * Builds the msg, type, uid, mid and rt fields. uid comes from compereId, so a click must
         * set that field first. The message is formatted with 65539; a JSONException only prints a
         * stack trace.
         */
        private void sendSyncReply(String Msg, String reply_time, String type) {
    		JSONObject protocolObj = new JSONObject();
            try {
            	protocolObj.put("msg", Msg);
            	protocolObj.put("type", type);
            	protocolObj.put("uid", compereId);
            	protocolObj.put("mid", meetingId);
            	protocolObj.put("rt", reply_time);

            	EventBus.getDefault().post(ProtocolUtil.format1012(protocolObj, 65539), "sendServerData");		   
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
        
        /**
         * Packs the request's fields into one JSON with zoom fixed at 0. Note the key "username"
         * here, against "userName" in the delete payload. It is formatted with -1 rather than the
         * reply's 65539 and posted under "sendServerData". On a JSONException nothing is sent.
         */
        private void sendSyncApproval(String compereid, String pagenum,
                String screenId, String fileId, String centralpoint_x,
                String centralpoint_y, String username, String fileName,
                String scaleX, String scaleY, String offsetX, String offsetY,String filetype) {
 			   JSONObject protocolObj = new JSONObject();
 			   try {
 					protocolObj.put("compereid", compereid); 
 					protocolObj.put("pagenum", pagenum);
 					protocolObj.put("screenId", screenId);
 					protocolObj.put("fileId", fileId);
 					protocolObj.put("centralpoint_x", centralpoint_x);
 					protocolObj.put("centralpoint_y", centralpoint_y);
 					protocolObj.put("username", username); 
 					protocolObj.put("fileName", fileName); 
 					protocolObj.put("zoom", 0);
 	    			protocolObj.put("scaleX", scaleX); 
 	    			protocolObj.put("scaleY", scaleY);
 	    			protocolObj.put("offsetY", offsetY);
 	    			protocolObj.put("offsetX", offsetX);
 	    			protocolObj.put("fileType",filetype);
 					EventBus.getDefault().post(ProtocolUtil.format1012(protocolObj,
                             -1), "sendServerData");
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 		   }
    }
