/*
 * Lets the meeting secretary pick a meeting document and push it to shared screens. Topics and
 * their documents for the current meeting id and user are read from MeetingDatabase into an
 * expandable list. Clicking a pushable, downloaded document opens a full-screen popup of
 * participants grouped by department. A "participantPush" event then supplies the presenter's
 * nickname and uid, the popup closes, a 1007 message is posted on the "sendServerData" tag and
 * syncPending is set; the next "startPushSync" event sends 1012 and 1003 messages over
 * TcpSocketManager once. Event callbacks hand UI work to PushHandler by message code.
 */
package com.brilemex.paperless.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.MeetingFilesAdapter;
import com.brilemex.paperless.adapter.PushParticipantListAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingParticipant;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingSecretaryPushFragment extends Fragment {
    private PopupWindow popupWindow;
    private String userId = "";
    public ExpandableListView expandList;
    /**
     * Topics from the last loadFiles call; null when the query returned nothing.
     */
    private MeetingTopic[] topics;
    private MeetingFilesAdapter fileAdapter;
    /**
     * Replaced by a new instance bound to the activity on every loadFiles call; onCreate runs
     * before that and uses this application-context instance.
     */
    private MeetingDatabase dbHelper = new MeetingDatabase(App.getInstance());
    private TextView noFileView;

    /**
     * Created with the looper of the thread that constructs the fragment; ASYNC subscribers post
     * codes 2, 16 and 20 here so list and popup work runs on that thread instead of the event-bus
     * worker.
     */
    private PushHandler handler = new PushHandler();
    /**
     * Document chosen by the last child click; its name, id, convert name and type are copied into
     * the fields below, which buildPushParams reads.
     */
    private MeetingDoc selectedDoc;
    private PushParticipantListAdapter participantAdapter;
    private int pushMode = 1;
    private LinearLayout fileContainer;
    private long lastUpdateTime = 0;
    private String fileName = "";
    private String fileId;
    private String fileConvertName;
    private String fileType = "";
    /**
     * Department group count from the last groupByDepartment call; showPresentationPopup expands
     * that many groups.
     */
    private int groupCount = 0;
    /**
     * Presenter uid and nickname come from the latest participantPush event and are sent as
     * compereid and username.
     */
    private String compereId = "";
    private String nickname = "";
    private String meetingId = "";
    /**
     * Set once a 1007 push is posted; startPushSync sends its follow-up messages only while this
     * is true and then clears it, so one push yields one 1012/1003 pair.
     */
    private boolean syncPending = false;

    /**
     * Screen ids joined into the screenId parameter; pushToScreen sets them to 0 and 1 each time.
     */
    private List<String> selectedScreenIds = new ArrayList<String>();
    /**
     * Index-aligned with screenIcons: entry i of one goes with entry i of the other, six entries
     * each.
     */
    private String[] screenNames = new String[]{"终端", "大屏端1", "大屏端2",
            "大屏端3", "大屏端4", "大屏端5"};
    private int[] screenIcons = new int[]{R.mipmap.ipad_icon,
            R.mipmap.computer_icon, R.mipmap.computer_icon,
            R.mipmap.computer_icon, R.mipmap.computer_icon,
            R.mipmap.computer_icon};
    /**
     * Display size in pixels, read in onCreate and sent as centralpoint_x and centralpoint_y.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Uid of the meeting secretary; kept out of the participant groups and handed to
     * PushParticipantListAdapter. Refreshed by handler code 16.
     */
    private String secretaryUid = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // Reads the "mid" preference directly, because meetingId is only assigned later in
        // onCreateView.
        secretaryUid = dbHelper.getMeetingSecretary(
                ProtocolUtil.getPreference(getActivity(), "mid"));
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "secretaryPush")
    public void secretaryPush(String params) {
        // Re-reads the secretary on the handler thread rather than on the async bus thread.
        handler.sendEmptyMessage(16);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meeting_file_viewpager,
                container, false);
        fileContainer = v.findViewById(R.id.linear_file);
        expandList = v.findViewById(R.id.el_presentation_content);
        noFileView = v.findViewById(R.id.tv_no_file);

        // userId must be set before loadFiles, because queryTopics filters by it.
        userId = App.loadUuid();
        meetingId = ProtocolUtil.getPreference(getActivity(), "mid");
        EventBus.getDefault().register(this);

        // Needs the three views found above: loadFiles sets visibility on noFileView and the
        // adapter on expandList.
        loadFiles();
        bindListeners();
        return v;
    }

    private void bindListeners() {
        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                pushMode = 1;
                // getChild returns the MeetingDoc at this topic group and position; the fields
                // copied below are the ones later pushed.
                selectedDoc = (MeetingDoc) fileAdapter.getChild(groupPosition, childPosition);
                fileName = selectedDoc.file_name;
                fileId = String.valueOf(selectedDoc.id);
                fileConvertName = selectedDoc.file_convert_name;
                fileType = selectedDoc.file_type;

                // Only files with the "dtq" extension can be pushed to the shared screen
                String downloadUrl = selectedDoc.downloadUrl;
                // URLs of four characters or fewer skip the extension check. The extension is
                // everything after the last dot, lowercased: ".../agenda.DTQ" gives "dtq" and
                // passes; with no dot, lastIndexOf gives -1 and the whole URL is compared.
                if (downloadUrl.length() > 4) {
                    String ext = downloadUrl.substring(
                            downloadUrl.lastIndexOf(".") + 1,
                            downloadUrl.length()).toLowerCase();
                    if (!ext.equals("dtq")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        builder.setTitle("该文件无法推送同屏！");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                        // Returning false leaves the click unconsumed, and no popup opens.
                        return false;
                    }
                }
                // The push needs a local copy at locatePath; a missing file only shows a toast,
                // yet the click still counts as handled.
                if (new File(selectedDoc.locatePath).exists()) {
                    showPresentationPopup();
                } else {
                    ToastUtil.showToast(getActivity(), "文件不存在，请重新下载！");
                }
                return true;
            }
        });
    }

    private void showPresentationPopup() {
        // Any open popup is closed first so only one participant popup is on screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.activity_expandable, null);
        ExpandableListView expandableList = (ExpandableListView) view
                .findViewById(R.id.expand_activity);
        LinearLayout back = view.findViewById(R.id.tv_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        ListView curParticipantList = (ListView) view
                .findViewById(R.id.list_activity);
        // The flat list in this layout is hidden; participants appear only in the grouped
        // expandable list.
        curParticipantList.setVisibility(View.GONE);

        try {
            List<MeetingParticipant> lstParticipant = new ArrayList<MeetingParticipant>();
            List<String> lstDepart = new ArrayList<String>();
            Map<String, List<MeetingParticipant>> map = new LinkedHashMap<String, List<MeetingParticipant>>();

            // Participants for the current meeting come from the database as a JSON array string;
            // each field is read with ProtocolUtil.optString.
            String result = dbHelper.getMeetingParticipants(meetingId);
            JSONArray ja = new JSONArray(result);
            for (int i = 0; i < ja.length(); i++) {
                MeetingParticipant mp = new MeetingParticipant();
                JSONObject jo = ja.getJSONObject(i);
                mp.nickname = ProtocolUtil.optString(jo, "nickname");
                mp.dept_name = ProtocolUtil.optString(jo, "dept_name");
                mp.sign_status = ProtocolUtil.optString(jo,
                        "sign_status");
                mp.sign_time = ProtocolUtil.optString(jo, "sign_time");
                mp.sign_substitute = ProtocolUtil.optString(jo,
                        "sign_substitute");
                mp.uid = ProtocolUtil.optString(jo, "uid");
                // The secretary is left out of the department groups
                if (mp.uid.equals(secretaryUid)) {
                    // The secretary's entry gets a fixed department label but is not added to
                    // lstParticipant, so it never appears in a group.
                    mp.dept_name = "会议秘书";
                } else {
                    if (!lstDepart.contains(mp.dept_name)) {
                        lstDepart.add(mp.dept_name);
                    }
                    lstParticipant.add(mp);
                }
            }
            // groupByDepartment must run before setAdapter, because it creates participantAdapter
            // and sets the groupCount that the loop below expands.
            map = groupByDepartment(lstParticipant, map);
            expandableList.setAdapter(participantAdapter);
            for (int i = 0; i < groupCount; i++) {
                expandableList.expandGroup(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Full-screen and focusable, anchored to the file container so it overlays this fragment.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(fileContainer, Gravity.CENTER, 0, 0);
    }

    private void pushToScreen() {
        // Screen ids are reset to 0 and 1 on every push, giving screenId "0,1".
        selectedScreenIds.clear();
        selectedScreenIds.add("0");
        selectedScreenIds.add("1");

        JSONObject params = buildPushParams();
        // The 1007 message is handed to the "sendServerData" subscriber rather than to the socket
        // directly; syncPending is set only after posting.
        EventBus.getDefault().post(ProtocolUtil.format1007Typed(params, -1),
                "sendServerData");
        syncPending = true;
    }

    private JSONObject buildPushParams() {
        JSONObject params = new JSONObject();
        try {
            // Joins the ids with commas and no trailing comma: ["0","1"] becomes "0,1"; an empty
            // list gives an empty string.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selectedScreenIds.size(); i++) {
                if (i != selectedScreenIds.size() - 1) {
                    sb.append(selectedScreenIds.get(i) + ",");
                } else {
                    sb.append(selectedScreenIds.get(i));
                }
            }
            params.put("screenId", sb.toString());
            params.put("compereid", compereId);
            // Page, scale, offset and zoom start at zero; the centre point is the full display
            // size read in onCreate.
            params.put("centralpoint_x", screenWidth);
            params.put("centralpoint_y", screenHeight);
            params.put("pagenum", 0);
            params.put("fileId", fileId);
            params.put("scaleX", 0);
            params.put("scaleY", 0.0);
            params.put("offsetX", 0);
            params.put("offsetY", 0);
            params.put("username", nickname);
            params.put("fileName", fileName);
            params.put("fileType", fileType);
            params.put("mid", meetingId);
            params.put("zoom", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            // If any put fails, the caller gets null instead of a partly filled object.
            params = null;
        }

        return params;
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "updateFiles")
    public void updateFiles(String param) {
        // Code 2 reloads the document list on the handler thread.
        handler.sendEmptyMessage(2);
    }

    public final Map<String, List<MeetingParticipant>> groupByDepartment(
            List<MeetingParticipant> participants, Map<String, List<MeetingParticipant>> map) {
        // Insertion order keeps departments in the order they first appear in the participant
        // list.
        Map<String, List<MeetingParticipant>> departMap = new LinkedHashMap<String, List<MeetingParticipant>>(
                2);

        int participantCount = participants.size();

        for (int i = 0; i < participantCount; i++) {

            // Participants A (dept X), B (Y) and C (X) give X=[A, C] and Y=[B], with departments
            // [X, Y] and groupCount 2.
            String key = participants.get(i).dept_name;

            if (departMap.containsKey(key)) {
                departMap.get(key).add(participants.get(i));
            } else {
                List<MeetingParticipant> members = new LinkedList<>();
                members.add(participants.get(i));
                departMap.put(key, members);
            }
        }
        // Keys are copied out in map order so the adapter's group positions line up with departMap
        // entries.
        List<String> departments = new LinkedList<>();
        Iterator it = departMap.keySet().iterator();
        while (it.hasNext()) {
            departments.add((String) it.next());
        }
        if (departments.size() == 0) {
            Log.e("tag", "key为空！");
        }
        if (departMap.size() != 0) {
            Log.e("tag", "map！");
        }
        // Replaces the adapter on every call; the popup uses this new instance right after.
        participantAdapter = new PushParticipantListAdapter(secretaryUid, departMap, departments,
                getActivity());
        groupCount = departments.size();
        return departMap;
    }

    @Subscriber(tag = "participantPush")
    public void participantPush(String para) {
        try {
            // Both "nickname" and "uid" are required; a missing key throws, is logged, and no push
            // happens.
            JSONObject jo = new JSONObject(para);
            nickname = jo.getString("nickname");
            compereId = jo.getString("uid");

            // Code 20 closes the participant popup and starts the push on the handler thread.
            handler.sendEmptyMessage(20);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "startPushSync")
    public void startPushSync(String sn) {
        // Only the first startPushSync after a push acts; later ones find the flag cleared.
        if (syncPending) {
            syncPending = false;
            // Rebuilds the parameters from the current fields, so a document click between push
            // and sync changes what is sent.
            JSONObject params = buildPushParams();
            // 1012 goes before 1003, both straight to the TCP socket rather than through the event
            // bus.
            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1012(params, -1));
            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1003(params));
        }
    }

    public void loadFiles() {
        // A fresh database helper tied to the activity is made on each load.
        dbHelper = new MeetingDatabase(getActivity());
        topics = dbHelper.queryTopics(ProtocolUtil
                .getPreference(getActivity(), "mid"), userId, "");
        // A null result and an empty array both show the no-file view; only null skips building an
        // adapter.
        if (topics != null) {
            if (topics.length > 0) {
                noFileView.setVisibility(View.GONE);
            } else {
                noFileView.setVisibility(View.VISIBLE);
            }
            fileAdapter = new MeetingFilesAdapter(
                    userId, topics, getActivity(), 2);
            expandList.setAdapter(fileAdapter);

            // Every topic group is expanded so all documents show without tapping.
            for (int i = 0; i < topics.length; i++) {
                expandList.expandGroup(i);
            }

        } else {
            noFileView.setVisibility(View.VISIBLE);
        }
    }

    private class PushHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes 6, 7, 8 and 9 re-enable the document list; 6 and 7 also show download toasts,
            // and 8 asks what to do about a failed download.
            switch (msg.what) {
                case 20:
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    pushToScreen();
                    break;
                case 2:
                    loadFiles();
                    break;
                case 9:
                    expandList.setEnabled(true);
                    break;
                case 6:
                    expandList.setEnabled(true);
                    ToastUtil.showToast(getActivity(), "文件正在下载请稍后...");
                    break;
                case 7:
                    expandList.setEnabled(true);
                    ToastUtil.showToast(getActivity(), "文件等待下载中...");
                    break;
                case 8:
                    AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity());
                    dialog.setTitle(getString(R.string.tip_download_fail));
                    dialog.setIcon(android.R.drawable.ic_dialog_info);

                    dialog.setPositiveButton(getString(R.string.tip_save),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Choosing save marks the selected document with download
                                    // status 4 in the database and in memory, broadcasts
                                    // DOWNLOAD_FAIL_FILE, then reloads topics into the existing
                                    // adapter.
                                    dbHelper.updateDocStatus(""
                                            + selectedDoc.id, 4);
                                    selectedDoc
                                            .setDownloadStatus(4);

                                    Intent intent = new Intent();
                                    intent.setAction("DOWNLOAD_FAIL_FILE");
                                    getActivity().sendBroadcast(intent);

                                    if (dbHelper != null && fileAdapter != null) {
                                        fileAdapter.topics = dbHelper
                                                .queryTopics(
                                                        ProtocolUtil.getPreference(
                                                                        getActivity(),
                                                                        "mid"),
                                                        userId, "");
                                        fileAdapter.notifyDataSetChanged();
                                    }
                                    expandList.setEnabled(true);
                                    dialog.dismiss();
                                }
                            });

                    dialog.setNegativeButton(getString(R.string.tip_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    expandList.setEnabled(true);
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    // The list is enabled right after showing the dialog, without waiting for a
                    // button press.
                    expandList.setEnabled(true);
                    break;
                case 16:
                    // Runs on the handler thread for the "secretaryPush" event, so later popups
                    // leave out the current secretary.
                    secretaryUid = dbHelper.getMeetingSecretary(
                            ProtocolUtil.getPreference(getActivity(), "mid"));
                    break;
            }
        }
    }
}
