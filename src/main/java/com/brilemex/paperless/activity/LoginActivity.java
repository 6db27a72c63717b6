/*
 * Runs the device's start-up and login screen. It asks for privacy consent first, then for storage
 * and overlay permissions, and only after consent does initApp start services, create tables and
 * register for EventBus events, network changes and socket callbacks. It then either registers the
 * device or loads the current meeting. Meeting data flows from loadMeetingInfo to loadUserInfo
 * (through handler message -14) and to syncMeetingFiles, which matches the local document table
 * against the server's list. Socket callbacks, EventBus subscribers and the idle-timer thread all
 * post integer codes to LoginHandler, so UI work runs on the main thread. Login takes two steps:
 * an HTTP login, then a TCP 1016 command; a "1016" event carrying "1" sends 1005 and opens
 * MainActivity.
 */
package com.brilemex.paperless.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.broadcast.ConnectionReceiver;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.fragment.MeetingLoginTableFragment;
import com.brilemex.paperless.fragment.MeetingFaceDetectorFragment;
import com.brilemex.paperless.model.Client;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.ScreenShowData;
import com.brilemex.paperless.presenter.ResultLoader;
import com.brilemex.paperless.presenter.StringCallback;
import com.brilemex.paperless.service.ClearFileService;
import com.brilemex.paperless.service.FileControlService;
import com.brilemex.paperless.tcp.AbstractTcpResult;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.widget.MarqueeTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements StringCallback {
    /**
     * Static, so other screens can read the secretary value from the last meeting response;
     * onDestroy resets it to an empty string.
     */
    public static String meetingSecretary = "";

    /**
     * Requested together under request code 1. WRITE_EXTERNAL_STORAGE sits at index 1, which is
     * the index that onRequestPermissionsResult inspects.
     */
    private static String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    RelativeLayout attendanceLayout;
    private MeetingDatabase docManager = new MeetingDatabase(this);
    private ApiBusiness serverApi = new ApiBusiness(this);
    private EditText passwordEdit;
    private Button loginButton;
    private TextView usernameText;
    private TextView statusText;
    private TextView fileLoadNumText;
    private MarqueeTextView meetingTitleView;
    private TextView versionText;
    private ImageView closeImage;
    private TextView historyMeetingText;
    private ImageView loginImage;
    /**
     * Starts as "-1", is replaced in initApp by the saved "mid" preference, and is later
     * overwritten by the server's meeting_id. It is empty when the server answers with result code
     * "3".
     */
    private String meetingId = "-1";
    /**
     * Holds the previous meeting id, and is updated only when the server reports a different id.
     * loadMeetingInfo compares it with meetingId to decide whether to clear local meeting data.
     */
    private String lastMeetingId = "";
    private String meetingName;
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's Looper.
     * Every message code posted from the background threads and callbacks is therefore handled on
     * the UI thread.
     */
    private LoginHandler handler = new LoginHandler();
    private boolean isFirstRun = true;
    private int screenWidth;
    private int screenHeight;
    /**
     * Time of the last login click, whether that click was accepted or rejected. It drives the
     * 3-second debounce in the login button listener.
     */
    private long lastLoginClickTime = 0;
    private long lastRefreshClickTime = 0;
    private String loginUserName = "";
    private String loginDept = "";
    private ResultLoader presenter;
    public String logTag = "LoginActivity";
    private boolean socketOnline = true;
    /**
     * Set true in onStop and false in onRestart. When the idle timer fires while this is true, the
     * handler only resets the counter and does not show the login table.
     */
    private boolean inBackground = false;
    private boolean pendingRefresh = false;
    /**
     * Reused by every syncMeetingFiles call and cleared at its start. During a sync it holds the
     * locally known document ids that have not yet matched a server entry, and any ids left at the
     * end are deleted.
     */
    private List<String> pendingDocIds = new ArrayList<String>();
    private ConnectionReceiver networkReceiver = new ConnectionReceiver();
    private LinearLayout userLayout;
    private LinearLayout pwdLayout;
    /**
     * Runs on its own thread from initApp and increments idleSeconds once per second until
     * destroyed becomes true.
     */
    private IdleTimerTask idleTimer = new IdleTimerTask();
    /**
     * Written by the idle thread, by the UI click listeners and by the ASYNC EventBus subscriber.
     * Setting it to 0 restarts the countdown to idleLimit.
     */
    private int idleSeconds = 0;
    private boolean destroyed = false;
    /**
     * When true, the next SendCommandTask to finish opens MainActivity and finishes this screen.
     * Only sendServerSign sets it true, and login clears it before sending 1016.
     */
    private boolean launchMainWhenDone = false;
    private String pendingMessage = "";
    private boolean forceRefresh = false;
    private boolean reloadRequested = false;
    private ScreenShowData screenStyle = new ScreenShowData();
    /**
     * Number of idle seconds before message 9 is posted. The timer compares with ==, so it fires
     * once each time the counter passes this value after a reset.
     */
    private int idleLimit = 15;
    private MeetingLoginTableFragment loginTableFragment;
    private String displayName = "";
    public FragmentManager fragmentManager;

    private int dialogWidth;
    private int dialogHeight;

    private Intent fileControlIntent;
    private Intent clearFileIntent;
    private String localVersion;

    private Callback.Cancelable pendingRequest;
    private SocketEventListener socketListener;

    /**
     * Returns true only when write access is already granted, and in that case it runs initApp and
     * the overlay check at once. Otherwise it asks for both storage permissions with request code
     * 1 and returns false, and the outcome arrives later in onRequestPermissionsResult. Any
     * exception is printed and yields false.
     */
    public boolean checkStoragePermission(Activity activity) {
        boolean result = false;
        try {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        storagePermissions,
                        1
                );
            } else {
                initApp();
                checkOverlayPermission();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Index 1 matches the order of storagePermissions, where the write permission
                // comes second. The app only initialises when that permission is granted, but the
                // overlay prompt is shown in both branches.
                if (grantResults.length > 1 && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    initApp();
                    checkOverlayPermission();
                } else {
                    checkOverlayPermission();
                }
            }
            break;
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                ToastUtil.showToast(this, "请您开启悬浮窗权限！");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Re-applied in onResume and whenever window focus changes, because dialogs and popups can
     * bring the system bars back. On KitKat and later, immersive-sticky mode hides the bars again
     * after a user swipe briefly reveals them.
     */
    protected void hideSystemUi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { //lower api
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Same flag choice as hideSystemUi, but applied to the given view; the popup-menu anchor uses
     * it before the menu opens.
     */
    protected void hideNavigationBar(View view) {
        Log.e("tag", "隐藏虚拟按键");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { //lower api
            view.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Consent flag: 0 until the user accepts the privacy dialog, then 1. It is an instance field
     * with no saved state, so each new activity instance starts at 0 and the login button shows
     * the dialog again until consent is given.
     */
    int agreed = 0;


    /**
     * The dialog is sized from the screen, two thirds of the width by four fifths of the height;
     * for example, 1920x1080 gives 1280x864. It cannot be cancelled by back or an outside touch,
     * so the user has to pick a button. Accepting sets agreed and moves on to the permission
     * check, while declining ends the process.
     */
    private void showPrivacyDialog() {
        final Dialog privacyDialog = new Dialog(this, R.style.Custom_Progress);
        LinearLayout.LayoutParams layoutParams = new
                LinearLayout.LayoutParams(screenWidth * 2 / 3, screenHeight * 4 / 5);
        View inflate = LayoutInflater.from(this).inflate(R.layout.version_update_dialog, null);
        TextView tvTitle = inflate.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(privacyPolicyText);
        TextView tvYes = inflate.findViewById(R.id.tv_dialog_yes);
        TextView tvNo = inflate.findViewById(R.id.tv_dialog_exit);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreed = 1;
                checkStoragePermission(LoginActivity.this);
                privacyDialog.dismiss();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.exit(0);
                privacyDialog.dismiss();
            }
        });
        privacyDialog.setContentView(inflate, layoutParams);
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("tag", "应用被启动了");
        super.onCreate(savedInstanceState);
        presenter = new ResultLoader(this, serverApi, this);
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        dialogWidth = Math.round(getResources().getDimension(R.dimen.dp_250));
        dialogHeight = Math.round(getResources().getDimension(R.dimen.dp_160));

        if (agreed == 0) {
            showPrivacyDialog();
        } else {
            // If this returns true, checkStoragePermission has already called initApp, and the
            // second call below returns at once because of initApp's own guard.
            if (checkStoragePermission(LoginActivity.this)) {
                initApp();
            }
        }
    }

    /**
     * The clearFileIntent null check makes this run once per instance, since it can be reached
     * from the permission check, the permission result and onCreate. The receiver registered here
     * is unregistered in onDestroy under that same condition, which keeps registration and
     * unregistration paired.
     */
    private void initApp() {
        if (clearFileIntent == null) {
            localVersion = App.getAppVersion(this);
            clearFileIntent = new Intent(this, ClearFileService.class);
            startService(clearFileIntent);
            fileControlIntent = new Intent(this, FileControlService.class);
            fragmentManager = getSupportFragmentManager();
            // Registration comes before the socket listener and the server requests below, so
            // replies that are delivered as events are not missed.
            EventBus.getDefault().register(this);
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            App.init();
            // Tables must exist before loadMeetingInfo or syncMeetingFiles touch the document
            // database.
            docManager.createTables();
            IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, mFilter);
            meetingId = ProtocolUtil.getPreference(this, "mid");

            if (versionText != null) {
                versionText.setText("版本号:" + App.getAppVersion(this));
            }
            registerSocketListener();
            bindListeners();
            new Thread(idleTimer).start();
            // An empty saved title means this device has never been registered. registerClient
            // saves the title on success, so later launches go straight to loadMeetingInfo.
            String title = ProtocolUtil.getPreference(this, "title");
            if (ProtocolUtil.isEmptyString(title)) {
                registerClient(this);

            } else {
                loadMeetingInfo();
            }
        }
    }

    /**
     * Any event with this tag counts as user activity. ASYNC mode runs it off the main thread, and
     * it only resets the idle counter.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshLoginTable")
    public void refreshLoginTable(String message) {
        idleSeconds = 0; //重置计时器
    }

    /**
     * Styles the name-plate fragment from screenStyle, then picks its text in order: the logged-in
     * display name, then the saved default name and department, then a fixed placeholder with the
     * department hidden. The fragment is only shown when displayName is set and a FragmentManager
     * exists. In every other case the counter is reset, so the timer fires again after another
     * idleLimit seconds.
     */
    public void showLoginTable() {
        if (loginTableFragment == null) {
            loginTableFragment = new MeetingLoginTableFragment();
        }
        if (screenStyle != null) {
            loginTableFragment.setNameTextColor(screenStyle.nameColor);
            loginTableFragment.setDeptTextColor(screenStyle.deptColor);
            loginTableFragment.setBackgroundColor(screenStyle.bgColor);
        }
        if (!ProtocolUtil.isEmptyString(displayName)) {
            loginTableFragment.setDeptVisibility(View.VISIBLE);
            loginTableFragment.setNameText(displayName);
            loginTableFragment.setDeptText(loginDept);
        } else {
            String defaultName = ProtocolUtil.getPreference(this, "defaultName");
            String defaultDept = ProtocolUtil.getPreference(this, "defaultDept");
            if (!ProtocolUtil.isEmptyString(defaultName)) {
                loginTableFragment.setDeptVisibility(View.VISIBLE);
                loginTableFragment.setNameText(defaultName);
                loginTableFragment.setDeptText(defaultDept);
            } else {
                loginTableFragment.setDeptVisibility(View.GONE);
                loginTableFragment.setNameText("电子桌牌");
                loginTableFragment.setDeptText("");
            }
        }
        if (!ProtocolUtil.isEmptyString(displayName)) {
            if (fragmentManager != null) {
                loginTableFragment.show(fragmentManager, "loginTableFragment");
            } else {
                idleSeconds = 0;
            }
        } else {
            idleSeconds = 0;
        }
    }

    @Override
    protected void initViews() {
        usernameText = findViewById(R.id.attendance_tv_username);
        statusText = findViewById(R.id.tv_line_status);
        // The status label reflects the shared socket registration flag at view creation. Later
        // changes arrive through handler messages 2 and 17 and through onRestart.
        if (AbstractTcpResult.registered) {
            statusText.setText("[在线]");
        }
        passwordEdit = findViewById(R.id.attendance_et_psd);
        historyMeetingText = findViewById(R.id.tv_history_meeting);
        loginImage = findViewById(R.id.loginImg);
        loginButton = findViewById(R.id.attendance_btn_login);
        userLayout = findViewById(R.id.linear_login_user);
        pwdLayout = findViewById(R.id.linear_login_pwd);
        fileLoadNumText = findViewById(R.id.login_file_load_num);
        meetingTitleView = findViewById(R.id.meeting_title);
        versionText = findViewById(R.id.tv_version);
        closeImage = findViewById(R.id.img_close);
        attendanceLayout = findViewById(R.id.attendance_relative);
    }


    //登录用户
    private void loadUserInfo() {
        // Triggers the presenter load first, then asks the server about this device's client
        // record, keyed by the device id.
        if (presenter != null) {
            presenter.loadData();
        }
        serverApi.sendClientQueryRequest(this, ProtocolUtil.loadDeviceId(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    JSONObject resultData = result.getJSONObject("result_data");
                    // The presence of "nickname" decides whether a user is bound to this device.
                    // Without it, the name and department are cleared and the app-wide user label
                    // falls back to the placeholder.
                    if (resultData.has("nickname")) {
                        if (resultData.has("uid")) {
                            String uid = resultData.getString("uid");
                            // The uid is persisted to a file, apart from the in-memory fields.
                            FileUtils.writeFile(App.UUID_FILE, uid);
                        }
                        loginUserName = resultData.getString("username");
                        displayName = resultData.getString("nickname");
                        loginDept = resultData.getString("dept_name");
                        usernameText.setText(displayName);   //设置当前用户信息
                        App.setUserInfo(displayName, loginDept);
                    } else {
                        displayName = "";
                        loginDept = "";
                        App.setUserInfo("电子桌牌", loginDept);
                    }

                    if (resultData.has("style")) {
                        // style_detail is itself a JSON string, so it is parsed a second time to
                        // get the style object.
                        String computerStyleInfo = resultData.getJSONObject("style").getString("style_detail");
                        JSONObject computerStyle = new JSONObject(computerStyleInfo);
                        if (screenStyle == null) {
                            screenStyle = new ScreenShowData();
                        }
                        parseScreenStyle(computerStyle);
                        App.setShowData(screenStyle);

                    }
                } catch (JSONException e) {
                    e.toString();
                }
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
            }
        });
    }


    /**
     * Text sizes are read as decimal strings. Each colour string has its first and last characters
     * dropped and the remainder is converted by toHexColor, so "(12, 200, 5)" becomes "12, 200, 5"
     * and then "#0cc805". A colour of length 2 or less leaves the existing colour unchanged. A
     * JSONException from a missing key stops the parsing, and fields set before it keep their new
     * values.
     */
    private void parseScreenStyle(JSONObject styleData) {
        try {
            screenStyle.deptSize = Float.parseFloat(styleData.getString("dept_text_size"));
            screenStyle.nameSize = Float.parseFloat(styleData.getString("name_text_size"));
            String bgColor = styleData.getString("bg_color");
            String nameColor = styleData.getString("name_text_color");
            String deptColor = styleData.getString("dept_text_color");
            int bgColorLength = bgColor.length();
            if (bgColorLength > 2) {
                bgColor = bgColor.substring(1, bgColorLength - 1);
                screenStyle.bgColor = Color.parseColor(toHexColor(bgColor));
            }
            int nameColorLength = nameColor.length();
            if (nameColorLength > 2) {
                nameColor = nameColor.substring(1, nameColorLength - 1);
                screenStyle.nameColor = Color.parseColor(toHexColor(nameColor));
            }
            int deptColorLength = deptColor.length();
            if (deptColorLength > 2) {
                deptColor = deptColor.substring(1, deptColorLength - 1);
                screenStyle.deptColor = Color.parseColor(toHexColor(deptColor));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onData(String data) {
        // Stores the presenter's result and posts message code 15 to the handler.
        pendingMessage = data;
        handler.sendEmptyMessage(15);
    }


    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        // The socket manager's connecting flag follows the active network state each time the
        // screen resumes.
        if (isNetworkAvailable(this)) {
            TcpSocketManager.getInstance().connecting = true;
        } else {
            ToastUtil.showToast(this, "当前无网络连接！");
            TcpSocketManager.getInstance().connecting = false;
        }
    }

    @Override
    public void onBackPressed() {
        // After default back handling, the whole process is terminated, not just this screen.
        super.onBackPressed();
        System.exit(0);
    }


    /**
     * Dispatches the integer codes posted by the timer thread, socket callbacks, EventBus
     * subscribers and HTTP callbacks. Code 2 reloads the meeting and marks the status online, 9
     * handles idle timeout, -14 loads the user, 1 sets the title, 14 notifies and reloads, 16
     * checks for updates, and 12 and 17 update the toast or status label. Other codes fall through
     * with no action.
     */
    class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12:
                    ToastUtil.showToast(LoginActivity.this, "未检测到新版本！");
                    break;
                case 16:
                    checkUpdate(1);
                    break;
                case 2:
                    // Clears the offline flag that the socket error callback sets, before the
                    // meeting is reloaded.
                    if (!socketOnline) {
                        if (!inBackground) {
                        }
                        socketOnline = true;
                    }
                    loadMeetingInfo();
                    if (statusText != null) {
                        statusText.setText("[在线]");
                    }
                    break;
                case 9:
                    if (!inBackground) {
                        showLoginTable();
                    } else {
                        idleSeconds = 0;
                    }
                    break;
                case -14:
                    loadUserInfo();
                    break;
                case 1:
                    meetingTitleView.setText(meetingName);
                    break;
                case 14:
                    ToastUtil.showToast(LoginActivity.this, "会议更新！");
                    loadMeetingInfo();
                    break;
                case 17:
                    // The offline label is only written while the shared registration flag is
                    // false, so a late error after a reconnect does not overwrite "[在线]".
                    if (statusText != null && !AbstractTcpResult.registered) {
                        statusText.setText("[离线]" + App.serverIp);
                    }
                    break;
            }
        }
    }

    /**
     * Sends one raw command string over the TCP socket in the background, then on the main thread
     * opens MainActivity if launchMainWhenDone is set.
     */
    class SendCommandTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendCommand((String[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            openMainIfNeeded((String) o);
        }

        protected String sendCommand(String... params) {
            TcpSocketManager.getInstance().sendMessage(params[0]);
            return "";
        }

        protected void openMainIfNeeded(String s) {
            super.onPostExecute(s);
            if (launchMainWhenDone) {
                // Cleared before the new screen starts, so only one task can launch MainActivity
                // for each sign-in.
                launchMainWhenDone = false;
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                LoginActivity.this.startActivity(mainIntent);
                LoginActivity.this.finish();
            }
        }
    }

    /**
     * Asks which meeting is bound to this device. On any successful reply it first posts -14 so
     * the user info reloads too. Result code "1" takes the meeting name and id and saves "mid" and
     * "controlType", code "3" shows the returned info text as the title and clears the id, and
     * other codes change nothing. The finally block always decides whether to clear local data and
     * resync files.
     */
    private void loadMeetingInfo() {
        serverApi.sendClientNumRequest(this, ProtocolUtil.loadDeviceId(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    Log.e("DataResponseCallBack", "数据访问成功2" + result.toString());
                    handler.sendEmptyMessage(-14);
                    String resultCode = result.getString("result_code");
                    if (resultCode.equals("1")) {
                        JSONObject resultData = result.getJSONObject("result_data");
                        meetingName = ProtocolUtil.optString(resultData, "meeting_name");
                        String serverMeetingId = ProtocolUtil.optString(resultData, "meeting_id");
                        // Only a changed id moves the old value into lastMeetingId. For example,
                        // with meetingId "7" and a server id "9", lastMeetingId becomes "7" and
                        // meetingId becomes "9".
                        if (!serverMeetingId.equals(meetingId)) {
                            lastMeetingId = meetingId;
                            meetingId = serverMeetingId;
                            serverApi.setDebugMode(true);
                        }
                        String controlType = ProtocolUtil.optString(resultData, "meeting_control_type");
                        ProtocolUtil.savePreference(LoginActivity.this, "mid", meetingId);
                        ProtocolUtil.savePreference(LoginActivity.this, "controlType", controlType);
                        meetingSecretary = ProtocolUtil.optString(resultData, "meeting_secretary");
                        handler.sendEmptyMessage(1);
                    } else if (resultCode.equals("3")) {
                        meetingName = result.getString("result_info");
                        meetingId = "";
                        ProtocolUtil.savePreference(LoginActivity.this, "mid", meetingId);
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Local meeting data is cleared whenever the two ids differ. When the saved id
                    // was "7", lastMeetingId is still "", and the server also says "7", the ids
                    // differ ("7" vs ""), so this clear still runs.
                    if (!meetingId.equals(lastMeetingId)) {
                        docManager.clearMeetingData();
                    }
                    // An empty or matching lastMeetingId syncs only when forceRefresh is false,
                    // while a differing id always syncs. Both paths pass type 1.
                    if (ProtocolUtil.isEmptyString(lastMeetingId) || meetingId.equals(lastMeetingId)) {
                        if (!forceRefresh) {
                            syncMeetingFiles(meetingId, 1);
                        }
                    } else {
                        syncMeetingFiles(meetingId, 1);
                    }
                }
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
                // Without a server reply, the app-wide user label is restored from the cached
                // name, or set to the placeholder.
                if (!ProtocolUtil.isEmptyString(displayName)) {
                    App.setUserInfo(displayName, loginDept);  //设置当前用户信息
                } else {
                    App.setUserInfo("电子桌牌", "");
                }
            }
        });
    }

    /**
     * Wires every click target on the screen. Most of them reset idleSeconds, so any touch
     * postpones the idle name plate.
     */
    private void bindListeners() {
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.exit(0);
            }
        });
        attendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idleSeconds = 0;
            }
        });
        loginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleSeconds = 0;
                hideNavigationBar(v);
                PopupMenu popupMenu = new PopupMenu(LoginActivity.this, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.pop_menu, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items are matched by their visible title against string resources,
                        // not by item id.
                        if (item.getTitle().equals(getResources().getString(R.string.setting))) {
                            Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
                            intent.putExtra("type", "0");
                            startActivity(intent);
                        } else if (item.getTitle().equals(getResources().getString(R.string.version_update))) {
                            // Routes through handler code 16, the same path a socket code "63"
                            // takes, which calls checkUpdate(1) and downloads right away when the
                            // versions differ.
                            handler.sendEmptyMessage(16);
                        } else if (item.getTitle().equals(getResources().getString(R.string.face_sign))) {
                            new MeetingFaceDetectorFragment().show(fragmentManager, "faceDetector");
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                idleSeconds = 0;
                // Nothing proceeds without privacy consent. After that, an unregistered socket
                // only shows which connection problem applies, and an HTTP login is attempted only
                // while the TCP session is registered.
                if (agreed == 1) {
                    if (!AbstractTcpResult.registered) {
                        if (ProtocolUtil.isEmptyString(App.serverIp) || App.serverPort == 0) {
                            ToastUtil.showToast(LoginActivity.this, "连接服务器失败，请检查IP和端口！");
                        } else {
                            ToastUtil.showToast(LoginActivity.this, "正在连接服务器，请稍后...");
                        }
                    } else {
                        // The click time is stored even when a click is rejected, so repeated
                        // tapping extends the wait. With a login at t=0 and taps at 2000 and 4000
                        // ms, both taps are refused, because each is only 2000 ms after the
                        // previous one.
                        long curTime = System.currentTimeMillis();
                        long timeout = curTime - lastLoginClickTime;
                        if (timeout > 3000) {
                            // The check is on the displayed name, but the request uses
                            // loginUserName, which is set together with it by loadUserInfo or the
                            // participant picker.
                            if (usernameText.getText().length() > 0) {
                                login(loginUserName, passwordEdit.getText().toString());
                            } else {
                                ToastUtil.showToast(LoginActivity.this, "请输入用户名！");
                            }
                        } else {
                            ToastUtil.showToast(LoginActivity.this, "请3秒后，重新点击登录！");
                        }
                        lastLoginClickTime = curTime;
                    }
                } else {
                    showPrivacyDialog();
                }
            }
        });
        meetingTitleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                idleSeconds = 0;
                // Same debounce pattern as login, with a 5-second window; the reload only runs
                // when the last tap was more than 5000 ms ago.
                long curTime = System.currentTimeMillis();
                long timeout = curTime - lastRefreshClickTime;
                if (timeout > 5000) {
                    ToastUtil.showToast(LoginActivity.this, "开始刷新会议中！");
                    loadMeetingInfo();
                } else {
                    ToastUtil.showToast(LoginActivity.this, "刷新会议中！");
                }
                lastRefreshClickTime = curTime;
            }
        });
        userLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                idleSeconds = 0;
                // Request code 0 brings the chosen participant back through onActivityResult.
                startActivityForResult(new Intent(LoginActivity.this, MeetingParticipantActivity.class), 0);
            }
        });
        fileLoadNumText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
                intent.putExtra("type", "1");
                startActivity(intent);
            }
        });
        historyMeetingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Launches a separate installed app by package name. If that app is absent,
                    // the call throws, so the catch shows a not-installed toast.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.brilemex.view_meetings");
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showToast(LoginActivity.this, "未安装会议列表应用！");
                }

            }
        });
    }

    /**
     * First step of login, over HTTP. On result code "1" it saves the uid and sends the 1016
     * command through the socket with launchMainWhenDone false, so this send never opens
     * MainActivity. Any further step continues in sendServerSign when a "1016" event arrives.
     */
    private void login(String userName, String password) {
        serverApi.sendLoginRequest(this, userName, password, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result.getString("result_code").equals("1")) {
                        String uid = result.getJSONObject("result_data").getString("uid");
                        launchMainWhenDone = false;
                        SendCommandTask sendCommandTask = new SendCommandTask();
                        App.saveUuid(uid);
                        sendCommandTask.execute(new String[]{ProtocolUtil.format1016(userName, password, uid)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers this device with fixed title and room values, taking the client id from
     * preferences and the number from the device id. On success the values are saved, and the
     * saved title makes later launches skip registration. A TCP connection is started only when a
     * server IP is configured.
     */
    private void registerClient(Context context) {
        final Client client = new Client();
        client.clientId = ProtocolUtil.getPreference(context, "client_id");
        client.clientNum = ProtocolUtil.loadDeviceId();
        client.clientTitle = "Android";
        client.roomId = "33";
        client.roomName = "审核会议室";
        client.seat_id = "0";
        serverApi.sendClientRequest(this, client, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                ProtocolUtil.savePreference(context, "title", client.clientTitle);
                ProtocolUtil.savePreference(context, "client_room_id", client.roomId);
                ProtocolUtil.savePreference(context, "client_room_name", client.roomName);
                ProtocolUtil.savePreference(context, "seat_id", client.seat_id);
                if (!ProtocolUtil.isEmptyString(App.serverIp)) {
                    TcpSocketManager.getInstance().connect();
                }
            }
        });
    }

    /**
     * The notify argument selects the mode. With 1 (menu or socket trigger), a differing version
     * downloads at once, and an equal one posts 12 for a "no new version" toast. With 0, a
     * differing version asks the user first, and an equal one stays silent. Versions are compared
     * as plain strings with the local version name.
     */
    private synchronized void checkUpdate(final int notify) {
        if (pendingRequest != null && !pendingRequest.isCancelled()) {
            pendingRequest.cancel();
        }
        serverApi.sendUpdateCheckRequest(this, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result.getString("result_code").equals("1")) {
                        JSONObject resultData = result.getJSONObject("result_data");
                        String instPath = resultData.getString("inst_path");
                        String instVersion = resultData.getString("inst_version");
                        if (notify == 1) {
                            if (!instVersion.equals(localVersion)) {
                                dispatchUpdate(instPath, notify);
                            } else {
                                handler.sendEmptyMessage(12);
                            }
                        } else {
                            if (!instVersion.equals(localVersion)) {
                                dispatchUpdate(instPath, notify);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.toString();
                }
            }
        });
    }

    private synchronized void dispatchUpdate(String instPath, int isDownloadApk) {
        if (isDownloadApk == 0) {
            showUpdateConfirm(instPath);
        } else {
            String service = App.loadIpConfig();
            try {
                if (!ProtocolUtil.isEmptyString(service)) {
                    JSONObject serviceData = new JSONObject(service);
                    String url = "http://" + serviceData.getString("ip") + ":" + serviceData.getString("http") + "/" + instPath;
                    downloadFile(url, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed-size, non-cancellable dialog whose size comes from the dimens read in onCreate. Yes
     * starts the download through dispatchUpdate(url, 1), and no only closes it.
     */
    private void showUpdateConfirm(final String url) {
        final Dialog updateDialog = new Dialog(this, R.style.Custom_Progress);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        View inflate = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null);
        TextView tvTitle = inflate.findViewById(R.id.tv_dialog_title);
        tvTitle.setText("有新版本，是否更新？");
        TextView tvYes = inflate.findViewById(R.id.tv_dialog_yes);
        TextView tvNo = inflate.findViewById(R.id.tv_dialog_no);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchUpdate(url, 1);
                updateDialog.dismiss();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
            }
        });
        updateDialog.setContentView(inflate, layoutParams);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();

    }

    /**
     * 下载安装包或配置文件
     */

    private synchronized void downloadFile(String url, final int fileType) {
        try {
            RequestParams downloadParams = new RequestParams(url);
            // Type 0 saves the installer package and any other value saves the config file, both
            // under App.downloadPath.
            if (fileType == 0) {
                downloadParams.setSaveFilePath(App.downloadPath + "updateApk.apk");
            } else {
                downloadParams.setSaveFilePath(App.downloadPath + "config.cfg");
            }
            downloadParams.setAutoRename(true);
            //请求服务器下载文件
            x.http().post(downloadParams, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                    // Posts code 55 when the transfer begins.
                    handler.sendEmptyMessage(55);
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onSuccess(File file) {
                    handleFile(file);
                }

                // Installer downloads go to installApk, which reads the fixed updateApk.apk path.
                // Config downloads are parsed as JSON, and only a "Paperlesscede" value is written
                // out; a parse error leaves the file unused.
                public void handleFile(File file) {
                    //安装apk
                    if (fileType == 0) {
                        installApk();
                    } else {
                        if (file.exists()) {
                            if (file.isFile()) {
                                String result = FileUtils.readFile(file.getAbsolutePath()); //读取文件
                                try {
                                    JSONObject paperlessCederDate = new JSONObject(result);
                                    if (paperlessCederDate.has("Paperlesscede")) {
                                        String PaperlesscedeHost = paperlessCederDate.getString("Paperlesscede");
                                        FileUtils.writeFile(App.PROJECT_NAME_FILE, PaperlesscedeHost);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    ToastUtil.showToast(LoginActivity.this, "文件下载失败--");
                    Log.e("tag", "打印版本下载失败" + throwable.toString());
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the archive parses, has this app's package name and carries
     * signatures, and the installed app's non-empty signature array equals the archive's element
     * by element. A missing installed package returns false.
     */
    private boolean isSignedUpdatePackage(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refuses to continue when the signature comparison fails. On API 26 and above, when the app
     * may not request installs yet, it opens the unknown-sources settings screen with request code
     * 2, and onActivityResult calls this method again on return.
     */
    private void installApk() {
        if (!isSignedUpdatePackage(App.downloadPath + "updateApk.apk")) {
            Log.e("tag", "安装包签名不一致，已取消安装");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canRequestPackageInstalls = getPackageManager().canRequestPackageInstalls();
            Log.e("tag", ".canRequestPackageInstalls" + canRequestPackageInstalls);
            if (canRequestPackageInstalls) {
                FileUtils.installApkFile(getBaseContext(), App.downloadPath + "updateApk.apk");
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 2);
            }
        } else {
            FileUtils.installApkFile(getBaseContext(), App.downloadPath + "updateApk.apk");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the participant picker; its extras replace the current user name,
        // display name and department. A missing department becomes an empty string before the
        // app-wide user info is set.
        if (resultCode == RESULT_OK && requestCode == 0) {
            loginUserName = data.getStringExtra("userName");
            displayName = data.getStringExtra("nickName");
            loginDept = data.getStringExtra("dept");
            usernameText.setText(displayName);   //设置当前用户信息
            if (ProtocolUtil.isEmptyString(loginDept)) {
                loginDept = "";
            }
            App.setUserInfo(displayName, loginDept);
        }
        // Retries whatever the result code is; if install permission is still missing, the
        // settings screen opens again.
        if (requestCode == 2) {
            installApk();
            Log.e("tag", "RequestInstall " + resultCode);
        }
    }

    @Subscriber(tag = "1016")
    private void sendServerSign(String result) {
        if (result.equals("1")) {
            String signUid = App.loadUuid();
            loginButton.setEnabled(false);
            Log.e("Tag", meetingSecretary + "Sa" + signUid);
            SendCommandTask sendCommandTask = new SendCommandTask();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "1005");
                jsonObject.put("userid", signUid);
            } catch (JSONException e) {
            }
            launchMainWhenDone = true;
            sendCommandTask.execute(new String[]{ProtocolUtil.format1005(jsonObject.toString())});
        } else {
            ToastUtil.showToast(this, result);
        }
    }

    /**
     * Returns false for a null context or no active network, otherwise the active network's
     * availability.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            } else {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The receiver is registered only inside initApp, and clearFileIntent being set shows
        // initApp has run.
        if (clearFileIntent != null) {
            unregisterReceiver(networkReceiver);
        }
        unregisterSocketListener();
        meetingSecretary = "";
        handler.removeCallbacksAndMessages(null);
        if (pendingRequest != null && !pendingRequest.isCancelled()) {
            pendingRequest.cancel();
        }
        destroyed = true;
        System.gc();
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshLoginData")
    public void refreshLoginData() {
        handler.sendEmptyMessage(2);
    }

    @Subscriber(tag = "connectSocketLogin")
    private void connectSocket(String command) {
        if (command.equals("connection")) {
            if (ProtocolUtil.isEmptyString(App.serverIp) || App.serverPort == 0) {
                handler.sendEmptyMessage(17);
            } else {
                TcpSocketManager.getInstance().connect();
            }
        }
    }

    /**
     * The null check keeps a second call from adding a duplicate listener to the shared socket
     * manager.
     */
    public void registerSocketListener() {
        if (socketListener == null) {
            socketListener = new SocketEventListener();
            TcpSocketManager.getInstance().addListener(socketListener);
        }
    }

    /**
     * Setting the field to null lets registerSocketListener add a fresh listener later.
     */
    public void unregisterSocketListener() {
        if (socketListener != null) {
            TcpSocketManager.getInstance().removeListener(socketListener);
            socketListener = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    protected void onRestart() {
        // Refreshes the status label and app-wide user info on return, because socket events may
        // have been missed or ignored while stopped.
        super.onRestart();
        inBackground = false;
        if (AbstractTcpResult.registered) {
            if (statusText != null) {
                statusText.setText("[在线]");
            }
        } else {
            if (statusText != null) {
                statusText.setText("[离线]" + App.serverIp);
            }
        }
        if (!ProtocolUtil.isEmptyString(displayName)) {
            App.setUserInfo(displayName, loginDept);
        } else {
            App.setUserInfo("电子桌牌", "");
        }
    }

    /**
     * Splits on ", " exactly and converts each decimal part to hex, padding values below 16 with a
     * leading zero. For example, "255, 0, 16" becomes "#ff0010". Only values from 0 to 255 keep
     * each part at two digits, and a part that is not a number throws NumberFormatException.
     */
    public String toHexColor(String rgb) {
        StringBuffer hexBuffer = new StringBuffer();
        hexBuffer.append("#");
        String[] text = rgb.split(", ");
        for (int i = 0; i < text.length; i++) {
            String str = Integer.toHexString(Integer.parseInt(text[i]));
            if (Integer.parseInt(text[i]) < 16) {
                hexBuffer.append("0" + str);
            } else {
                hexBuffer.append(str);
            }
        }
        return hexBuffer.toString();
    }

    /**
     * Folder names include the meeting id in parentheses. Every key of result_data is treated as
     * an array of file records, so the document list becomes the union of all keys. For each file,
     * the access flag is 0 when file_access_uid is empty, "null" or lists this user, and 1
     * otherwise. Files not in pendingDocIds are inserted with status 4, known ones are updated and
     * taken off the list, and ids still listed at the end are deleted.
     */
    private synchronized void syncMeetingFiles(final String mid, final int type) {
        pendingDocIds.clear();
        final String userId = App.loadUuid();
        final String path = App.MEETING_FILE_DIR + "(" + mid + ")/";
        final File dirPath = new File(path);
        if (!dirPath.exists()) {
            try {
                // Created before the request, so every locatePath built below points into an
                // existing folder.
                dirPath.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        serverApi.sendMeetingDetailRequest(this, mid, new ApiCallback() {
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    JSONObject resultData = result.getJSONObject("result_data");
                    // A reply without a "video" array throws here and the catch drops the whole
                    // sync, so no documents change and code 44 is not posted.
                    JSONArray videoData = resultData.getJSONArray("video");
                    Log.e("DataResponseCallBack", "video" + videoData.length() + "需要的下载文件:" + resultData);
                    int dataNum = resultData.length();
                    if (dataNum >= 1) {
                        // A reply with only the video key and an empty array means the meeting has
                        // no files, so all stored documents are removed.
                        if (dataNum == 1 && videoData.length() == 0) {
                            docManager.deleteAllDocs();
                        }
                        String key = "";
                        Iterator<String> iterable = resultData.keys();
                        // The list filled here is matched against the server entries below;
                        // whatever stays unmatched is deleted afterwards.
                        docManager.queryDownloadDocIds(mid, pendingDocIds);
                        while (iterable.hasNext()) {
                            key = iterable.next();
                            JSONArray fileArr = resultData.getJSONArray(key);
                            for (int i = 0; i < fileArr.length(); i++) {
                                JSONObject keyData = fileArr.getJSONObject(i);
                                int isAuth = 1;
                                String authId = keyData.getString("file_access_uid");
                                //判断是否由权限，并非全员可以下载
                                if (authId.equals("null") || authId.equals("")) {
                                    isAuth = 0;
                                } else {
                                    //包含
                                    if (Arrays.asList(authId.split(",")).contains(userId)) {
                                        isAuth = 0;
                                    } else {
                                        isAuth = 1;
                                    }
                                }
                                MeetingDoc doc = new MeetingDoc(); //设置会议文件
                                doc.id = ProtocolUtil.optString(keyData, "file_id");
                                doc.file_name = ProtocolUtil.optString(keyData, "file_name");
                                doc.downloadUrl = "paperless/" + ProtocolUtil.optString(keyData, "file_convert_folder");
                                doc.topic_meeting_id = ProtocolUtil.optString(keyData, "file_mid");
                                doc.topicId = ProtocolUtil.optString(keyData, "topic_id");
                                doc.file_convert_name = ProtocolUtil.optString(keyData, "file_convert_name");
                                doc.file_convert_num = ProtocolUtil.optString(keyData, "file_convert_num");
                                doc.file_convert_size = ProtocolUtil.optString(keyData, "file_convert_size");
                                doc.file_convert_status = ProtocolUtil.optString(keyData, "file_convert_status");
                                doc.file_convert_folder = ProtocolUtil.optString(keyData, "file_convert_folder");
                                doc.file_type = ProtocolUtil.optString(keyData, "file_type");
                                doc.file_order = ProtocolUtil.optString(keyData, "file_order");
                                doc.file_classify = ProtocolUtil.optString(keyData, "file_classify");
                                String fileConvertType = ProtocolUtil.optString(keyData, "file_convert_type");
                                // For example, folder "DIR(7)/", id "3", convert name "a" and type
                                // "pdf" give "DIR(7)/(3)a.pdf".
                                doc.locatePath = (path + "(" + doc.id + ")" + doc.file_convert_name + "." + fileConvertType); //设置本地路径
                                if (!pendingDocIds.contains(doc.id)) {
                                    doc.setDownloadStatus(4);
                                    docManager.insertMeetingDoc(doc, userId, Integer.toString(isAuth));
                                    Log.e("DataResponseCallBack", doc.downloadUrl + "userId=" + ProtocolUtil.optString(keyData, "file_convert_folder"));
                                } else {
                                    for (int m = 0; m < pendingDocIds.size(); m++) {
                                        if (pendingDocIds.get(m).equals(doc.id)) {
                                            docManager.updateMeetingDoc(doc, userId, Integer.toString(isAuth));
                                            pendingDocIds.remove(m);
                                        }
                                    }
                                }
                            }
                        }
                        if (pendingDocIds.size() > 0) {
                            for (int k = 0; k < pendingDocIds.size(); k++) {
                                docManager.deleteDoc(pendingDocIds.get(k));
                            }
                        }
                    }
                    // Posts code 44 after a successful sync.
                    handler.sendEmptyMessage(44);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bridges the shared TCP manager's callbacks into handler codes, so socket threads never touch
     * views directly.
     */
    private class SocketEventListener extends AbstractTcpResult {
        @Override
        public void onLoggedIn() {
            // A completed socket login posts 2, which reloads meeting info and marks the status
            // online.
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onError() {
            // Marks the socket offline for handler code 2 to clear, and posts 17 to show the
            // offline label.
            socketOnline = false;
            handler.sendEmptyMessage(17);
        }

        @Override
        public void onArrayReply(String message, int type) {
            super.onArrayReply(message, type);
            // Only type-2 replies are parsed. Codes 40, 65 and 41 always post 14 to reload the
            // meeting, 34 posts 14 only when its mid equals the current meetingId, and 63 posts 16
            // to check for an update.
            if (type == 2) {
                try {
                    // the JSON body starts after a 5-character header
                    String body = message.substring(5);
                    JSONObject jsonObject = new JSONObject(body);
                    String msgType = jsonObject.getString("type");
                    if (msgType.equals("40") || msgType.equals("65") || msgType.equals("41")) {
                        handler.sendEmptyMessage(14);
                    }
                    if (msgType.equals("34") && jsonObject.getString("mid").equals(meetingId)) {
                        handler.sendEmptyMessage(14);
                    }
                    if (msgType.equals("63")) {
                        handler.sendEmptyMessage(16);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Context getContext() {
            return LoginActivity.this.getBaseContext();
        }
    }

    /**
     * Counts idle seconds once per second for as long as the activity lives. The count and the
     * limit check sit in finally, so an interrupted sleep still counts as a tick.
     */
    private class IdleTimerTask implements Runnable {
        @Override
        public void run() {
            while (!destroyed) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Log.e("tag", "Log Thread Time" + idleSeconds);
                    idleSeconds++;
                    // The == test posts 9 only once per reset. With idleLimit 15 it fires at 15,
                    // and at 16 and later nothing is sent until something sets idleSeconds back to
                    // 0.
                    if (idleSeconds == idleLimit) {
                        handler.sendEmptyMessage(9);
                    }
                }
            }
        }
    }

    /**
     * Consent text placed in the privacy dialog's title view; the yes and exit buttons below it
     * accept or leave the app.
     */
    private String privacyPolicyText = "\n" +
            "    云帆无纸化会议系统尊重并保护所有使用云帆无纸化会议系统网络服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，云帆无纸化会议系统会按照本隐私权政策的规定使用和披露您的个人信息。但云帆无纸化会议系统将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，云帆无纸化会议系统不会将这些信息对外披露或向第三方提供。云帆无纸化会议系统会不时更新本隐私权政策。 您在同意云帆无纸化会议系统络服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于云帆无纸化会议系统络服务使用协议不可分割的一部分。\n" +
            "\n" +
            "1. 适用范围\n" +
            "\n" +
            "a) 在您注册云帆无纸化会议系统帐号时，您根据云帆无纸化会议系统要求提供的个人注册信息（商家应法律法规要求需公示的企业名称及相关工商注册信息除外）；\n" +
            "\n" +
            "\n" +
            "b) 在您使用云帆无纸化会议系统网络服务，或访问云帆无纸化会议系统平台网页时，云帆无纸化会议系统自动接收并记录的您的浏览器和计算机上的信息，包括但不限于您的IP地址、浏览器的类型、使用的语言、访问日期和时间、软硬件特征信息及您需求的网页记录等数据；\n" +
            "\n" +
            "c) 根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；\n" +
            "\n" +
            "d) 如您出现违反中国有关法律、法规或者云帆无纸化会议系统服务协议或相关规则的情况，需要向第三方披露；\n" +
            "\n" +
            "e) 如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；\n" +
            "\n" +
            "f) 在云帆无纸化会议系统平台上创建的某一交易中，如交易任何一方履行或部分履行了交易义务并提出信息披露请求的，云帆无纸化会议系统有权决定向该用户提供其交易对方的联络方式等必要信息，以促成交易的完成或纠纷的解决。\n" +
            "\n" +
            "g) 其它云帆无纸化会议系统根据法律、法规或者网站政策认为合适的披露。\n" +
            "\n" +
            "4. 信息存储和交换\n" +
            "\n" +
            "云帆无纸化会议系统收集的有关您的信息和资料将保存在云帆无纸化会议系统及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或云帆无纸化会议系统收集信息和资料所在地的境外并在境外被访问、存储和展示。\n" +
            "\n" +
            "5. Cookie的使用\n" +
            "\n" +
            "a) 在您未拒绝接受cookies的情况下，云帆无纸化会议系统会在您的计算机上设定或取用cookies，以便您能登录或使用依赖于cookies的云帆无纸化会议系统平台服务或功能。云帆无纸化会议系统使用cookies可为您提供更加周到的个性化服务，包括推广服务。\n" +
            "\n" +
            "b) 您有权选择接受或拒绝接受cookies。您可以通过修改浏览器设置的方式拒绝接受cookies。但如果您选择拒绝接受cookies，则您可能无法登录或使用依赖于cookies的云帆无纸化会议系统网络服务或功能。\n" +
            "\n" +
            "c) 通过云帆无纸化会议系统所设cookies所取得的有关信息，将适用本政策。\n" +
            "\n" +
            "6. 信息安全\n" +
            "\n" +
            "a) 云帆无纸化会议系统帐号均有安全保护功能，请妥善保管您的用户名及密码信息。云帆无纸化会议系统将通过对用户密码进行加密等安全措施确保您的信息不丢失，不被滥用和变造。尽管有前述安全措施，但同时也请您注意在信息网络上不存在“完善的安全措施”。\n" +
            "\n" +
            "b) 在使用云帆无纸化会议系统网络服务进行网上交易时，您不可避免的要向交易对方或潜在的交易对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，尤其是云帆无纸化会议系统用户名及密码发生泄露，请您立即联络云帆无纸化会议系统客服，以便云帆无纸化会议系统采取相应措施。\n" +
            "\n";
}
