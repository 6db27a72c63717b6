/*
 * Runs the meeting home screen: a tab bar of fragments plus popups, driven by socket callbacks and
 * EventBus events. onCreate registers the socket listener, EventBus, a connectivity receiver and
 * the control-service binding. StartupTask then shows a progress dialog, waits two seconds and
 * posts code 2, which builds or restores the tab fragments. Socket callbacks in
 * MeetingSocketListener and the ASYNC subscribers run off the main thread and pass screen work to
 * MessageHandler as numeric message codes. Screen sync depends on shared fields: acceptSyncData
 * gates incoming orders, handleSyncOrder opens SyncScreenActivity for a receiver or
 * ImageBrowseActivity for the compere, and syncPage, pageIndex and screenId drive the back-to-sync
 * button.
 */
package com.brilemex.paperless.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilemex.paperless.IConService;
import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.SyncRequestDialogAdapter;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.broadcast.ConnectionReceiver;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.presenter.DialogCallback;
import com.brilemex.paperless.presenter.TimerDialog;
import com.brilemex.paperless.fragment.MeetingCallFragment;
import com.brilemex.paperless.fragment.MeetingFileFragment;
import com.brilemex.paperless.fragment.MeetingInfoFragment;
import com.brilemex.paperless.fragment.MeetingNoticeFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryServerFragment;
import com.brilemex.paperless.fragment.MeetingVoteFragment;
import com.brilemex.paperless.fragment.WhiteWriteFragment;
import com.brilemex.paperless.fragment.WriteSignNameFragment;
import com.brilemex.paperless.model.MeetingServer;
import com.brilemex.paperless.model.SyncData;
import com.brilemex.paperless.service.ControlService;
import com.brilemex.paperless.tcp.AbstractTcpResult;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.ClickThrottle;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.view.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uk.co.senab.photoview.db.DataBaseManager;
import uk.co.senab.photoview.db.LoadingCreateDataTable;
import uk.co.senab.photoview.db.NotationTableDaoImpl;
import uk.co.senab.photoview.stroke.StrokeRecord;

public class MainActivity extends BaseActivity implements OnClickListener,
        DialogCallback {

    /**
     * Static and assigned in onCreate. Every fragment show, hide and dialog call in this class
     * goes through it, so it holds the manager of the most recently created instance.
     */
    public static FragmentManager fragmentManager;
    /**
     * Static profile values for the signed-in attendee. updateData fills them from the participant
     * whose sign_member_id equals userId, and refreshMeetingInfo shows them. Code 52 passes them
     * to App.setUserInfo once userName is non-empty.
     */
    public static String userName = "";
    public static String deptName = "";
    // 服务器访问地址配置信息
    private String serverConfig = "";
    /**
     * Participant is_first value from updateData, kept as a string. Code 9, sent last by
     * StartupTask, turns "1" back into "0".
     */
    private String isFirst = "0";
    /**
     * Secretary id read from the meeting database by updateData. refreshMeetingInfo makes this
     * device the host when it equals userId.
     */
    public String currentHostId = "";
    // 是否重连标识
    private boolean reconnecting = false;
    // 标识控制器连接
    private boolean serviceBound = false;
    // 缓存的同屏请求是否已发送
    private boolean syncDataSent = false;
    // 文件页码
    private int pageNum = 0;
    // 持有控制器服务
    private IConService controlBinder;
    // 布局控件定位
    private LinearLayout meetingInfoLayout, meetingFilesLayout,
            meetingVoteLayout, meetingListLayout, meetingExitLayout,
            meetingCloseLayout, meetingSecretaryLayout, meetingBoardLayout,
            meetingWhiteBoardLayout, meetingWebLayout, syncBackLayout;
    private FrameLayout timePickerFrame, noticeFrame, callFrame;
    private TextView userNameText, deptNameText, positionText, meetingNameText,
            timeText, meetingListText, meetingInfoText, meetingFilesText,
            meetingVoteText, meetingExitText, meetingCloseText,
            meetingSecretaryText, meetingBoardText, firstNameText, backText;
    private ImageView lineStatusImage, meetingInfoImage, meetingFilesImage,
            meetingSecretaryImage, meetingVoteImage, meetingExitImage, meetingBoardImage,
            meetingListImage, noticeWarnImage, callWarnImage;
    private LinearLayout rootLayout;
    private PopupWindow serverPopup, resultPopup;
    private Dialog confirmDialog, progressDialog;
    private String userId, meetingId;
    private int screenWidth, popupHeight, screenHeight, popupWidth;
    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread creating the activity, the main thread. Socket and event threads
     * hand screen work to it.
     */
    public MessageHandler uiHandler = new MessageHandler();
    /**
     * Raw onUpdate payloads queued for the host before the first refreshSyncData. The synchronized
     * wrapper makes single adds and removes atomic; loops that span several steps lock on the list
     * itself.
     */
    private List<String> pendingSyncList;
    private ApiBusiness meetingApi;
    /**
     * Owns the exit, timer, password and result dialogs. This activity is passed to it as its
     * DialogCallback.
     */
    private TimerDialog screenController;
    private ConnectionReceiver connectionReceiver;
    ControlServiceConnection serviceConnection = null;
    private MeetingSocketListener socketListener;
    // 是否能够同步数据
    private boolean acceptSyncData = true;
    // 已退出标识
    private boolean finishing = false;
    // 当前显示的Fragment
    private Fragment currentFragment = new Fragment();
    private boolean isHost = false;
    // 是否在同屏查看
    private int pageIndex = -1, syncPage = -1;
    /**
     * syncData is the last received sync order, replaced by each matrix payload while syncPage is
     * set. syncFileId names the file whose notation rows are written and deleted.
     */
    private String syncData = "", syncFileId = "";
    /**
     * While this is true, onDestroy calls System.exit(0). Every path that opens LoginActivity
     * clears it first, so the process keeps running for that screen.
     */
    private boolean exitOnDestroy = true;
    private boolean syncPaused = false;
    /**
     * True between onResume and onStop. Code 30 shows its toast only while this is set and this
     * activity is on top.
     */
    private boolean resumed = false;
    // 同屏屏幕ID
    private String screenId = "";
    /**
     * fileType comes from the last sync order and is forwarded to the image viewer. The two result
     * ids select which vote or judge result is loaded or shown.
     */
    private String fileType = "", judgeResultId, voteResultId;
    private String meetingName = "", secretaryName = "", position = "";
    /**
     * Created during field initialisation with this activity as context. It supplies meeting info,
     * the secretary id, document JSON, download status, file paths and service records.
     */
    private MeetingDatabase meetingDataHelper = new MeetingDatabase(this);
    /**
     * Two-thread pool created in onCreate; the only task submitted to it here is StartupTask.
     */
    private ExecutorService executor;
    private StartupTask startupTask;
    /**
     * Kept from onCreate because fragments are restored later, when StartupTask's code 2 reaches
     * the handler.
     */
    private Bundle savedState;
    /**
     * Page count from the document JSON. openImageBrowser opens the viewer only when it is above
     * zero.
     */
    private int fileNum = 0;
    private ViewHelper notationView = new ViewHelper();
    private MeetingInfoFragment informationFragment;
    private MeetingSecretaryFragment secretaryFragment;
    private MeetingFileFragment filesFragment;
    private MeetingVoteFragment votingFragment;
    private MeetingNoticeFragment noticeFragment;
    private MeetingCallFragment callFragment;
    /**
     * Each refreshMeetingInfo call creates just one of callFragment and secretaryServerFragment:
     * the service list for the host, the call form for everyone else.
     */
    private MeetingSecretaryServerFragment secretaryServerFragment;
    private WriteSignNameFragment signNameFragment;
    private WhiteWriteFragment whiteWriteFragment;
    /**
     * compereId is the author id from syncScreen and is written as the owner of incoming notation
     * strokes. localFilePath is the resolved image path handed to the viewer.
     */
    private String compereId = "", localFilePath;
    String databaseName;
    /**
     * Created lazily by initNotationDb when syncScreen first sees a page. The stop paths check it
     * for null, and onReply1009 uses it only after syncScreen has set syncPage.
     */
    private NotationTableDaoImpl notationDao;
    private DataBaseManager dbManager = new DataBaseManager();
    private boolean resultShown = false;
    /**
     * Makes the takeover handling in onLoginPrompt run only once.
     */
    private boolean kickedOut = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            uiHandler.sendEmptyMessage(19);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("Tag", "初始化主界面");
        // The listener is registered before anything else. The second call further down returns at
        // once because socketListener is already set.
        registerSocketListener();
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        // Meeting id from the "mid" preference. Incoming messages are compared against it to
        // decide whether they belong to this meeting.
        meetingId = ProtocolUtil.getPreference(this, "mid");
        serverConfig = App.loadIpConfig();
        // Registers the @Subscriber methods. They run on EventBus async threads, so any UI work
        // they do must go through uiHandler.
        EventBus.getDefault().register(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Popup size in pixels from dimension resources, shared by the confirm dialog, the
        // password dialog and TimerDialog.
        popupWidth = Math.round(getResources().getDimension(R.dimen.dp_230));
        popupHeight = Math.round(getResources().getDimension(R.dimen.dp_160));
        meetingApi = new ApiBusiness(this);
        screenController = new TimerDialog(MainActivity.this, userId,
                meetingApi, this, popupWidth, popupHeight);
        registerSocketListener();
        fragmentManager = getSupportFragmentManager();
        connectionReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes go to ConnectionReceiver; onDestroy unregisters it.
        registerReceiver(connectionReceiver, filter);
        pendingSyncList = Collections.synchronizedList(new ArrayList<String>());
        progressDialog = new Dialog(this, R.style.Custom_Progress);
        // StartupTask runs on this pool, so its two-second wait does not block the main thread.
        executor = Executors.newFixedThreadPool(2);
        startupTask = new StartupTask();
        executor.execute(startupTask);
        serviceConnection = new ControlServiceConnection();
        // Binding completes asynchronously. controlBinder stays null until onServiceConnected,
        // which then sends "1007".
        serviceBound = ControlService.bindControlService(this,
                serviceConnection);
        // Created up front so the notice icon works before meeting info arrives.
        noticeFragment = new MeetingNoticeFragment();
    }

    /**
     * Creates the signature fragment on first use; both the board tab and code 56 go through here.
     */
    private void showSignName() {
        if (signNameFragment == null) {
            signNameFragment = new WriteSignNameFragment();
        }
        showFragment(signNameFragment);
    }

    /**
     * Shows the notice fragment as a dialog tagged "notice" rather than as a tab.
     */
    public void showNotice() {
        if (noticeFragment!= null) {
            noticeFragment.show(fragmentManager, "notice");
        }
    }

    /**
     * Only one of the two fragments exists after refreshMeetingInfo: the call dialog for a
     * non-host, the service list for the host. Before meeting info arrives both are null and a tap
     * does nothing.
     */
    public void showCallServer() {
        if (callFragment != null) {
            callFragment.show(fragmentManager, "callServer");
        } else if (secretaryServerFragment!= null) {
            secretaryServerFragment.show(fragmentManager, "server");
        }
    }

    @Override
    protected void initViews() {
        // Reads the style index from preferences and hands it to the int overload, which loads
        // userId and binds the linear layout.
        int styleId = ProtocolUtil.getIntPreference(this, "styleId");
        initViews(styleId < 0 && styleId > 2 ? 0 : styleId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Adds one MeetingSocketListener to the shared TcpSocketManager. The null check stops repeated
     * calls from adding duplicates.
     */
    public void registerSocketListener() {
        if (socketListener == null) {
            socketListener = new MeetingSocketListener();
            TcpSocketManager.getInstance().addListener(socketListener);
        }
    }

    /**
     * Removes the listener and drops the reference, so a later register call adds a fresh one.
     */
    public void unregisterSocketListener() {
        if (socketListener != null) {
            TcpSocketManager.getInstance().removeListener(socketListener);
            socketListener = null;
        }
    }

    /**
     * Opens the notation database, creates its tables and builds the DAO. This must run before any
     * notationDao call; syncScreen makes sure of that when the first received page arrives.
     */
    private void initNotationDb() {
        databaseName = "SyncScreenDatabase";
        // 数据库创建
        dbManager.open(this, databaseName);
        new LoadingCreateDataTable().makeTable(this, dbManager);
        notationDao = new NotationTableDaoImpl(dbManager);
    }

    /**
     * From API 12 to 18, only View.GONE is passed as the visibility flags. From KitKat, the
     * navigation and status bars are hidden in sticky immersive mode, where a swipe shows them
     * briefly before they hide again. Called from onResume and on every focus change because
     * dialogs and popups can bring the bars back.
     */
    protected void hideSystemBars() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemBars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        if (!resumed) {
            resumed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resumed) {
            resumed = false;
        }
    }

    /**
     * Removes queued sync requests whose para.fileId and para.username both match the event, but
     * only while syncPaused is false. The loop walks backwards so remove(i) never shifts an entry
     * not yet visited. Example: queue [A(f1,u1), B(f2,u1), C(f1,u1)] with fileId f1 and userName
     * u1 removes C at i=2, keeps B and removes A at i=0, leaving [B]. A JSONException from the
     * event or from any queued entry ends the pass silently.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "deleteSyncOrder")
    public void deleteSyncOrder(String receiver) {
        try {
            if (!syncPaused) {
                JSONObject object = new JSONObject(receiver);
                String fileId = object.getString("fileId");
                String userName = object.getString("userName");
                if(pendingSyncList.size() > 0){
                    for (int i = pendingSyncList.size() - 1; i >= 0; i--) {
                        JSONObject jsonObject = new JSONObject(pendingSyncList.get(i));
                        JSONObject jsonData = jsonObject.getJSONObject("para");
                        if (fileId.equals(jsonData.getString("fileId"))) {
                            if (userName.equals(jsonData.getString("username"))) {
                                pendingSyncList.remove(i);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Treats the event payload as a sync order; handleSyncOrder also closes the sync gate.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "startPushFile")
    public void startPushFile(String receiver) {
        handleSyncOrder(receiver);
    }

    /**
     * Subscribed under "finishMainActivity", not the "finishActivity" tag posted elsewhere in this
     * class. System.exit ends the process at once, so the unregistering in onDestroy does not run.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "finishMainActivity")
    public void finishActivity(String receiver) {
        // 关闭进程
        System.exit(0);
    }

    /**
     * Re-posts the event under tag "1021", the same tag used by leaveMeeting(0) and the takeover
     * paths.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "noUser")
    public void noUser(String receiver) {
        EventBus.getDefault().post("", "1021");
    }

    /**
     * 初始化控件
     */
    private void initViews(int viewStyle) {
        // userId must be set before any sync, takeover or meeting check, because all of them
        // compare against it.
        userId = App.loadUuid();
        linearMainInit();
    }

    /**
     * 线性页面控件初始化
     */
    private void linearMainInit() {
        rootLayout = findViewById(R.id.main_linear);
        meetingInfoLayout = findViewById(R.id.tv_meeting_info);
        meetingFilesLayout = findViewById(R.id.tv_meeting_files);
        meetingVoteLayout = findViewById(R.id.tv_meeting_vote);
        meetingListLayout = findViewById(R.id.tv_meeting_list);
        meetingExitLayout = findViewById(R.id.tv_meeting_exit);
        meetingCloseLayout = findViewById(R.id.tv_meeting_close);
        meetingSecretaryLayout = findViewById(R.id.tv_meeting_secretary);
        meetingBoardLayout = findViewById(R.id.tv_meeting_board);
        meetingWhiteBoardLayout = findViewById(R.id.tv_meeting_white_board);
        meetingWebLayout = findViewById(R.id.tv_meeting_web);
        userNameText = findViewById(R.id.tv_user_name);
        deptNameText = findViewById(R.id.tv_dept_name);
        positionText = findViewById(R.id.tv_position_name);
        meetingNameText = findViewById(R.id.tv_meeting_name);
        meetingInfoText = findViewById(R.id.tx_meeting_info);
        meetingFilesText = findViewById(R.id.tx_meeting_files);
        meetingVoteText = findViewById(R.id.tx_meeting_vote);
        meetingBoardText = findViewById(R.id.tx_meeting_board);
        meetingExitText = findViewById(R.id.tx_meeting_exit);
        meetingCloseText = findViewById(R.id.tx_meeting_close);
        meetingSecretaryText = findViewById(R.id.tx_meeting_secretary);
        backText = findViewById(R.id.tv_back_text);
        timePickerFrame = findViewById(R.id.linear_time_picker);
        syncBackLayout = findViewById(R.id.tv_back_sync);
        noticeFrame = findViewById(R.id.linear_meeting_notice);
        callFrame = findViewById(R.id.linear_meeting_call);
        timeText = findViewById(R.id.tv_time);
        meetingListText = findViewById(R.id.tx_meeting_list);
        meetingInfoImage = findViewById(R.id.image_meeting_info);
        meetingFilesImage = findViewById(R.id.image_meeting_files);
        meetingSecretaryImage = findViewById(R.id.image_meeting_secretary);
        meetingVoteImage = findViewById(R.id.image_meeting_vote);
        meetingExitImage = findViewById(R.id.image_meeting_exit);
        meetingBoardImage = findViewById(R.id.image_meeting_board);
        firstNameText = findViewById(R.id.tv_first_name);
        noticeWarnImage = findViewById(R.id.img_notice_warm);
        callWarnImage = findViewById(R.id.img_pichet_warm);
        meetingListImage = findViewById(R.id.image_meeting_list);
        lineStatusImage = findViewById(R.id.img_line_status);
        // Shows online only if the socket has already registered; later changes arrive through
        // codes 34 and 17.
        if (AbstractTcpResult.registered) {
            lineStatusImage.setImageResource(R.mipmap.online_status);
        }
        // Every clickable is routed to onClick, which throttles taps by view id.
        meetingInfoLayout.setOnClickListener(this);
        meetingListLayout.setOnClickListener(this);
        meetingBoardLayout.setOnClickListener(this);
        meetingWhiteBoardLayout.setOnClickListener(this);
        meetingWebLayout.setOnClickListener(this);
        meetingFilesLayout.setOnClickListener(this);
        meetingVoteLayout.setOnClickListener(this);
        meetingExitLayout.setOnClickListener(this);
        timePickerFrame.setOnClickListener(this);
        meetingCloseLayout.setOnClickListener(this);
        firstNameText.setOnClickListener(this);
        meetingSecretaryLayout.setOnClickListener(this);
        syncBackLayout.setOnClickListener(this);
        noticeFrame.setOnClickListener(this);
        callFrame.setOnClickListener(this);
    }

    /**
     * After a process restart, the manager already holds fragments tagged with their class names
     * by showFragment or addHiddenFragment. These are looked up first, and only missing ones are
     * created (not yet added). The saved STATE_FRAGMENT_SHOW name then picks which of the four is
     * shown. An empty name shows files, and a name matching none of them, such as the placeholder
     * or a board fragment, changes only the menu backgrounds.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String fragmentName = savedInstanceState
                    .getString("STATE_FRAGMENT_SHOW");
            secretaryFragment = (MeetingSecretaryFragment)
                    fragmentManager.findFragmentByTag(MeetingSecretaryFragment.class.getName());
            informationFragment = (MeetingInfoFragment) fragmentManager.findFragmentByTag(MeetingInfoFragment.class
                    .getName());
            filesFragment = (MeetingFileFragment) fragmentManager.findFragmentByTag(MeetingFileFragment.class
                    .getName());
            votingFragment = (MeetingVoteFragment) fragmentManager.findFragmentByTag(MeetingVoteFragment.class
                    .getName());
            if (informationFragment == null) {
                informationFragment = new MeetingInfoFragment();
            }
            if (secretaryFragment == null) {
                secretaryFragment = new MeetingSecretaryFragment();
            }
            if (filesFragment == null) {
                filesFragment = new MeetingFileFragment();
            }
            if (votingFragment == null) {
                votingFragment = new MeetingVoteFragment();
            }
            if (TextUtils.isEmpty(fragmentName)) {
                fragmentManager.beginTransaction().show(filesFragment)
                        .hide(informationFragment).hide(votingFragment)
                        .hide(secretaryFragment).commit();
                currentFragment = filesFragment;
                resetMenuBackground();
            } else {
                resetMenuBackground();
                if (fragmentName.equals(informationFragment.getClass()
                        .getName())) {
                    fragmentManager.beginTransaction()
                            .show(informationFragment).hide(filesFragment)
                            .hide(votingFragment).hide(secretaryFragment)
                            .commit();
                    currentFragment = informationFragment;
                    // The info tab uses the choice_menu image, while the other restored tabs use
                    // the tx_click_color colour.
                    meetingInfoLayout.setBackgroundResource(R.mipmap.choice_menu);
                } else if (fragmentName.equals(filesFragment.getClass()
                        .getName())) {
                    fragmentManager.beginTransaction().show(filesFragment)
                            .hide(informationFragment).hide(votingFragment)
                            .hide(secretaryFragment).commit();
                    currentFragment = filesFragment;
                    meetingFilesLayout.setBackgroundResource(R.color.tx_click_color);
                } else if (fragmentName.equals(votingFragment.getClass()
                        .getName())) {
                    fragmentManager.beginTransaction().show(votingFragment)
                            .hide(informationFragment).hide(filesFragment)
                            .hide(secretaryFragment).commit();
                    currentFragment = votingFragment;
                    meetingVoteLayout.setBackgroundResource(R.color.tx_click_color);
                } else if (fragmentName.equals(secretaryFragment.getClass()
                        .getName())) {
                    fragmentManager.beginTransaction().show(secretaryFragment)
                            .hide(filesFragment).hide(informationFragment)
                            .hide(votingFragment).commit();
                    currentFragment = secretaryFragment;
                    meetingSecretaryLayout.setBackgroundResource(R.color.tx_click_color);
                }
            }

        } else {
            Log.e("Tag", "正常启动时调用");
            informationFragment = new MeetingInfoFragment();
            filesFragment = new MeetingFileFragment();
            votingFragment = new MeetingVoteFragment();
            secretaryFragment = new MeetingSecretaryFragment();
            // On a fresh start the vote fragment is attached hidden up front. Info and secretary
            // are attached on their first tab tap by showFragment.
            addHiddenFragment(votingFragment);
            showFragment(filesFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the visible fragment's class name for restoreFragments; only the name survives,
        // not the instance.
        outState.putString("STATE_FRAGMENT_SHOW", currentFragment.getClass()
                .getName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "userShowResult")
    public void userShowResult(String resultId) {
        if (!ProtocolUtil.isEmptyString(resultId)) {
            judgeResultId = resultId;
            uiHandler.sendEmptyMessage(130);
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "userShowVoteResult")
    public void userShowVoteResult(String resultId) {
        if (!ProtocolUtil.isEmptyString(resultId)) {
            voteResultId = resultId;
            uiHandler.sendEmptyMessage(129);
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshSync")
    public void refreshSyncData(String sendId) {
        synchronized (pendingSyncList) {
            if(!syncDataSent) {
                for (int i = 0; i < pendingSyncList.size(); i++) {
                    EventBus.getDefault().post(pendingSyncList.get(i).toString(), "syncData");
                }
                syncDataSent = true;
                pendingSyncList.clear();
            }
        }
    }

    /**
     * 关闭按钮和返回键：不做处理
     */
    private void onExitRequested() {
    }

    /**
     * 离开会议并返回登录界面
     */
    private synchronized void leaveMeeting(int exitType) {
        if (!finishing) {
            if (exitType == 1) {
                EventBus.getDefault().post(ProtocolUtil.format1010(userId, 0), "sendServerData");
            }
            if (exitType == 0) {
                EventBus.getDefault().post("", "1021");
            }
            finishing = true;
            finish();
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    private void showFragment(Fragment fragment) {
        // Tabs tapped before restoreFragments has created their fragments do nothing.
        if (fragment == null) {
            return;
        }
        // The class-name tag given on add is how restoreFragments finds fragments again. Hiding
        // currentFragment first keeps one tab visible at a time. commitAllowingStateLoss lets
        // calls made after onSaveInstanceState go through instead of throwing, but such a change
        // can be lost if the activity is recreated.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            ft.hide(currentFragment).add(R.id.frame_layout, fragment,
                    fragment.getClass().getName());
        } else {
            ft.hide(currentFragment).show(fragment);
        }
        currentFragment = fragment;
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds a fragment already hidden, so it is attached without showing. For a fragment that is
     * already added, it commits an empty transaction.
     */
    private void addHiddenFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            ft.add(R.id.frame_layout, fragment,
                    fragment.getClass().getName()).hide(fragment);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view within the throttle window are dropped.
        if (ClickThrottle.isFastClick(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_meeting_info:
                resetMenuBackground();
                meetingInfoLayout.setBackgroundResource(R.mipmap.choice_menu);
                showFragment(informationFragment);
                break;

            case R.id.tv_meeting_files:
                resetMenuBackground();
                meetingFilesLayout.setBackgroundResource(R.mipmap.choice_menu);
                showFragment(filesFragment);
                break;
            case R.id.tv_meeting_vote:
                resetMenuBackground();
                meetingVoteLayout.setBackgroundResource(R.mipmap.choice_menu);
                showFragment(votingFragment);
                // The vote tab asks the vote and ballot lists to reload with an empty payload.
                // showVoteFragment sends "start" for the ballot instead.
                EventBus.getDefault().post("", "refreshVote");
                EventBus.getDefault().post("", "refreshBallot");
                break;

            case R.id.tv_meeting_list:
                resetMenuBackground();
                meetingListLayout.setBackgroundResource(R.mipmap.choice_menu);
                // Launches the meeting-list app with userId and an "ip:port" address built from
                // serverConfig. If the package is not installed, getLaunchIntentForPackage returns
                // null and putExtras throws. That exception, or a config parse error, is caught
                // and shown as the not-installed toast.
                PackageManager pm = getPackageManager();
                try {
                    Intent launchScan = pm.getLaunchIntentForPackage("com.brilemex.view_meetings");
                    // 获取配置信息url
                    String address = "";
                    JSONObject object = new JSONObject(serverConfig);
                    address = object.getString("ip") + ":" + object.getString("http");
                    Bundle launchBundle = new Bundle();
                    launchBundle.putString("userId", userId);
                    launchBundle.putString("ip", address);
                    launchScan.putExtras(launchBundle);
                    startActivity(launchScan);
                } catch (Exception e) {
                    ToastUtil.showToast(this, "未安装会议列表应用！");
                }
                break;

            case R.id.tv_meeting_board:
                resetMenuBackground();
                meetingBoardLayout.setBackgroundResource(R.mipmap.choice_menu);
                showSignName();
                break;

            case R.id.tv_meeting_white_board:
                resetMenuBackground();
                meetingWhiteBoardLayout.setBackgroundResource(R.mipmap.choice_menu);
                if (whiteWriteFragment == null) {
                    whiteWriteFragment = new WhiteWriteFragment();
                }
                showFragment(whiteWriteFragment);
                break;

            case R.id.tv_meeting_web:
                resetMenuBackground();
                meetingWebLayout.setBackgroundResource(R.mipmap.choice_menu);
                // Opens the browser screen; the web tab stays highlighted after returning.
                startActivity(new Intent(MainActivity.this, WebClientActivity.class));
                break;

            case R.id.tv_meeting_secretary:
                resetMenuBackground();
                meetingSecretaryLayout.setBackgroundResource(R.mipmap.choice_menu);
                showFragment(secretaryFragment);
                // Only the host asks for the vote group list to refresh.
                if (isHost) {
                    EventBus.getDefault().post("", "refreshVoteGroup");
                }
                break;

            case R.id.tv_meeting_exit:
                resetMenuBackground();
                meetingExitLayout.setBackgroundResource(R.mipmap.choice_menu);
                // The exit dialog belongs to TimerDialog; a confirmation comes back through
                // onExitConfirmed.
                screenController.showExitDialog();
                break;

            case R.id.tv_meeting_close:
                // The close button is wired to the same empty handler as the back key.
                onExitRequested();
                break;

            case R.id.linear_meeting_notice:
                // Clears the badge that code -9 showed.
                noticeWarnImage.setVisibility(View.GONE);
                showNotice();
                break;

            case R.id.linear_time_picker:
                screenController.showTimerWindow();
                break;

            case R.id.linear_meeting_call:
                // Clears the badge that code 27 showed.
                callWarnImage.setVisibility(View.GONE);
                showCallServer();
                break;

            case R.id.tv_back_sync:
                backToSync();
                break;

            case R.id.tv_first_name:
                // A tap on the name opens the reset-password dialog; its outcome comes back
                // through onResultCode.
                showAction(null, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Reopens whichever sync was left. A received sync (syncPage) comes first and restarts
     * SyncScreenActivity with the last syncData. Otherwise this device's own viewer reopens at
     * pageIndex; if neither is set, the button is hidden. Example: syncPage -1 and pageIndex 3
     * reads the document JSON for syncFileId, opens the viewer with type "1" and pagenum 3, then
     * resets pageIndex to -1, so a second tap hides the button.
     */
    private void backToSync() {
        Bundle mBundle = new Bundle();
        if (syncPage != -1) {
            mBundle.putString("syncData", syncData);
            Intent intent = new Intent(MainActivity.this, SyncScreenActivity.class);
            intent.putExtras(mBundle);
            startActivity(intent);
            syncPage = -1;
        } else if (pageIndex != -1) {
            String filePath = meetingDataHelper.getDocJson(syncFileId);
            openImageBrowser(filePath, 0);
            pageIndex = -1;
        } else {
            syncBackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 恢复选择栏背景色
     */
    private void resetMenuBackground() {
        // Clears all ten tab backgrounds; each caller then highlights one tab.
        meetingInfoLayout.setBackgroundResource(R.color.transparent_background);
        meetingFilesLayout.setBackgroundResource(R.color.transparent_background);
        meetingVoteLayout.setBackgroundResource(R.color.transparent_background);
        meetingExitLayout.setBackgroundResource(R.color.transparent_background);
        meetingCloseLayout.setBackgroundResource(R.color.transparent_background);
        meetingSecretaryLayout.setBackgroundResource(R.color.transparent_background);
        meetingBoardLayout.setBackgroundResource(R.color.transparent_background);
        meetingWhiteBoardLayout.setBackgroundResource(R.color.transparent_background);
        meetingWebLayout.setBackgroundResource(R.color.transparent_background);
        meetingListLayout.setBackgroundResource(R.color.transparent_background);
    }

    @Override
    public void onJudgeAccess(boolean isAccess) {
        uiHandler.sendEmptyMessage(128);
    }

    @Override
    public void onVoteAccess(boolean isAccess) {
        uiHandler.sendEmptyMessage(127);
    }

    @Override
    public void onResultCode(String resultCode) {
        if (resultCode.equals("1")) {
            uiHandler.sendEmptyMessage(37);
        } else {
            uiHandler.sendEmptyMessage(38);
        }
    }

    @Override
    public void onExitConfirmed() {
        exitOnDestroy = false;
        leaveMeeting(1);
    }

    private void showVoteFragment() {
        // Used by codes -10 and -11 when a vote or ballot starts. Unlike the vote tab, it posts
        // "start" to refreshBallot.
        resetMenuBackground();
        meetingVoteLayout.setBackgroundResource(R.mipmap.choice_menu);
        showFragment(votingFragment);
        EventBus.getDefault().post("", "refreshVote");
        EventBus.getDefault().post("start", "refreshBallot");
    }

    /**
     * Asks the user to accept a pushed sync; any dialog already showing is dismissed first. Yes
     * parses both JSON strings before posting anything, so a malformed string is caught before any
     * message goes out. It then posts an empty and a filled 1007 message, runs handleSyncOrder on
     * the main thread, and posts 1012 with 2 and then 1003. Back and outside touches cannot cancel
     * the dialog, so only the two buttons close it.
     */
    private void showSyncConfirm(final String syncJson, final String commandJson) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new Dialog(this, R.style.Custom_Progress);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                popupWidth, popupHeight);
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.exit_dialog, null);
        TextView title = view.findViewById(R.id.tv_dialog_title);
        title.setText("秘书向你推送同屏，同意？");
        TextView yesText = view.findViewById(R.id.tv_dialog_yes);
        TextView noText = view.findViewById(R.id.tv_dialog_no);
        yesText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject syncObject = new JSONObject(syncJson);
                    JSONObject commandObject = new JSONObject(commandJson);
                    EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                    EventBus.getDefault().post(ProtocolUtil.format1007Para(commandObject), "sendServerData");
                    handleSyncOrder(commandJson);
                    EventBus.getDefault().post(ProtocolUtil.format1012(syncObject, 2), "sendServerData");
                    EventBus.getDefault().post(ProtocolUtil.format1003(syncObject), "sendServerData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                confirmDialog.dismiss();
            }
        });
        noText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setContentView(view, lp);
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "dismissDialog")
    public void dismissDialog(String close) {
        uiHandler.sendEmptyMessage(10);
    }

    @SuppressLint("InflateParams")
    private void showSecretaryPopup() {

        if (serverPopup != null && serverPopup.isShowing()) {
            serverPopup.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View layout = inflater.inflate(
                R.layout.meeting_secretary_server, null);
        serverPopup = new PopupWindow(layout, screenWidth / 3 * 2,
                screenHeight / 4 * 3, true);
        ListView contentList = layout.findViewById(R.id.list_server_content);
        TextView titleText = layout.findViewById(R.id.tv_tip);
        titleText.setText("申请同屏");
        // The adapter receives the shared list itself, so clearing syncDataList in code 10 empties
        // the same data the popup shows.
        SyncRequestDialogAdapter listAdapter = new SyncRequestDialogAdapter(this, syncDataList);
        contentList.setAdapter(listAdapter);
        TextView closeText = layout.findViewById(R.id.tv_close_dialog);
        closeText.setVisibility(View.VISIBLE);
        closeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverPopup != null) {
                    serverPopup.dismiss();
                    if (pendingSyncList != null) {
                        pendingSyncList.clear();
                    }
                }
            }
        });
        serverPopup.setBackgroundDrawable(new BitmapDrawable());
        serverPopup.setOutsideTouchable(true);
        if (rootLayout != null) {
            serverPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    private void loadMeetingData(int router) {
        // Runs only when both userId and meetingId are set. Router 0 sends the start request and
        // passes the reply to showAction with 0, for a vote result. Any other router sends the
        // stop request and passes the reply with 1, for a judge result.
        if (!ProtocolUtil.isEmptyString(userId) && !ProtocolUtil.isEmptyString(meetingId)) {
            if (router == 0) {
                meetingApi.sendMeetingStartRequest(this, meetingId, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        showAction(response, 0);
                    }
                });
            } else {
                meetingApi.sendMeetingStopRequest(this, meetingId, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        showAction(response, 1);
                    }
                });
            }
        }
    }

    private void showAction(JSONObject response, int type) {
        // 0 routes to the vote result and 1 to the judge result. Any other value, such as 2 from
        // the name tap, opens the reset-password dialog.
        if (type == 0) {
            screenController.handleVoteResult(response, userId, voteResultId);
        } else if (type == 1) {
            screenController.handleJudgeResult(response, userId, judgeResultId);
        } else {
            screenController.showResetPwdDialog(popupWidth, popupHeight);
        }
    }

    private void dismissResultPopup() {
        // Code -11 calls this so a result page does not cover the ballot that is starting.
        if (resultPopup != null && resultPopup.isShowing()) {
            resultPopup.dismiss();
            resultPopup = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showResultPage(String resultId, String path) {
        if (resultPopup != null && resultPopup.isShowing()) {
            resultPopup.dismiss();
            resultPopup = null;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.layout_secretary_result, null);
        TextView closeText = view
                .findViewById(R.id.tv_close_window);
        closeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultPopup != null && resultPopup.isShowing()) {
                    resultPopup.dismiss();
                    resultPopup = null;
                }
            }
        });
        resultPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        WebView resultView = view.findViewById(R.id.web_view_result);
        resultView.getSettings().setJavaScriptEnabled(true);
        resultView.getSettings().setDomStorageEnabled(true);
        resultView.getSettings().setSupportZoom(true);
        resultView.loadUrl(buildServerUrl() + path + resultId);
        resultPopup.showAtLocation(rootLayout, Gravity.CENTER,
                0, 0);
    }

    private void openImageBrowser(String data, int type) {
        // Opens ImageBrowseActivity for a document JSON row; empty data does nothing. locate_path
        // and file_convert_name resolve to the image path, and the viewer opens only when fileNum
        // is above zero. The viewer gets type "2" when this device has no own viewer page
        // (pageIndex -1) and "1" otherwise. Argument 1 (code 31) sends pageNum as the page; any
        // other argument (backToSync) sends pageIndex.
        if (!ProtocolUtil.isEmptyString(data)) {
            String docId = "";
            String fileName = "";
            try {
                JSONObject mObject = new JSONObject(data);
                String fileDir = mObject.getString("locate_path");
                String fileSuffix = mObject.getString("file_convert_name");
                fileNum = mObject.getInt("fileNum");
                docId = mObject.getString("id");
                fileName = mObject.getString("name");
                localFilePath = FileUtils.resolveFilePath(fileDir, fileSuffix);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (fileNum > 0) {
                    // 通过文件数目判断附件是否存在
                    Intent intent = new Intent(MainActivity.this, ImageBrowseActivity.class);
                    intent.putExtra("images", localFilePath);
                    Bundle fileBundle = new Bundle();
                    if (pageIndex == -1) {
                        // 仅仅同屏
                        fileBundle.putString("type", "2");
                    } else {
                        // 既是同屏 又是被同屏
                        fileBundle.putString("type", "1");
                    }
                    fileBundle.putString("screenId", screenId);
                    fileBundle.putString("doc_id", docId);
                    fileBundle.putString("fileType", fileType);
                    fileBundle.putString("fileName", fileName);
                    fileBundle.putInt("fileNum", fileNum);
                    if (type == 1) {
                        fileBundle.putInt("pagenum", pageNum);
                    } else {
                        fileBundle.putInt("pagenum", pageIndex);
                    }
                    intent.putExtras(fileBundle);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 显示消息
     */
    private void showMessage(Bundle bundle) {
        // The bundle comes from onPrintRequest via code 26 and holds the notification type and
        // text.
        screenController.showCallStatus(bundle.getString("type"), bundle.getString("msg"));
    }

    // 收到的同屏请求数据
    private List<SyncData> syncDataList = new ArrayList<SyncData>();

    @Subscriber(mode = ThreadMode.ASYNC, tag = "showSyncQuest")
    public void refreshSyncQuest(String receiver) {
        try {
            JSONObject jsonObject = new JSONObject(receiver);
            JSONObject jsonData = jsonObject.getJSONObject("para");
            SyncData syncData = new SyncData();
            syncData.compereid = jsonData.getString("compereid");
            syncData.centralpoint_x = jsonData.getString("centralpoint_x");
            syncData.centralpoint_y = jsonData.getString("centralpoint_y");
            syncData.fileId = jsonData.getString("fileId");
            syncData.fileName = jsonData.getString("fileName");
            syncData.pagenum = jsonData.getString("pagenum");
            syncData.userName = jsonData.getString("username");
            syncData.screenId = jsonData.getString("screenId");
            syncData.zoom = jsonData.getString("zoom");
            syncData.scaleX = jsonData.getString("scaleX");
            syncData.scaleY = jsonData.getString("scaleY");
            syncData.offsetX = jsonData.getString("offsetX");
            syncData.offsetY = jsonData.getString("offsetY");
            syncData.fileType = jsonData.getString("fileType");
            syncDataList.add(syncData);
            uiHandler.sendEmptyMessage(-6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshMeetingInfo() {
        // Runs on the main thread through code 16. The host, whose userId equals currentHostId,
        // sees the secretary tab and gets a service-list fragment; anyone else gets a call
        // fragment instead. Each call creates a new fragment, announces online status and fills
        // the header. An empty department shows as "~~~~~", and an empty position hides the
        // position label.
        if (userId.equals(currentHostId)) {
            isHost = true;
            secretaryLayoutSetVisible(View.VISIBLE);
            secretaryServerFragment = new MeetingSecretaryServerFragment();
        } else {
            callFragment = new MeetingCallFragment();
            isHost = false;
            secretaryLayoutSetVisible(View.GONE);
        }
        sendOnlineStatus();
        userNameText.setText(userName);
        if (!ProtocolUtil.isEmptyString(deptName)) {
            deptNameText.setText(deptName);
        } else {
            deptNameText.setText("~~~~~");
        }
        meetingNameText.setText(meetingName);
        if (!ProtocolUtil.isEmptyString(position)) {
            positionText.setText(position);
            positionText.setVisibility(View.VISIBLE);
        } else {
            positionText.setVisibility(View.GONE);
        }
    }

    private void secretaryLayoutSetVisible(int secretaryLayoutVisibility) {
        meetingSecretaryLayout.setVisibility(secretaryLayoutVisibility);
    }

    /**
     * 向控制器服务发布一条消息
     */
    private void sendServiceMessage(String msg) {
        // Wraps the code as {"key":<msg>} without quotes, so "1011" becomes {"key":1011}, a
        // numeric JSON value. Nothing is sent while the service is unbound, and a RemoteException
        // is only logged.
        if (controlBinder != null) {
            try {
                controlBinder.processRequest("{\"key\":" + msg + "}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 其他组件更新主数据库时，更新数据
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "updateData")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void updateData(String uid) {
        String meetingJson = meetingDataHelper.getMeetingInfoJson(ProtocolUtil.getPreference(this, "mid"));
        currentHostId = meetingDataHelper.getMeetingSecretary(ProtocolUtil.getPreference(this, "mid"));
        EventBus.getDefault().post(currentHostId, "secretaryPush");
        Log.e("Tag", currentHostId + "会议信息更新1" + meetingJson);
        if (!ProtocolUtil.isEmptyString(meetingJson)) {
            try {
                Log.e("Tag", "会议信息更新1");
                JSONObject jsonObject = new JSONObject(meetingJson);
                meetingName = jsonObject.getString("meetingName");
                secretaryName = jsonObject.getString("secretary");
                String participants = jsonObject.getString("participants");
                JSONArray jsonArray = new JSONArray(participants);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject attendee = jsonArray.getJSONObject(i);
                    String signMid = ProtocolUtil.optString(attendee, "sign_member_id");
                    if (userId.equals(signMid)) {
                        userName = ProtocolUtil.optString(attendee, "nickname");
                        deptName = ProtocolUtil.optString(attendee, "dept_name");
                        position = ProtocolUtil.optString(attendee, "position");
                        isFirst = ProtocolUtil.optString(attendee, "is_first");
                        // A repeated entry for the same user sends code 16 again, and its values
                        // overwrite the earlier ones.
                        uiHandler.sendEmptyMessage(16);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up. If exitOnDestroy is still true, meaning no path to
        // LoginActivity ran, the whole process exits; otherwise only a garbage collection is
        // requested.
        super.onDestroy();
        ControlService.unbindControlService(serviceConnection, serviceBound);
        serviceBound = false;
        unregisterSocketListener();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(connectionReceiver);
        if (screenController != null) {
            screenController.dismissTimer();
        }
        if (exitOnDestroy) {
            System.exit(0);
        } else {
            System.gc();
        }
    }

    private String buildServerUrl() {
        String host = "";
        String port = "";
        String application = App.projectName;
        try {
            if (!ProtocolUtil.isEmptyString(serverConfig)) {
                JSONObject object = new JSONObject(serverConfig);
                host = object.getString("ip");
                port = object.getString("http");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "http://" + host + ":" + port + "/"
                + (ProtocolUtil.isEmptyString(application) ? "paperless" : application);
    }

    private void sendOnlineStatus() {
        // Status 2 marks the host and 1 everyone else. It is sent on each meeting-info refresh and
        // on reconnect (code 34).
        int isOnline = isHost ? 2 : 1;
        EventBus.getDefault().post(ProtocolUtil.format1010(userId, isOnline), "sendServerData");
    }

    /**
     * Handles one sync order on the caller's thread under the activity's lock, first asking any
     * sync screen and video player to close. A receiver, whose order has a compereid other than
     * this user and a screenId containing "0", goes to SyncScreenActivity with the whole order,
     * after a download warning if needed. The compere posts "1" to "finishActivity", records
     * pagenum and screenId, and opens its viewer through code 31. Example: compereid u2 with
     * userId u1 and screenId "10" takes the receiver path; screenId "12" stops after the close
     * events and fileType.
     */
    private synchronized void handleSyncOrder(String receiver) {
        // Cleared on every call, including calls from the print request, the indexed reply and the
        // confirm dialog. After any sync order, onReply1009 and onGetMatrix therefore stop
        // starting new ones until the sync stops (1007 0 or 1041 4).
        acceptSyncData = false;
        Log.e("Tag", "TON" + receiver);
        try {
            JSONObject syncOrder = new JSONObject(receiver);
            String compereId = syncOrder.getString("compereid");
            EventBus.getDefault().post("", "finishSyncScreenActivity");
            EventBus.getDefault().post("", "closeVideoActivity");
            Bundle bundle = new Bundle();
            // 接收端处理
            String syncFileId = syncOrder.getString("fileId");
            String tempScreenId = syncOrder.getString("screenId");
            fileType = syncOrder.getString("fileType");
            // 被同屏，寻找数据库缓存
            if (!compereId.equals(userId) && tempScreenId.contains("0")) {
                String downStatus = meetingDataHelper.queryDocDownloadStatus(syncFileId);
                // 文件未下载或者下载失败或者文件已损坏
                if (downStatus.equals("-1")) {
                    // 未下载
                    String name = syncOrder.getString("fileName");
                    // 提示下载
                    Message msg = new Message();
                    Bundle fileBundle = new Bundle();
                    fileBundle.putString("fileName", name);
                    msg.setData(fileBundle);
                    msg.what = 4;
                    // Code 4 is queued before the runnable below, so its toast and
                    // finishSyncScreenActivity event run before SyncScreenActivity starts. Status
                    // "2", "4" or "" instead queues the code 12 toast.
                    uiHandler.sendMessage(msg);
                } else if (downStatus.equals("2") || downStatus.equals("4") || downStatus.equals("")) {
                    // 下载失败和下载超时
                    // 同屏中或正在下载
                    uiHandler.sendEmptyMessage(12);
                }
                bundle.putString("syncData", syncOrder.toString());
                final Intent intent = new Intent(MainActivity.this,
                        SyncScreenActivity.class);
                intent.putExtras(bundle);
                // Started on the main thread: starting an activity walks this screen's views,
                // and orders arrive on socket and event threads.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                });
            } else {
                Log.e("Tag", "打印json" + syncOrder.toString());
                // 同屏端处理
                if (compereId.equals(userId)) {
                    EventBus.getDefault().post("1", "finishActivity");
                    pageNum = syncOrder.getInt("pagenum");
                    bundle.putString("fileId", syncFileId);
                    screenId = tempScreenId;
                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 31;
                    uiHandler.sendMessage(msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 重新连接，发送在线消息
    @Subscriber(mode = ThreadMode.ASYNC, tag = "resetConnect")
    public void resetConnect(String receiver) {
        // Sends the online status directly through TcpSocketManager rather than through the
        // "sendServerData" event.
        int isOnline = isHost ? 2 : 1;
        TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1010(userId, isOnline));
    }

    // 同屏设置关闭
    @Subscriber(mode = ThreadMode.ASYNC, tag = "imageBrowseSync")
    public void imageBrowseSync(String order) {
        // "-1" means the viewer stopped: screenId is cleared and the back button hidden. Otherwise
        // the page, file and screen ids are stored, and a page of -1 also hides the button. If
        // parsing fails, pageIndex keeps its earlier value, and that value decides the button.
        if (order.equals("-1")) {
            // 停止同屏
            screenId = "";
            Log.e("tag", "imageBrowseSync4" + screenId);
            uiHandler.sendEmptyMessage(32);
        } else {
            // 继续同屏
            try {
                JSONObject object = new JSONObject(order);
                pageIndex = object.getInt("page");
                syncFileId = object.getString("fileId");
                screenId = object.getString("screenId");
                Log.e("tag", "imageBrowseSync" + screenId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (pageIndex != -1) {
                uiHandler.sendEmptyMessage(33);
            } else {
                uiHandler.sendEmptyMessage(32);
            }
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "syncScreen")
    public void syncScreen(String order) {
        // "-1": the received sync has ended
        if (order.equals("-1")) {
            syncPage = -1;
        }
        try {
            JSONObject object = new JSONObject(order);
            syncPage = object.getInt("pagenum");
            syncFileId = object.getString("fileId");
            compereId = object.getString("compereid");
            syncData = order;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (syncPage != -1) {
            if (notationDao == null) {
                initNotationDb();
            }
            uiHandler.sendEmptyMessage(33);
        } else {
            uiHandler.sendEmptyMessage(32);
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "onGetMatrix")
    public void onGetMatrix(String jsonData) {
        String jsonOrder = jsonData.substring(5);
        if (acceptSyncData && jsonOrder.length() > 6) {
            acceptSyncData = false;
            handleSyncOrder(jsonOrder);
        }
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshParticipantData")
    public void refreshParticipantData(String refresh) {
        uiHandler.sendEmptyMessage(28);
    }

    /**
     * Runs on the main looper; each code is one screen action sent from socket callbacks, EventBus
     * subscribers, StartupTask or dialog callbacks. A sender's code and its case here must be
     * changed together.
     */
    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // 跳转至电子表决界面
                case -11:
                    // Ballot start (type 100): close any result page, open the vote view in ballot
                    // mode 1 and show the vote tab, then start the ballot.
                    dismissResultPopup();
                    EventBus.getDefault().post(1, "openVoteView");
                    showVoteFragment();
                    EventBus.getDefault().post("", "startBallot");
                    break;
                // 打开投票界面
                case -10:
                    // Vote start (type 120): open the vote view in mode 0, show the vote tab, then
                    // start the vote.
                    EventBus.getDefault().post(0, "openVoteView");
                    showVoteFragment();
                    EventBus.getDefault().post("", "startVote");
                    break;
                case -9:
                    // Notice (type 37): show the notice badge and ask the service to run "1011".
                    noticeWarnImage.setVisibility(View.VISIBLE);
                    sendServiceMessage("1011");
                    break;
                case -8: {
                    // File change (types 38 and 39): show a toast and broadcast REFRESH_FILE_INFO
                    // so file screens reload.
                    ToastUtil.showToast(MainActivity.this, "文件内容更新！");
                    Intent intent = new Intent();
                    intent.setAction("REFRESH_FILE_INFO");
                    sendBroadcast(intent);
                    break;
                }
                // A new sync request from refreshSyncQuest; the popup is rebuilt only when the
                // list holds an entry.
                case -6:
                    // 申请同屏列表
                    if (syncDataList.size() > 0) {
                        showSecretaryPopup();
                    }
                    break;
                case 1:
                    sendServiceMessage("1012");
                    break;
                case 2:
                    // Code 2 from StartupTask: tell the service "1014", then build or restore the
                    // tab fragments before the signature check is requested.
                    sendServiceMessage("1014");
                    restoreFragments(savedState);
                    // 检查签名图片，没有则由56打开签名板
                    EventBus.getDefault().post("", "checkUserSignName");
                    break;
                case 4: {
                    // The file is not downloaded: the toast names it, and any open sync screen is
                    // asked to close.
                    String docName = msg.getData().getString("fileName");
                    ToastUtil.showToast(MainActivity.this, docName + " 下载失败，无法加入同屏，请重新下载！");
                    EventBus.getDefault().post("", "finishSyncScreenActivity");
                    break;
                }
                case 6:
                    ToastUtil.showToast(MainActivity.this, "内存不足，请先释放内存再重新下载");
                    break;
                case 9:
                    if (isFirst.equals("1")) {
                        isFirst = "0";
                    }
                    break;
                case 10:
                    // Closes the sync-request popup; the request list is emptied only when the
                    // popup was showing.
                    if (serverPopup != null && serverPopup.isShowing()) {
                        serverPopup.dismiss();
                        if (syncDataList != null) {
                            syncDataList.clear();
                        }
                    }
                    break;
                case 12:
                    // 同屏或下载文件
                    ToastUtil.showToast(MainActivity.this, "文件下载中，请不要退出！");
                    break;
                case 14:
                    // Meeting switched or this user removed (types 40, 41, 42 and 65, plus a login
                    // takeover): leave for LoginActivity without ending the process.
                    Log.e("tag", "会议已切换，更新会议内容中！");
                    ToastUtil.showToast(MainActivity.this, "会议已切换！");
                    exitOnDestroy = false;
                    leaveMeeting(-1);
                    break;
                case 15:
                    sendServiceMessage("1008");
                    break;
                // 会议信息更新
                case 16:
                    refreshMeetingInfo();
                    break;
                case 17:
                    // Switches to the offline icon only if the socket still reports unregistered,
                    // so an error arriving after a reconnect does not hide the online state.
                    if (lineStatusImage != null && !AbstractTcpResult.registered) {
                        lineStatusImage.setImageResource(R.mipmap.offline_status);
                    }
                    break;
                case 18:
                    ProtocolUtil.showProgressDialog(MainActivity.this,
                            "加载数据中", progressDialog);
                    break;
                case 19:
                    ProtocolUtil.dismissDialog(progressDialog);
                    break;
                case 20:
                    ToastUtil.showToast(MainActivity.this, "当前账号有其他设备登录！");
                    break;
                case 21:
                    EventBus.getDefault().post("", "refreshVote");
                    break;
                case 22:
                    EventBus.getDefault().post("", "refreshBallot");
                    break;
                case 23:
                    ToastUtil.showToast(MainActivity.this, "提醒：请开始参与投票");
                    break;
                case 24:
                    ToastUtil.showToast(MainActivity.this, "提醒：请开始参与表决");
                    break;
                case 26:
                    bundle = msg.getData();
                    if (bundle != null) {
                        showMessage(bundle);
                    }
                    break;
                case 27:
                    callWarnImage.setVisibility(View.VISIBLE);
                    ToastUtil.showToast(MainActivity.this, "收到呼叫服务通知！");
                    break;
                case -4:
                case 28:
                    sendServiceMessage("1013");
                    break;
                case 30:
                    if (ProtocolUtil.isTopActivity("MainActivity", MainActivity.this) && resumed) {
                        ToastUtil.showToast(MainActivity.this, "收到请求同屏消息！");
                    }
                    break;
                // The compere's own sync from handleSyncOrder: look up the document JSON for the
                // order's fileId and open the viewer with pageNum as its page.
                case 31: {
                    // 同屏文件
                    String newFileId = msg.getData().getString("fileId");
                    String filePath = meetingDataHelper.getDocJson(newFileId);
                    openImageBrowser(filePath, 1);
                    break;
                }
                // Codes 32 and 33 hide and show the back-to-sync button; backToSync decides where
                // it leads.
                case 32:
                    syncBackLayout.setVisibility(View.GONE);
                    break;
                case 33:
                    syncBackLayout.setVisibility(View.VISIBLE);
                    break;
                // 网络连接
                case 34:
                    // Reconnected (onLoggedIn): show online and announce this user's status again.
                    if (lineStatusImage != null) {
                        lineStatusImage.setImageResource(R.mipmap.online_status);
                    }
                    sendOnlineStatus();
                    break;
                // A push aimed at this user while this screen is on top: ask for confirmation,
                // passing the full message and its msg object.
                case 35: {
                    // 收到同屏消息
                    String syncJson = msg.getData().getString("jsonData");
                    String commandJson = msg.getData().getString("msg");
                    showSyncConfirm(syncJson, commandJson);
                    break;
                }
                case 37:
                    ToastUtil.showToast(MainActivity.this, "密码修改成功！");
                    break;
                case 38:
                    ToastUtil.showToast(MainActivity.this, "密码修改失败，请重试！");
                    break;
                case 39:
                    // Judge result arrived (type 104): the ballot list refreshes with
                    // judgeResultId.
                    EventBus.getDefault().post(judgeResultId, "refreshBallot");
                    break;
                case 52:
                    // Caches the profile in App, but only once a name is known.
                    if (!ProtocolUtil.isEmptyString(userName)) {
                        App.setUserInfo(userName, deptName);
                    }
                    break;
                case 53:
                    // A type "3" single-field reply reopens the pending sync.
                    backToSync();
                    break;
                case 56:
                    // 无签名图片：打开签名板
                    resetMenuBackground();
                    meetingBoardLayout.setBackgroundResource(R.mipmap.choice_menu);
                    showSignName();
                    break;
                case 59:
                    // Meeting ended (type 129): once the sync and video screens have been asked to
                    // close, leave without ending the process.
                    exitOnDestroy = false;
                    leaveMeeting(-1);
                    break;
                case 127:
                    // Codes 127 and 128 open the vote and judge result tables for the stored ids.
                    showResultPage(voteResultId, "/index.php/apipage/vote_api_detail_table/");
                    break;
                case 128:
                    showResultPage(judgeResultId, "/index.php/apipage/judge_api_detail_table/");
                    break;
                case 129:
                    // Codes 129 and 130 fetch the vote and judge result data for TimerDialog.
                    loadMeetingData(0);
                    break;
                case 130:
                    loadMeetingData(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the binder for sendServiceMessage and sends "1007" as soon as the service connects.
     * On disconnect, both the binder and serviceBound are cleared.
     */
    class ControlServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            controlBinder = (IConService) service;
            sendServiceMessage("1007");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            controlBinder = null;
            serviceBound = false;
        }
    }

    /**
     * 简单模拟异步初始化
     *
     */
    class StartupTask implements Runnable {

        /**
         * Runs on the executor. Code 18 shows the loading dialog; after two seconds codes 2, 19
         * and 9 go out in that order, so the fragments are built before the dialog closes. The
         * finally block sends them even when the sleep is interrupted.
         */
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(18);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                uiHandler.sendEmptyMessage(2);
                uiHandler.sendEmptyMessage(19);
                uiHandler.sendEmptyMessage(9);
            }
        }
    }

    /**
     * Receives this screen's socket messages through TcpSocketManager. Each callback compares ids
     * from the message with userId and meetingId. It then updates shared sync fields, writes to
     * the databases or posts a code to uiHandler.
     */
    private class MeetingSocketListener extends AbstractTcpResult {

        @Override
        public Context getContext() {
            return MainActivity.this.getBaseContext();
        }

        @Override
        public void onReply1009(String jsonData) {
            String jsonOrder = jsonData.substring(5);
            // Only the first order that gets through here or through onGetMatrix reaches
            // handleSyncOrder. handleSyncOrder clears acceptSyncData; a stopped sync sets it back.
            if (acceptSyncData && jsonOrder.length() > 6) {
                acceptSyncData = false;
                handleSyncOrder(jsonOrder);
            }
            // 判断是否接受批注同步
            if (syncPage != -1) {
                try {
                    JSONObject object = new JSONObject(jsonOrder);
                    int addOrDel = object.getInt("undo");
                    Log.e("tag", "undo=" + addOrDel);
                    if (addOrDel == 1) {
                        notationDao.delete(syncFileId, pageNum, compereId);
                    } else {
                        JSONArray syncArray = object.getJSONArray("val");
                        StrokeRecord record = new StrokeRecord();
                        record.points = syncArray.toString();
                        record.color = object.getInt("paintColor");
                        record.width = (float) object.getDouble("paintSize");
                        pageNum = object.getInt("pagenum");
                        notationDao.insertNotation(syncFileId, pageNum,
                                record.points, record.color,
                                record.width, 0, 0, "0", compereId,
                                compereId, "0", "1");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMatrix(String receiver) {
            super.onMatrix(receiver);
            String modeJson = receiver.substring(5);
            if (syncPage != -1) {
                syncData = modeJson;
            } else {
                syncData = "";
            }
        }

        @Override
        public void onModeReply(String receiver, int mode) {
            super.onModeReply(receiver, mode);
            // Mode 0 stops a sync. It hides the back-to-sync button, deletes the file's stored
            // notation, clears screenId and lets the next sync order through.
            if (mode == 0) {
                // 停止同屏
                if (syncPage != -1) {
                    syncPage = -1;
                    uiHandler.sendEmptyMessage(32);
                }
                if (notationDao != null) {
                    notationDao.deleteAll(syncFileId);
                }
                screenId = "";
                acceptSyncData = true;
            }
            if (mode == 2) {
                try {
                    JSONObject pushObject = new JSONObject(receiver);
                    JSONObject msgObject = pushObject.getJSONObject("msg");
                    String pushId = msgObject.getString("compereid");
                    if (pushId.equals(userId)) {
                        Message message;
                        if (ProtocolUtil.isTopActivity("MainActivity", MainActivity.this)) {
                            message = new Message();
                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("jsonData", receiver);
                            dataBundle.putString("msg", msgObject.toString());
                            message.setData(dataBundle);
                            message.what = 35;
                            uiHandler.sendMessage(message);
                        } else {
                            EventBus.getDefault().post(receiver, "pushSyncData");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFlagSet(String receiver) {
            try {
                JSONObject object = new JSONObject(receiver);
                String type = object.getString("type");
                String sendId = object.getString("sendId");
                // 视频播放请求
                if (type.equals("3")) {
                    EventBus.getDefault().post(receiver, "closeVideoActivity");
                    String fileId = object.getString("fileId");
                    String locatePath = meetingDataHelper.getLocatePath(fileId);
                    if (!ProtocolUtil.isEmptyString(locatePath) && new File(locatePath).exists()) {
                        try {
                            Intent videoIntent = new Intent();
                            videoIntent.setClass(MainActivity.this,
                                    VideoPlayerActivity.class);
                            videoIntent.putExtra("VideoType", "Local");
                            if (sendId.equals(userId)) {
                                videoIntent.putExtra("type", 1);
                            } else {
                                videoIntent.putExtra("type", 2);
                            }
                            videoIntent.putExtra("VideoUrl", locatePath);
                            MainActivity.this.startActivity(videoIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (type.equals("6")) {
                    if (!sendId.equals(userId)) {
                        EventBus.getDefault().post(receiver, "closeVideoActivity");
                    }
                } else {
                    EventBus.getDefault().post(receiver, "playControl");
                }
            } catch (JSONException e) {
            }
        }

        @Override
        public void onPrintRequest(String receiver) {
            super.onPrintRequest(receiver);
            try {
                JSONObject printObject = new JSONObject(receiver);
                String type = printObject.getString("type");
                JSONObject innerObject = printObject.getJSONObject("msg");
                if (type.equals("-1")) {
                    String pushId = innerObject.getString("compereid");
                    if (pushId.equals(userId)) {
                        if (!isHost) {
                            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1007Empty());
                            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1007Para(innerObject));
                        }
                        TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1005(receiver.trim()));
                        handleSyncOrder(innerObject.toString());
                    } else {
                        handleSyncOrder(innerObject.toString());
                    }
                } else {
                    String recordId = innerObject.getString("uid");
                    String mId = innerObject.getString("mid");
                    String msgInfo = innerObject.getString("msg");
                    String notifyType = innerObject.getString("type");
                    if (recordId.equals(userId) && mId.equals(meetingId)) {
                        Message message = new Message();
                        message.what = 26;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", msgInfo);
                        bundle.putString("type", notifyType);
                        message.setData(bundle);
                        uiHandler.sendMessage(message);
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        @Override
        public void onSingleFieldReply(String type) {
            super.onSingleFieldReply(type);
            if (type.equals("4")) {
                if (syncPage != -1) {
                    syncPage = -1;
                    uiHandler.sendEmptyMessage(32);
                }
                if (notationDao != null) {
                    notationDao.deleteAll(syncFileId);
                }
                screenId = "";
                acceptSyncData = true;
                EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
            } else if (type.equals("3")) {
                uiHandler.sendEmptyMessage(53);
            }
        }

        @Override
        public void onCallService(String receiver) {
            super.onCallService(receiver);
            if (isHost) {
                try {
                    JSONObject jsonServer = new JSONObject(receiver);
                    MeetingServer meetingServer = new MeetingServer();
                    meetingServer.msg = jsonServer.getString("serviceMsg");
                    meetingServer.userName = jsonServer.getString("username");
                    meetingServer.time = jsonServer.getString("st");
                    meetingServer.type = jsonServer.getString("status");
                    meetingServer.uid = jsonServer.getString("uid");
                    meetingServer.mid = meetingId;
                    meetingDataHelper.insertServer(meetingServer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post("", "updateServerData");
                uiHandler.sendEmptyMessage(27);
            }
        }

        @Override
        public void onUpdate(String jsonData) {
            super.onUpdate(jsonData);
            synchronized (pendingSyncList) {
                if(syncDataSent) {
                    EventBus.getDefault().post(jsonData, "syncData");
                }else{
                    if (isHost) {
                        pendingSyncList.add(jsonData);
                        uiHandler.sendEmptyMessage(30);
                    }
                }
            }
            if (isHost) {
                uiHandler.sendEmptyMessage(30);
                if (ProtocolUtil.isTopActivity("ImageBrowseActivity", MainActivity.this)) {
                    EventBus.getDefault().post(jsonData, "refreshSyncQuest");
                } else if (ProtocolUtil.isTopActivity("SyncScreenActivity", MainActivity.this)) {
                    EventBus.getDefault().post(jsonData, "refreshSyncScreen");
                } else {
                    EventBus.getDefault().post(jsonData, "showSyncQuest");
                }
            }
        }

        @Override
        public void onLoginPrompt(String correctId) {
            super.onLoginPrompt(correctId);
            if (!reconnecting && correctId.equals(userId)) {
                // 当前设备被其他设备登录
                if (!kickedOut) {
                    EventBus.getDefault().post("", "1021");
                    uiHandler.sendEmptyMessage(14);
                    kickedOut = true;
                }
            }
            reconnecting = false;
        }

        @Override
        public void onLoggedIn() {
            super.onLoggedIn();
            TcpSocketManager.getInstance()
                    .sendMessage(ProtocolUtil.format1021(userId));
            reconnecting = true;
            uiHandler.sendEmptyMessage(34);
        }

        @Override
        public void onTwoFieldReply(String mId, String topicId) {
            // Only non-hosts in this meeting store the new topicId preference and announce it.
            super.onTwoFieldReply(mId, topicId);
            if (meetingId.equals(mId) && !isHost) {
                ProtocolUtil.savePreference(MainActivity.this, "topicId", topicId);
                EventBus.getDefault().post(topicId, "updateMeetingTopicId");
            }
        }

        @Override
        public void onError() {
            super.onError();
            uiHandler.sendEmptyMessage(17);
        }

        @Override
        public void onArrayReply(String jsonData, int responseType) {
            super.onArrayReply(jsonData, responseType);
            String type = "";
            JSONObject receiveJson = null;
            if (responseType == 2) {
                try {
                    String amendJson = jsonData.substring(5);
                    receiveJson = new JSONObject(amendJson);
                    type = receiveJson.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Type 40 leaves without any meeting check, posting "1021" first.
                if (type.equals("40")) {
                    EventBus.getDefault().post("", "1021");
                    uiHandler.sendEmptyMessage(14);
                } else if (type.equals("70")) {
                    Intent intent = new Intent();
                    intent.setAction("UPDATE_PUBLIC_DATABASE");
                    MainActivity.this.sendBroadcast(intent);
                } else if (type.equals("39")) {
                    // Type 39 refreshes files for any meeting; type 38 below does so only for this
                    // meeting.
                    uiHandler.sendEmptyMessage(-8);
                } else if (type.equals("42")) {
                    try {
                        String mId = receiveJson.getString("mid");
                        String targetId = receiveJson.getString("userid");
                        // Type 42 removes only the named user from this meeting, without posting
                        // the "1021" event.
                        if (meetingId.equals(mId) && targetId.equals(userId)) {
                            uiHandler.sendEmptyMessage(14);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("65")) {
                    try {
                        String mId = receiveJson.getString("mid");
                        // Type 65 applies only to the host of this meeting.
                        if (meetingId.equals(mId) && isHost) {
                            EventBus.getDefault().post("", "1021");
                            uiHandler.sendEmptyMessage(14);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("38")) {
                    try {
                        String mId = receiveJson.getString("mid");
                        if (meetingId.equals(mId)) {
                            uiHandler.sendEmptyMessage(-8);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else if (type.equals("37")) {
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        uiHandler.sendEmptyMessage(-9);
                    }
                } else if (type.equals("34")) {
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        uiHandler.sendEmptyMessage(1);
                    }
                } else if (type.equals("35")) {
                } else if (type.equals("41")) {
                    try {
                        String mId = receiveJson.getString("mid");
                        if (meetingId.equals(mId)) {
                            uiHandler.sendEmptyMessage(14);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("100") || type.equals("102") || type.equals("103")) {
                    // 表决
                    try {
                        String mId = receiveJson.getString("mid");
                        // Ballot types 100, 102 and 103 refresh the ballot list, and 100 also
                        // opens the ballot.
                        if (mId.equals(meetingId)) {
                            uiHandler.sendEmptyMessage(22);
                            if (type.equals("100")) {
                                uiHandler.sendEmptyMessage(-11);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (type.equals("120") || type.equals("122") || type.equals("123")) {
                    // Vote types 120, 122 and 123 refresh the vote list. Type 120 opens the vote,
                    // and 122 also posts its id to refreshVote.
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        // 投票
                        uiHandler.sendEmptyMessage(21);
                        if (type.equals("120")) {
                            uiHandler.sendEmptyMessage(-10);
                        }
                        if (type.equals("122")) {
                            try {
                                EventBus.getDefault().post(receiveJson.getString("id"), "refreshVote");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (type.equals("101")) {
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        uiHandler.sendEmptyMessage(24);
                    }
                } else if (type.equals("121")) {
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        uiHandler.sendEmptyMessage(23);
                    }
                } else if (type.equals("129")) {
                    try {
                        // Type 129 closes the sync, viewer and video screens before code 59 leaves
                        // the meeting.
                        if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                            EventBus.getDefault().post("", "finishSyncScreenActivity"); // 结束同屏
                            EventBus.getDefault().post("1", "finishActivity");
                            EventBus.getDefault().post("", "closeVideoActivity");
                            uiHandler.sendEmptyMessage(59);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("124")) {
                    try {
                        if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                            // Type 124 stores the vote result id and loads it through code 129.
                            voteResultId = receiveJson.getString("id");
                            uiHandler.sendEmptyMessage(129);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("104")) {
                    if (ProtocolUtil.isSameMeeting(receiveJson, meetingId)) {
                        try {
                            // Type 104 stores the judge result id and loads it through code 130.
                            // The finally block sends code 39 even when the id is missing, which
                            // then posts the previous judgeResultId.
                            judgeResultId = receiveJson.getString("id");
                            uiHandler.sendEmptyMessage(130);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            uiHandler.sendEmptyMessage(39);
                        }
                    }
                }
            }
        }

        @Override
        public void onIndexedReply(String response, int replyType) {
            // Only replyType 0 is handled; other reply types are ignored.
            if (replyType == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String type = jsonObject.getString("type");
                    // "-1" carries a sync order under msg. Any other type leaves the meeting when
                    // userid matches App.loadUuid().
                    if (type.equals("-1")) {
                        JSONObject mObject = jsonObject.getJSONObject("msg");
                        // The discarded getString still throws when compereid is missing, so such
                        // an order never reaches handleSyncOrder.
                        mObject.getString("compereid");
                        handleSyncOrder(mObject.toString());
                    } else {
                        String targetId = jsonObject.getString("userid");
                        if (targetId.equals(App.loadUuid())) {
                            // Code 20 queues the toast, then leaveMeeting(0) runs directly on this
                            // listener's thread after exitOnDestroy is cleared.
                            uiHandler.sendEmptyMessage(20);
                            // 被踢出会议
                            exitOnDestroy = false;
                            leaveMeeting(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
