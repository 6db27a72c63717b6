/*
 * Bound Android service that keeps the local meeting store in step with the paperless server and
 * exchanges documents, annotations and signatures with it. Commands arrive through the AIDL stub,
 * app broadcasts and tagged EventBus events, and most reach handleCommand, whose keys start
 * meeting, topic, file, message and public-library syncs. Sync callbacks write MeetingDatabase
 * rows and post EventBus tags so screens reload; file sync then starts a chain where each
 * finished, present or failed document triggers the next download. Shared fields carry parameters
 * from broadcasts to tasks on a three-thread pool and to a main-thread handler.
 */
package com.brilemex.paperless.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.brilemex.paperless.IConService;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingContext;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingManager;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.model.PublicDatabase;
import com.brilemex.paperless.model.UploadPaintData;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.FormatUtil;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import uk.co.senab.photoview.db.DataBaseManager;
import uk.co.senab.photoview.db.IFindPurpose;
import uk.co.senab.photoview.db.LoadingCreateDataTable;
import uk.co.senab.photoview.db.NotationTableDaoImpl;
import uk.co.senab.photoview.db.UsrNotationInfoImpl;
import uk.co.senab.photoview.notation.NotationItem;
import uk.co.senab.photoview.stroke.StrokeRecord;

/**
 * The bound MainActivity is kept in a static field that bindControlService sets and
 * unbindControlService clears. Every message sent to its uiHandler is guarded by a null check,
 * because network callbacks can finish after the activity has unbound.
 */
public class ControlService extends Service {
    //运行本服务的Activity
    private static MainActivity activity = null;
    /**
     * Both helpers receive the service as their context while the object is being constructed,
     * which is before onCreate has run.
     */
    private ApiBusiness apiRequest = new ApiBusiness(this);
    private MeetingDatabase databaseHelper = new MeetingDatabase(this);
    /**
     * These are scratch lists refilled on each meeting sync. meetingIds collects the meetings that
     * were inserted or updated. currentMeetingIds holds the id the server reported in this pass,
     * and any stored meeting whose id is not in it gets deleted.
     */
    private List<String> meetingIds = new ArrayList<>();
    private List<String> currentMeetingIds = new ArrayList<>();
    //议题id
    private List<String> topicIds = new ArrayList<>();
    //文件id
    private List<String> fileIds = new ArrayList<>();
    //会议列表
    private List<MeetingContext> meetingContexts = new ArrayList<>();
    /**
     * This is the meeting whose documents the download chain pulls. Only a DOWNLOAD_FIRST_FILE
     * broadcast sets it, and queryFirstDoc is always called with whatever value it holds at that
     * moment.
     */
    private String meetingId = "";
    private Intent fileServiceIntent;
    private ServiceReceiver serviceReceiver;
    /**
     * syncMeetingInfo sets this once a meeting has been inserted or updated. It also tests the
     * flag, so its direct key-1008 download start is issued at most once for each service
     * instance.
     */
    private boolean isFirst = false;
    /**
     * This is set after the first retry pass over failed downloads in downloadNextFile and is
     * never cleared. As a result that retry happens at most once for each service instance.
     */
    private boolean isUpdate = false;
    /**
     * manager holds the main annotation database that openDatabase opens on the fixed "databases"
     * path. ptManager separately opens a per-user, per-file database each time a GET_LOCAL_PAINT
     * broadcast arrives.
     */
    private DataBaseManager manager;
    private String dbPath = "";
    private DataBaseManager ptManager = new DataBaseManager();
    private List<UsrNotationInfoImpl.UploadTextLocation> textLocations = new ArrayList<>();
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Three worker threads are shared by the cache-clean, notation-send and paint-compress tasks.
     * Each task is a single reused instance that reads the service's fields only when it runs. So
     * a broadcast that overwrites fileId or uploadPath before a queued run starts changes what
     * that run uses.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private CacheCleanTask cacheCleanTask = new CacheCleanTask();
    private NotationSyncTask notationSyncTask = new NotationSyncTask();
    private PaintCompressTask paintCompressTask = new PaintCompressTask();
    private MultipartUploadTask multipartUploadTask = new MultipartUploadTask();
    /**
     * This keeps the handle of the most recently started meeting-file download only. onUnbind and
     * onDestroy cancel it through this field.
     */
    private Callback.Cancelable cancelable;
    /**
     *緩存文件路徑
     */
    private List<String> cacheFile = new ArrayList<>();
    /**
     * 批注传输
     */
    private UsrNotationInfoImpl notationInfo;
    /**
     * Stroke-table access over ptManager, recreated on each GET_LOCAL_PAINT broadcast.
     * NotationSyncTask skips its query while this is still null.
     */
    private NotationTableDaoImpl dao;
    /**
     * mid comes from preferences and uid from App, both loaded once in onCreate. handleCommand,
     * syncNotationBatch and uploadTextLocations read mid from preferences again, so they see later
     * preference changes that this field does not.
     */
    private String mid = "";
    private String uid = "";
    private int index = -1;
    /**
     * The handler is built with the no-argument Handler constructor while the service object is
     * being created, so its messages run on the main thread. Worker and network callbacks use it
     * to get back to that thread for downloads, toasts and the paint upload.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * Each bind returns a fresh AIDL stub. Its processRequest passes the raw JSON string straight
     * to handleCommand and returns the resulting "1" or "-1" to the remote caller.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("ControlService", "服务启动开始1");
        return new IConService.Stub() {
            @Override
            public String processRequest(String message) {
                return handleCommand(message);
            }
        };
    }

    /**
     * Order matters here. mid must be loaded before currentMeetingDir is derived from it.
     * openDatabase must run before syncNotationBatch or uploadTextLocations touch notationInfo.
     * resetFailedDocs is the same call downloadNextFile makes before retrying failed documents,
     * and here it runs before any download chain starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mid = ProtocolUtil.getPreference(this, "mid");
        uid = App.loadUuid();
        serviceReceiver = new ServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DOWNLOAD_FAIL_FILE");
        intentFilter.addAction("REFRESH_NET_DATA");
        intentFilter.addAction("UPDATE_PUBLIC_DATABASE");
        intentFilter.addAction("DOWNLOAD_PUBLIC_FILE");
        intentFilter.addAction("OPEN_NOTICE_DATABASE");
        intentFilter.addAction("GET_LOCAL_PAINT");
        intentFilter.addAction("REFRESH_FILE_INFO");
        intentFilter.addAction("UPLOAD_PAINT_DATA");
        intentFilter.addAction("DOWNLOAD_FIRST_FILE");
        // Only senders holding the app's signature permission, i.e. the app itself, reach the receiver.
        registerReceiver(serviceReceiver, intentFilter, getPackageName() + ".permission.SERVICE_BROADCAST", null);
        databaseHelper.resetFailedDocs();
        // Template intent for FileControlService. After a .dtq download, this template receives
        // the unPath and id extras and a copy of it is started.
        fileServiceIntent = new Intent(ControlService.this, FileControlService.class);
        //开启批注数据库
        openDatabase();
        // With mid "12" this yields "(12)", the same folder name syncFiles uses under
        // MEETING_FILE_DIR. That match lets CacheCleanTask skip the current meeting's folder.
        currentMeetingDir = "(" + mid + ")";
        // Registering makes the @Subscriber methods receive events posted under their tags.
        // onDestroy unregisters the service again.
        EventBus.getDefault().register(this);
        Log.e("ControlService", "绑定广播开始！");
    }

    /**
     * 发送服务器数据
     */
    @Subscriber(tag = "sendServerData", mode = ThreadMode.ASYNC)
    public void sendServerData(String data) {
        Log.e("tag", "sendServerData" + data);
        // The ASYNC subscriber mode runs this socket write away from the thread that posted the
        // event. The payload string is sent unchanged.
        TcpSocketManager.getInstance().sendMessage(data);
    }

    /**
     * 检查当前签名图片
     */
    @Subscriber(tag = "checkUserSignName", mode = ThreadMode.ASYNC)
    public void checkUserSignName(String msg) {
        requestSignNameStatus();
    }

    /**
     * Queries this user's online record with flag "1". Only a reply with result_code "1" whose
     * sign_pic_path is the literal string "null" sends message 56 to the activity. Any other path,
     * any other code or a parse error leaves the UI untouched.
     */
    private void requestSignNameStatus() {
        apiRequest.sendOnlineUserRequest(this, mid, uid, "1", new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result.getString("result_code").equals("1")) {
                        JSONObject userObject = result.getJSONObject("result_data");
                        String path = userObject.getString("sign_pic_path");
                        if (path.equals("null")) {
                            if (activity != null) {
                                activity.uiHandler.sendEmptyMessage(56);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送会议通知
     */
    @Subscriber(tag = "sendMeetingNotice", mode = ThreadMode.ASYNC)
    public void sendMeetingNotice(String content) {
        // Success and failure are routed through the service handler as messages 57 and 58. The
        // matching toasts are then shown from the handler's main thread.
        apiRequest.sendMessageRequest(this, uid, mid, content, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                handler.sendEmptyMessage(57);
            }

            @Override
            public void onFailure(Context context) {
                handler.sendEmptyMessage(58);
            }
        });
    }

    /**
     * 注销会议签到状态
     */
    @Subscriber(tag = "logoutMeetingSignStatus", mode = ThreadMode.ASYNC)
    public void logoutMeetingSignStatus(String msg) {
        // Both callbacks only defer to the ApiCallback defaults, so nothing in this class reads
        // the outcome of the logout.
        apiRequest.sendSignLogoutRequest(this, mid, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
            }
        });
    }

    /**
     * 发送手写签名图片
     */
    @Subscriber(tag = "pushWriteSignNameImage", mode = ThreadMode.ASYNC)
    public void pushWriteSignNameImage(String path) {
        uploadSignImage(path);
    }

    /**
     * 上传手写签名图片
     */
    private synchronized void uploadSignImage(String path) {
        // Sends a multipart POST to the server URL. The form field paperless carries the
        // online-user request built with flag "0", and userfile carries the image. A missing file
        // sends nothing. synchronized covers only building and queuing the request, because
        // x.http().post returns before the upload completes.
        RequestParams params = new RequestParams(App.getServerUrl());
        String data = apiRequest.buildOnlineUserRequest(mid, uid, "0");
        params.addParameter("paperless", data);
        File file = new File(path);
        if (file.exists()) {
            params.addBodyParameter("userfile", file);
            x.http().post(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                }

                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                private void handleResponse(String res) {
                    Log.e("tag", "result-" + res);
                    try {
                        JSONObject resultObject = new JSONObject(res);
                        // A result_code of "1" posts message 5, which shows the confirmation
                        // toast. Any other code, an unparsable body or an error callback is only
                        // logged.
                        if (resultObject.getString("result_code").equals("1")) {
                            handler.sendEmptyMessage(5);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.e("tag", "onError--" + ex.toString());
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 处理Tcp响应命令
     *
     * @param request
     * @return
     */
    public synchronized String handleCommand(String request) {
        if (request == null) {
            //请求动作为空
            return "-1";
        }
        try {
            JSONObject object = new JSONObject(request);
            // mid is read fresh on every command, so a meeting switch stored in preferences is
            // seen here. The local variable shadows the mid field, which keeps its onCreate value.
            String mid = ProtocolUtil.getPreference(this, "mid");
            switch (object.getInt("key")) {
                case 1007:
                    //UI界面请求更新网络数据
                    Log.e("ControlService", "网络数据更新！");
                    refreshMeetingData();
                    break;
                case 1008:
                    //下载文件
                    Log.e("ControlService", "开始下载文件");
                    downloadNextFile(false);
                    break;
                case 1009:
                    //会议中新文件 重新获取文件信息
                    Log.e("ControlService", "会议中新文件转换成功");
                    syncFiles(mid, 1);
                    break;
                case 1010://公共数据
                    Log.e("ControlService", "公共资料库更新");
                    syncPublicDatabase();
                    break;
                case 1011:
                    //消息通知
                    Log.e("ControlService", "会议中增删消息");
                    syncMessages(mid);
                    break;
                case 1012:
                    //会议信息
                    Log.e("ControlService", "会议信息内容的变更");
                    refreshMeetingInfo();
                    break;
                case 1013:
                    //与会者信息
                    Log.e("ControlService", "会议信息内容的变更");
                    // An empty topic string makes loadParticipants skip topic and file sync.
                    // Passing isCreate false makes it post refreshParticipant when it finishes.
                    loadParticipants("", mid, false);
                    break;
                case 1014:
                    // Queues the two-phase cache clean on the executor. The case then continues
                    // into default, which does nothing.
                    executor.execute(cacheCleanTask);
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "1";
    }

    /**
     * 同步公共资料
     */
    private void syncPublicDatabase() {
        //创建公共资料缓存文件夹
        File file = new File(App.PUBLIC_FILE_DIR);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //发送公共资料更新请求

        apiRequest.sendPublicDatabaseRequest(this, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    Log.e("DataResponseCallBack", "公共资料库访问成功" + result.toString());
                    // The whole public table is cleared before rows are reinserted, so a
                    // successful reply fully replaces the local rows. A JSON error part way
                    // through leaves only the rows inserted before it and skips the refresh
                    // broadcast.
                    if (result.getString("result_code").equals("1")) {
                        //清除数据库原有数据
                        databaseHelper.clearPublicDatabase();
                        // The reply is read as a tree of at most three levels: top entries, their
                        // sub_dir arrays, and the sub_dir arrays of those entries. Anything nested
                        // deeper is not read.
                        JSONArray dataArray = result.getJSONArray("result_data");
                        Log.e("DataResponseCallBack", "第一层数目=" + dataArray.length());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            PublicDatabase dataModel = new PublicDatabase();
                            dataModel.doc_id = ProtocolUtil.optString(jsonObject, "doc_id");
                            dataModel.doc_uid = ProtocolUtil.optString(jsonObject, "doc_uid");
                            dataModel.doc_pid = ProtocolUtil.optString(jsonObject, "doc_pid");
                            dataModel.doc_title = ProtocolUtil.optString(jsonObject, "doc_title");
                            dataModel.doc_level = ProtocolUtil.optString(jsonObject, "doc_level");
                            dataModel.doc_size = ProtocolUtil.optString(jsonObject, "doc_size");
                            dataModel.doc_rpath = ProtocolUtil.optString(jsonObject, "doc_rpath");
                            dataModel.doc_is_dir = ProtocolUtil.optString(jsonObject, "doc_is_dir");
                            Log.e("DataResponseCallBack", dataModel.doc_id + "第一层" + dataModel.doc_title + "目录=" + dataModel.doc_is_dir);
                            // root names the folder of a top-level entry. For example, doc_id "7"
                            // gives PUBLIC_FILE_DIR + "(7)/".
                            String root = App.PUBLIC_FILE_DIR + "(" + dataModel.doc_id + ")/";
                            // A file counts as downloaded when a regular file already exists at
                            // its path. For example, doc_id "7" titled "a.pdf" is checked at
                            // PUBLIC_FILE_DIR + "(7)/a.pdf". A directory gets no path and status
                            // "0", but its folder is created.
                            if (dataModel.doc_is_dir.equals("0")) {
                                //是文件
                                dataModel.locate_path = App.PUBLIC_FILE_DIR + "(" + dataModel.doc_id + ")/" + dataModel.doc_title;
                                File dir = new File(dataModel.locate_path);
                                if (dir.exists() && dir.isFile()) {
                                    dataModel.download_status = "1";
                                } else {
                                    dataModel.download_status = "0";
                                }
                            } else {

                                createDirectory(root);
                                dataModel.locate_path = null;
                                dataModel.download_status = "0";
                            }
                            databaseHelper.insertPublicDatabase(dataModel);
                            if (dataModel.doc_is_dir.equals("1")) {
                                //添加第一层的下属目录与文件
                                JSONArray second = new JSONArray(ProtocolUtil.optString(jsonObject, "sub_dir"));
                                if (second.length() > 0) {
                                    Log.e("DataResponseCallBack", "第一层下属数目=" + second.length());
                                    for (int m = 0; m < second.length(); m++) {
                                        JSONObject jsonObject1 = second.getJSONObject(m);
                                        PublicDatabase dataModel2 = new PublicDatabase();
                                        dataModel2.doc_id = ProtocolUtil.optString(jsonObject1, "doc_id");
                                        dataModel2.doc_uid = ProtocolUtil.optString(jsonObject1, "doc_uid");
                                        dataModel2.doc_pid = ProtocolUtil.optString(jsonObject1, "doc_pid");
                                        dataModel2.doc_title = ProtocolUtil.optString(jsonObject1, "doc_title");
                                        dataModel2.doc_level = ProtocolUtil.optString(jsonObject1, "doc_level");
                                        dataModel2.doc_size = ProtocolUtil.optString(jsonObject1, "doc_size");
                                        dataModel2.doc_rpath = ProtocolUtil.optString(jsonObject1, "doc_rpath");
                                        dataModel2.doc_is_dir = ProtocolUtil.optString(jsonObject1, "doc_is_dir");
                                        Log.e("DataResponseCallBack", dataModel2.doc_id + "第二层" + dataModel2.doc_title + "目录=" + dataModel2.doc_is_dir);
                                        if (dataModel2.doc_is_dir.equals("0")) {
                                            //是文件
                                            dataModel2.locate_path = App.PUBLIC_FILE_DIR + "(" + dataModel.doc_id + ")/" + dataModel2.doc_title;
                                            File dir = new File(dataModel2.locate_path);
                                            if (dir.exists() && dir.isFile()) {
                                                dataModel2.download_status = "1";
                                            } else {
                                                dataModel2.download_status = "0";
                                            }
                                        } else {

                                            createDirectory(root + "(" + dataModel2.doc_id + ")");
                                            dataModel2.locate_path = null;
                                            dataModel2.download_status = "0";
                                        }
                                        databaseHelper.insertPublicDatabase(dataModel2);
                                        if (dataModel2.doc_is_dir.equals("1")) {
                                            //添加第二层的下属文件
                                            JSONArray third = new JSONArray(ProtocolUtil.optString(jsonObject1, "sub_dir"));
                                            if (third.length() > 0) {
                                                Log.e("DataResponseCallBack", "第二层下属数目=" + third.length());
                                                for (int n = 0; n < third.length(); n++) {
                                                    JSONObject jsonObject2 = third.getJSONObject(n);
                                                    PublicDatabase dataModel3 = new PublicDatabase();
                                                    dataModel3.doc_id = ProtocolUtil.optString(jsonObject2, "doc_id");
                                                    dataModel3.doc_uid = ProtocolUtil.optString(jsonObject2, "doc_uid");
                                                    dataModel3.doc_pid = ProtocolUtil.optString(jsonObject2, "doc_pid");
                                                    dataModel3.doc_title = ProtocolUtil.optString(jsonObject2, "doc_title");
                                                    dataModel3.doc_level = ProtocolUtil.optString(jsonObject2, "doc_level");
                                                    dataModel3.doc_size = ProtocolUtil.optString(jsonObject2, "doc_size");
                                                    dataModel3.doc_rpath = ProtocolUtil.optString(jsonObject2, "doc_rpath");
                                                    dataModel3.doc_is_dir = ProtocolUtil.optString(jsonObject2, "doc_is_dir");
                                                    Log.e("DataResponseCallBack", dataModel3.doc_id + "第三层" + dataModel3.doc_title);
                                                    // Third-level entries are handled as files whatever
                                                    // their doc_is_dir says. They are placed inside
                                                    // their second-level parent, for example
                                                    // PUBLIC_FILE_DIR + "(7)/(9)/c.txt".
                                                    dataModel3.locate_path = root + "(" + dataModel2.doc_id + ")/" + dataModel3.doc_title;
                                                    File dir = new File(dataModel3.locate_path);
                                                    if (dir.exists() && dir.isFile()) {
                                                        dataModel3.download_status = "1";
                                                    } else {
                                                        dataModel3.download_status = "0";
                                                    }
                                                    databaseHelper.insertPublicDatabase(dataModel3);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // REFRESH_PUBLIC_DATABASE is broadcast only after the whole tree has been
                        // stored, so listeners reload a complete table.
                        Intent intent = new Intent();
                        intent.setAction("REFRESH_PUBLIC_DATABASE");
                        sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 判断路径是否位于指定目录之内
     *
     * @param base
     * @param path
     * @return
     */
    private static boolean isInsideDirectory(String base, String path) {
        // Both paths are compared in canonical form, which resolves "." and ".." and symbolic
        // links. For base "/s/pub", the path "/s/pub/../x" becomes "/s/x" and is rejected. The
        // added trailing separator stops sibling names from matching: "/s/public/f" does not start
        // with "/s/pub/". The base itself counts as outside, and an IOException also gives false.
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 新建文件夹
     *
     * @param path
     */
    private void createDirectory(String path) {
        // Existing paths are left as they are, while mkdirs also creates any missing parent
        // folders.
        File directory = new File(path);
        if (!directory.exists()) {
            try {
                directory.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 下载文件
     *
     * @param item
     */
    private synchronized void downloadFile(final MeetingDoc item, final boolean isFirst) {
        // Handles one document of the download chain. A file already on disk is marked 1 and the
        // chain moves on at once. Otherwise the document is marked 2 and fetched into locatePath.
        // Both success and error call downloadNextFile again, so one trigger walks through all
        // pending documents. A cancelled request ends the chain, because onCancelled does not
        // continue it.
        Intent intent = new Intent();
        intent.setAction("DOWNLOAD_VIDEO_FILE_RESULT");
        File downloadedFile = new File(item.locatePath);
        Log.e("ControlService", "fileName=" + item.locatePath);
        if (downloadedFile.exists()) {
            databaseHelper.updateDocStatus(item.id, 1);
            Log.e("ControlService", "文件已下载------->" + item.file_name + " - " + item.id);
            // The next document is started before this one's download time is set to "0". So the
            // recursive call, including any further files already on disk, runs first.
            downloadNextFile(isFirst);//递归更新状态
            databaseHelper.updateDocDownloadTime(item.id, "0");
            EventBus.getDefault().post("", "updateFiles");
        } else {
            Log.e("ControlService", "文件下载------->" + item.file_name + " - " + item.id);
            item.setDownloadStatus(2);
            databaseHelper.updateDocStatus(item.id, item.getDownloadStatus());//更新状态
            try {
                RequestParams requestParams = new RequestParams("http://" + App.serverIp + ":" + App.serverHttp + "/" + item.downloadUrl);
                requestParams.setSaveFilePath(item.locatePath);
                requestParams.setAutoRename(true);
                Log.e("ControlService", item.locatePath + "下载地址=" + "http://" + App.serverIp + ":" + App.serverHttp + "/" + item.downloadUrl);
                // Only this newest request's handle is kept in cancelable, which replaces the
                // handle of the previous download.
                cancelable = x.http().post(requestParams, new Callback.ProgressCallback<File>() {
                    @Override
                    public void onWaiting() {

                    }

                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        if (isDownloading) {
                            // Float division avoids integer truncation. For example, 512 of 2048
                            // bytes gives 25.0, which is posted as "25" together with the document
                            // id under checkFileProgress.
                            float percent = (float) current / (float) total * 100;
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("docId", item.id);
                                jsonObject.put("percent", String.valueOf((int) percent));
                                EventBus.getDefault().post(jsonObject.toString(), "checkFileProgress");
                            } catch (JSONException e) {

                            }
                        }
                    }

                    @Override
                    public void onSuccess(File result) {
                        handleDownloaded(result);
                    }

                    public void handleDownloaded(File result) {
                        item.setDownloadStatus(1);
                        databaseHelper.updateDocStatus(item.id, item.getDownloadStatus());
                        databaseHelper.updateDocReadStatus(item.id, "0");
                        // The extension is the text after the last dot of downloadUrl, lowercased,
                        // so "paperless/x/Agenda.DTQ" gives "dtq". A downloadUrl of four
                        // characters or fewer skips both branches and leaves the download time
                        // unchanged.
                        if (item.downloadUrl.length() > 4) {
                            int index = item.downloadUrl.lastIndexOf(".");
                            String extName = item.downloadUrl.substring(index + 1, item.downloadUrl.length()).toLowerCase();
                            if (extName.equals("dtq")) {
                                if (fileServiceIntent != null) {
                                    fileServiceIntent.putExtra("unPath", item.locatePath);
                                    fileServiceIntent.putExtra("id", item.id);
                                    // A copy of the template is started, so the extras this
                                    // download set are carried in that copy. Later putExtra calls
                                    // on fileServiceIntent do not alter it.
                                    startService(new Intent(fileServiceIntent));
                                }
                            } else {
                                databaseHelper.updateDocDownloadTime(item.id, "other");
                                EventBus.getDefault().post("", "updateFiles");
                            }
                        }
                        downloadNextFile(false);//递归
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // The document is marked -1, but the chain still moves on to the next one.
                        // downloadNextFile later counts documents in this -1 state to decide on
                        // its single retry pass.
                        item.setDownloadStatus(-1);
                        databaseHelper.updateDocStatus(item.id, item.getDownloadStatus());
                        downloadNextFile(false);
                        Log.e("tag", isOnCallback + "文件下载失败" + ex.toString());
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        Log.e("ControlService", "下载已取消!");
                    }

                    @Override
                    public void onFinished() {
                        // onFinished runs after the request ends. Only documents with
                        // file_classify "1" announce DOWNLOAD_VIDEO_FILE_RESULT and post
                        // refreshFilesInfo.
                        if (item.file_classify.equals("1")) {
                            sendBroadcast(intent);
                            EventBus.getDefault().post("", "refreshFilesInfo");
                        }
                        Log.e("ControlService", item.file_type + "下载完成" + item.file_name);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载下一个会议文件
     *
     * @param isFirst
     */
    private synchronized void downloadNextFile(boolean isFirst) {
        // 开始下载下一个文件
        MeetingDoc item = databaseHelper.queryFirstDoc(meetingId);
        Log.e("ControlService", "MEETING_ID=" + meetingId);
        // A document is fetched only when its converted size in MB is zero or more and below the
        // free storage; both sides go through parseSizeToMb. Otherwise the chain stops here, and a
        // bound activity receives message 6. The parent folder is created first so the download
        // has a directory to write into.
        if (item != null) {
            float fileSize = FormatUtil.parseSizeToMb(item.file_convert_size);
            if (fileSize >= 0 && fileSize < FormatUtil.parseSizeToMb(FormatUtil.getAvailableStorage(ControlService.this))) {
                File parent = new File(item.locatePath).getParentFile();
                parent.mkdirs();
                downloadFile(item, isFirst);
            } else {
                if (activity != null) {
                    // 存储空间不足
                    activity.uiHandler.sendEmptyMessage(6);
                }
            }
        } else {
            // 存在下载失败的文件时，尝试重新下载一次
            if (databaseHelper.countDocsWithStatus(-1) > 0 && !isUpdate) {
                // When no document is pending, failed documents get one retry pass for each
                // service instance. They are reset and the chain restarts with isFirst true.
                databaseHelper.resetFailedDocs();
                downloadNextFile(true);
                isUpdate = true;

            }
            // updateFiles is posted every time no document is pending, so screens refresh after
            // the last document of a chain.
            EventBus.getDefault().post("", "updateFiles");
        }
    }

    /**
     * 下载公共资料
     *
     * @param downloadUrl
     * @param locatePath
     * @param fileName
     * @param docId
     */
    private synchronized void downloadPublicFile(String downloadUrl, String locatePath, final String fileName, final String docId) {
        // A public download is a single request, not part of a chain. Its outcome is announced by
        // a DOWNLOAD_PUBLIC_FILE_RESULT broadcast: result "success" with the ID, or "fail". A
        // missing URL or path, or a path outside PUBLIC_FILE_DIR, fails at once without any
        // network call or table update.
        final Intent intent = new Intent();
        intent.setAction("DOWNLOAD_PUBLIC_FILE_RESULT");
        if (ProtocolUtil.isEmptyString(downloadUrl) || locatePath == null || !isInsideDirectory(App.PUBLIC_FILE_DIR, locatePath)) {
            intent.putExtra("result", "fail");
            sendBroadcast(intent);
            return;
        }

        File parent = new File(locatePath).getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // Unlike meeting-file URLs, a public-file URL places App.projectName between the port and
        // downloadUrl.
        RequestParams requestParams = new RequestParams("http://" + App.serverIp + ":" + App.serverHttp + "/" + App.projectName + "/" + downloadUrl);
        requestParams.setSaveFilePath(locatePath);
        requestParams.setAutoRename(true);
        x.http().post(requestParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long l, long l1, boolean b) {

            }

            @Override
            public void onSuccess(File result) {
                handleDownloaded(result);

            }

            public void handleDownloaded(File result) {
                Log.e("ControlService", "下载成功！");
                // The row is marked "1" here and "-1" on error. The next syncPublicDatabase
                // recomputes the status from the file on disk as "1" or "0".
                databaseHelper.updatePublicDatabaseStatus(docId, "1");
                intent.putExtra("result", "success");
                intent.putExtra("ID", docId);
                sendBroadcast(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("ControlService", "下载失败！");
                databaseHelper.updatePublicDatabaseStatus(docId, "-1");
                intent.putExtra("result", "fail");
                sendBroadcast(intent);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

                Log.e("ControlService", "下载公共文件完成" + locatePath);
            }
        });
    }

    /**
     * 同步会议
     *
     * @param result
     * @param isSelf
     */
    private void syncMeetingInfo(JSONObject result, String isSelf) {
        // The server reports one current meeting. The three lists are reset first, so
        // currentMeetingIds ends up holding only that meeting's id, and that list then decides
        // which stored meetings are deleted.
        currentMeetingIds.clear();
        meetingIds.clear();
        meetingContexts.clear();
        String topicContent = "";
        try {
            // A missing topic key leaves topicContent empty, and loadParticipants then skips both
            // topic and file sync.
            topicContent = result.getString("topic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MeetingManager item = new MeetingManager();
        Log.e("ControlService", "会议室id" + ProtocolUtil.optString(result, "meeting_room"));

        item.id = ProtocolUtil.optString(result, "meeting_id");
        item.name = ProtocolUtil.optString(result, "meeting_name");
        item.meeting_secretary = ProtocolUtil.optString(result, "meeting_secretary");
        item.detail = ProtocolUtil.optString(result, "meeting_details");
        item.time = ProtocolUtil.optString(result, "begin_time");
        item.meeting_status = ProtocolUtil.optString(result, "meeting_status");

        item.meeting_update = ProtocolUtil.optString(result, "meeting_update");
        item.room_name = "";
        item.meeting_record = ProtocolUtil.optString(result, "meeting_record");
        item.meeting_room = ProtocolUtil.optString(result, "meeting_room");
        // The watermark preference is saved on every sync, including when the meeting itself is
        // unchanged.
        ProtocolUtil.savePreference(this, "waterMark", ProtocolUtil.optString(result, "watermark"));
        databaseHelper.updateMeetingStatus(item.id, item.meeting_status);
        // checkMeetingStatus picks the branch. A result of 0 inserts the meeting and 1 updates it;
        // both also re-read messages and set isFirst. Any other value only refreshes participants.
        // All three branches pass isCreate true, so refreshParticipant is not posted from this
        // path.
        int status = databaseHelper.checkMeetingStatus(item.id, isSelf);
        Log.e("ControlService", "meeting_exist=" + status + "," + item.id + "," + isSelf);
        if (status == 0) {
            loadParticipants(topicContent, item.id, true);
            databaseHelper.insertMeeting(item);
            meetingIds.add(item.id);
            syncMessages(item.id);
            isFirst = true;
        } else if (status == 1) {
            loadParticipants(topicContent, item.id, true);
            databaseHelper.updateMeeting(item.id, item);
            meetingIds.add(item.id);
            syncMessages(item.id);
            isFirst = true;
        } else {
            loadParticipants(topicContent, item.id, true);
        }
        Log.e("ControlService", "议题" + topicContent.toString());
        currentMeetingIds.add(item.id);
        // On the refreshMeetingData path, which passes the literal "1", the stored meetings are
        // loaded here. In any other case meetingContexts stays empty after the clear above, and
        // the loop below deletes nothing.
        if (isSelf == "1") {
            databaseHelper.queryMeetingContexts(meetingContexts);
        }

        // Every stored meeting except the current one is deleted. For example, with stored ids 10,
        // 11 and 12 and current id 12, meetings 10 and 11 are removed.
        for (int i = 0; i < meetingContexts.size(); i++) {
            if (!currentMeetingIds.contains(meetingContexts.get(i).id)) {
                databaseHelper.deleteMeeting(meetingContexts.get(i).id);
            }
        }
        // The refreshMeetingData path passes "1", so this block is not run there. On that path,
        // downloads start once syncTopics reaches syncFiles, whose handler message 15 issues key
        // 1008; this needs non-empty topic content.
        if (activity != null && isSelf != "1" && isSelf == "3") {
            activity.uiHandler.sendEmptyMessage(-4);//更新客户端列表
            if (!isFirst) {
                //请求开始逐个下载会议中的文件
                handleCommand("{\"key\":1008}");
                Log.e("ControlService", "会议无变化下载机制开始！");
                isFirst = true;
            }


        }

    }

    /**
     * 加载参会者信息
     *
     * @param topicContent
     * @param meeting_id
     * @param isCreate
     */
    private void loadParticipants(final String topicContent, final String meeting_id, final boolean isCreate) {
        // Fetches the attendee list and stores it as raw JSON text, or "" when it is empty, then
        // posts updateData. deptId is taken from the entry whose uid matches this user, and
        // syncTopics needs it to filter topics by department, so topic sync runs inside this
        // callback. Topic sync is reached even when result_code is not "1", using the deptId set
        // earlier.
        final String user = App.loadUuid();
        apiRequest.sendMeetingInfoRequest(this, meeting_id, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result.getString("result_code").equals("1")) {
                        JSONArray dataArray = result.getJSONArray("result_data");
                        Log.e("DataResponseCallBack", "会议与会者信息=" + dataArray.toString());
                        int num = dataArray.length();
                        String name_group = "";
                        String meetingSignId = "";
                        if (num > 0) {
                            //存在参会者
                            for (int n = 0; n < dataArray.length(); n++) {

                                JSONObject jsonObject = dataArray.getJSONObject(n);

                                String name = ProtocolUtil.optString(jsonObject, "nickname");
                                meetingSignId = ProtocolUtil.optString(jsonObject, "sign_meeting_id");
                                if (ProtocolUtil.optString(jsonObject, "uid").equals(user)) {
                                    deptId = ProtocolUtil.optString(jsonObject, "user_dept_id");
                                }
                                // The nicknames are joined with "、 ", so A, B and C give "A、 B、
                                // C".
                                name_group += name;
                                if (n != num - 1) {
                                    name_group += "、 ";
                                }

                            }
                            databaseHelper.updateMeetingParticipants(meeting_id, dataArray.toString());
                        } else {
                            //清空与会者
                            databaseHelper.updateMeetingParticipants(meeting_id, "");
                        }
                        EventBus.getDefault().post("", "updateData");
                    }
                    //同步议题
                    if (!ProtocolUtil.isEmptyString(topicContent)) {
                        syncTopics(topicContent, meeting_id);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // refreshParticipant is posted for calls with isCreate false, even after a
                    // JSON error.
                    if (!isCreate) {
                        EventBus.getDefault().post("", "refreshParticipant");
                    }
                }

            }
        });

    }

    /**
     * Department id of this user, written by loadParticipants and read by syncTopics. It keeps its
     * previous value until a participant reply contains this user.
     */
    private String deptId = "";

    /**
     * 同步议题
     *
     * @param topicContent
     * @param meeting_id
     */
    private void syncTopics(String topicContent, String meeting_id) {
        // Reconciles stored topics with the server list. topicIds starts as the meeting's stored
        // ids. Each server topic is inserted if new, or updated and struck from the list if known,
        // and whatever remains is deleted. A topic skipped by the department check is never
        // struck, so a stored copy of it is deleted too.
        topicIds.clear();
        try {
            JSONArray topicArray = new JSONArray(topicContent);
            int topicCount = topicArray.length();
            databaseHelper.queryTopicIds(meeting_id, topicIds);
            for (int j = 0; j < topicCount; j++) {
                JSONObject topicJsonObject = topicArray.getJSONObject(j);
                MeetingTopic topicItem = new MeetingTopic();
                topicItem.id = ProtocolUtil.optString(topicJsonObject, "topic_id");
                topicItem.title = ProtocolUtil.optString(topicJsonObject, "topic_title");
                topicItem.meetingId = ProtocolUtil.optString(topicJsonObject, "topic_meeting_id");
                topicItem.topicProcess = ProtocolUtil.optString(topicJsonObject, "topic_process");
                topicItem.topic_order = ProtocolUtil.optInt(topicJsonObject, "topic_order");
                topicItem.topicAccessDid = ProtocolUtil.optString(topicJsonObject, "topic_access_did");
                //判断议题访问权限
                String dids = ProtocolUtil.optString(topicJsonObject, "topic_access_did");
                Log.e("tag", dids + "部门Id" + deptId);
                // A non-empty access list other than the literal "null" restricts the topic. For
                // "3,8", a user in department 8 keeps the topic and a user in department 5 skips
                // it.
                if (!dids.equals("null") && !ProtocolUtil.isEmptyString(dids)) {
                    //判断自己的部门能否访问
                    String[] deptIds = dids.split(",");
                    boolean accessible = false;
                    for (int z = 0; z < deptIds.length; z++) {
                        if (deptIds[z].equals(deptId)) {
                            accessible = true;
                            break;
                        }
                    }

                    if (!accessible) {
                        continue;
                    }
                }
                Log.e("ControlService", "议题，meeting_id" + topicItem.meetingId);
                if (!topicIds.contains(topicItem.id)) {
                    databaseHelper.insertTopic(topicItem);
                } else {
                    for (int k = 0; k < topicIds.size(); k++) {
                        if (topicIds.get(k).equals(topicItem.id)) {
                            databaseHelper.updateTopic(topicItem);
                            topicIds.remove(k);
                        }
                    }
                }
            }
            if (topicIds.size() > 0) {
                for (int i = 0; i < topicIds.size(); i++) {
                    databaseHelper.deleteTopic(topicIds.get(i));
                    Log.e("ControlService", "被删的id" + topicIds.get(i).toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This call sits outside the try, so file sync runs even when the topic JSON failed to
        // parse. It uses fileMode 1, so updateFiles is posted afterwards.
        syncFiles(meeting_id, 1);


    }

    /**
     * 同步消息
     *
     * @param meeting_id
     */
    private void syncMessages(final String meeting_id) {
        // Stores the meeting's messages as raw JSON text, or "" when the reply has none, then
        // posts updateMessage. A result_code other than "1" changes nothing.
        apiRequest.sendMeetingOpenRequest(this, meeting_id, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    if (result.getString("result_code").equals("1")) {
                        JSONArray dataArray = result.getJSONArray("result_data");
                        int num = dataArray.length();
                        if (num > 0) {
                            databaseHelper.updateMeetingMessage(meeting_id, dataArray.toString());
                        } else {
                            //清空消息
                            databaseHelper.updateMeetingMessage(meeting_id, "");
                        }
                        EventBus.getDefault().post("", "updateMessage");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 同步文件
     *
     * @param meeting_id
     * @param fileMode
     */
    private void syncFiles(final String meeting_id, final int fileMode) {
        // Reconciles the meeting's documents. fileIds is loaded with the stored ids. Every
        // document in every array of result_data is inserted with status 4 if new, or updated and
        // struck if known, and leftover ids are deleted. A parse without errors ends by posting
        // message 15, which starts the download chain on the main thread.
        fileIds.clear();
        final String user_id = App.loadUuid();
        // Documents of meeting "12" live under MEETING_FILE_DIR + "(12)/". The folder is created
        // before the request so later downloads can write into it.
        final String root = App.MEETING_FILE_DIR + "(" + meeting_id + ")/";
        File directory = new File(root);
        if (!directory.exists()) {
            try {
                directory.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        apiRequest.sendMeetingDetailRequest(this, meeting_id, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    JSONObject resultObject = result.getJSONObject("result_data");
                    JSONArray videoArray = resultObject.getJSONArray("video");
                    Log.e("DataResponseCallBack", "video" + videoArray.length() + "需要的下载文件:" + resultObject);
                    // count is the number of keys in result_data, and getJSONArray("video") above
                    // throws if that key is missing. When "video" is the only key and its array is
                    // empty, deleteAllDocs runs before reconciliation.
                    int count = resultObject.length();
                    if (count >= 1) {
                        if (count == 1) {
                            if (videoArray.length() == 0) {
                                //会议中无文件删除所有关于该列表文件信息
                                databaseHelper.deleteAllDocs();
                            }
                        }
                        boolean status;
                        Iterator<String> keys = resultObject.keys();
                        databaseHelper.queryDownloadDocIds(meeting_id, fileIds);
                        Log.e("DataResponseCallBack", "--------:" + fileIds.size());
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONArray array = resultObject.getJSONArray(key);
                            Log.e("DataResponseCallBack", "下载文件:" + array.length());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // The loop leaves status true only when the list is non-empty and
                                // does not contain user_id. For "3,9" and user "9", it turns true
                                // at "3", then false with a break at "9". For "3,4" it ends true.
                                // A missing file_access_uid key throws and ends the whole
                                // reconciliation.
                                String dids = jsonObject.getString("file_access_uid");
                                if (dids.equals("null") || dids.equals("")) {
                                    status = false;
                                } else {
                                    //判断自己能否访问
                                    String[] id = dids.split(",");
                                    status = false;
                                    for (int z = 0; z < id.length; z++) {
                                        if (id[z].equals(user_id)) {
                                            status = false;
                                            break;
                                        }
                                        status = true;
                                    }
                                }
                                MeetingDoc item = new MeetingDoc();
                                item.id = ProtocolUtil.optString(jsonObject, "file_id");
                                item.file_name = ProtocolUtil.optString(jsonObject, "file_name");
                                item.downloadUrl = "paperless/" + ProtocolUtil.optString(jsonObject, "file_convert_folder");
                                item.topic_meeting_id = ProtocolUtil.optString(jsonObject, "file_mid");
                                item.topicId = ProtocolUtil.optString(jsonObject, "topic_id");
                                item.file_convert_name = ProtocolUtil.optString(jsonObject, "file_convert_name");
                                item.file_convert_num = ProtocolUtil.optString(jsonObject, "file_convert_num");
                                item.file_convert_size = ProtocolUtil.optString(jsonObject, "file_convert_size");
                                item.file_convert_status = ProtocolUtil.optString(jsonObject, "file_convert_status");
                                item.file_convert_folder = ProtocolUtil.optString(jsonObject, "file_convert_folder");
                                item.file_type = ProtocolUtil.optString(jsonObject, "file_type");
                                item.file_order = ProtocolUtil.optString(jsonObject, "file_order");
                                item.file_classify = ProtocolUtil.optString(jsonObject, "file_classify");
                                // For example, meeting "12", file id "5", converted name "r" and
                                // type "pdf" give MEETING_FILE_DIR + "(12)/(5)r.pdf". A path that
                                // resolves outside MEETING_FILE_DIR is skipped. Because it is
                                // never struck from fileIds, a stored copy of that document is
                                // deleted.
                                item.locatePath = root + "(" + item.id + ")" + item.file_convert_name + "." + ProtocolUtil.optString(jsonObject, "file_convert_type");
                                if (!isInsideDirectory(App.MEETING_FILE_DIR, item.locatePath)) {
                                    Log.e("DataResponseCallBack", "文件路径无效:" + item.id);
                                    continue;
                                }
                                if (!fileIds.contains(item.id)) {
                                    item.setDownloadStatus(4);
                                    databaseHelper.insertMeetingDoc(item, user_id, status ? "1" : "0");
                                    Log.e("DataResponseCallBack", item.downloadUrl + "userId=" + ProtocolUtil.optString(jsonObject, "file_convert_folder"));
                                } else {
                                    for (int m = 0; m < fileIds.size(); m++) {
                                        if (fileIds.get(m).equals(item.id)) {
                                            databaseHelper.updateMeetingDoc(item, user_id, status ? "1" : "0");
                                            fileIds.remove(m);
                                        }
                                    }
                                }
                            }
                        }
                        Log.e("DataResponseCallBack", "--------:" + fileIds.size());
                        if (fileIds.size() > 0) {
                            for (int i = 0; i < fileIds.size(); i++) {
                                databaseHelper.deleteDoc(fileIds.get(i));
                            }
                        }
                    }
                    handler.sendEmptyMessage(15);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // updateFiles is posted even when parsing failed. Only fileMode 1 does this,
                    // and each call in this class passes 1.
                    if (fileMode == 1) {
                        EventBus.getDefault().post("", "updateFiles");
                    }
                }

            }
        });
    }

    /**
     * 更新会议数据
     */
    private void refreshMeetingData() {
        // Full refresh. Annotation batch sync and public-library sync start first. Then the
        // device's meeting is fetched by device id and passed to syncMeetingInfo, which continues
        // into participants, topics, files and downloads. A failed meeting request only posts
        // updateData.
        apiRequest.setDebugMode(true);
        syncNotationBatch();
        syncPublicDatabase();
        apiRequest.sendClientNumRequest(this, ProtocolUtil.loadDeviceId(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    Log.e("DataResponseCallBack", "数据访问成功7" + result.toString());
                    if (result.getString("result_code").equals("1")) {
                        JSONObject dataObject = result.getJSONObject("result_data");
                        //开始同步会议相关数据
                        syncMeetingInfo(dataObject, "1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Context context) {
                super.onFailure(context);
                EventBus.getDefault().post("", "updateData");
            }
        });
    }

    /**
     * 刷新会议信息
     */
    private void refreshMeetingInfo() {
        // Lighter refresh for key 1012. It re-reads the meeting by device id and hands it to
        // saveMeetingInfo, which leaves participants and messages alone.
        apiRequest.sendClientNumRequest(this, ProtocolUtil.loadDeviceId(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                try {
                    Log.e("DataResponseCallBack", "数据访问成功" + result.toString());
                    if (result.getString("result_code").equals("1")) {
                        JSONObject dataObject = result.getJSONObject("result_data");
                        //开始同步会议相关数据
                        saveMeetingInfo(dataObject, "1", 1);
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

    /**
     * 保存会议
     *
     * @param result  结果
     * @param isSelf  是否自己
     * @param isParse
     */
    private void saveMeetingInfo(JSONObject result, String isSelf, int isParse) {
        // Unlike syncMeetingInfo, this also stores meeting_control_type and deletes no other
        // meetings. It syncs topics, and through them files, only when checkMeetingStatus returns
        // 0 or 1. updateMeetingInfo and updateData are posted in every case.
        MeetingManager item = new MeetingManager();
        Log.e("ControlService", "会议室id" + ProtocolUtil.optString(result, "meeting_room"));
        String topicContent = "";
        try {
            topicContent = result.getString("topic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        item.id = ProtocolUtil.optString(result, "meeting_id");
        item.name = ProtocolUtil.optString(result, "meeting_name");
        item.meeting_secretary = ProtocolUtil.optString(result, "meeting_secretary");
        item.detail = ProtocolUtil.optString(result, "meeting_details");
        item.time = ProtocolUtil.optString(result, "begin_time");
        item.meeting_status = ProtocolUtil.optString(result, "meeting_status");
        item.meeting_update = ProtocolUtil.optString(result, "meeting_update");
        item.room_name = "";
        item.meeting_record = ProtocolUtil.optString(result, "meeting_record");
        item.meeting_room = ProtocolUtil.optString(result, "meeting_room");
        ProtocolUtil.savePreference(this, "controlType", ProtocolUtil.optString(result, "meeting_control_type"));
        ProtocolUtil.savePreference(this, "waterMark", ProtocolUtil.optString(result, "watermark"));
        databaseHelper.updateMeetingStatus(item.id, item.meeting_status);
        int status = databaseHelper.checkMeetingStatus(item.id, isSelf);
        if (status == 0) {
            databaseHelper.insertMeeting(item);
            meetingIds.add(item.id);
            syncTopics(topicContent, item.id);
        } else if (status == 1) {
            databaseHelper.updateMeeting(item.id, item);
            meetingIds.add(item.id);
            syncTopics(topicContent, item.id);
        }

        EventBus.getDefault().post("", "updateMeetingInfo");
        EventBus.getDefault().post("", "updateData");


    }

    /**
     * 绑定会议服务
     *
     * @param context
     * @param conn
     * @return
     */
    public static boolean bindControlService(Context context, ServiceConnection conn) {
        // Only a MainActivity can bind; it is stored in the static field so callbacks can message
        // its uiHandler. The implicit action intent is first turned into an explicit component,
        // which bindService requires on current Android versions.
        boolean result = false;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            Log.e("ControlService", "绑定服务");
            Intent i = new Intent();
            i.setAction("com.brilemex.paperless.service.ControlService");
            i = new Intent(resolveServiceIntent(context, i));
            result = activity.bindService(i, conn, Context.BIND_AUTO_CREATE);
        }
        return result;
    }

    /**
     * resolveService
     *
     * @param context
     * @param i
     * @return
     */
    public static Intent resolveServiceIntent(Context context, Intent i) {
        // Returns a copy of the intent with its component set, but only when exactly one installed
        // service answers the action. Zero matches or several matches give null.
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(i, 0);
        if (list != null && list.size() == 1) {
            ResolveInfo info = list.get(0);
            String pkgName = info.serviceInfo.packageName;
            String className = info.serviceInfo.name;
            ComponentName component = new ComponentName(pkgName, className);
            Intent myIntent = new Intent(i);
            myIntent.setComponent(component);
            return myIntent;
        }
        return null;
    }

    /**
     * 解除绑定
     *
     * @param conn
     * @param isBind
     */
    public static void unbindControlService(ServiceConnection conn, boolean isBind) {
        // The static reference is cleared even when the caller was not bound, so later callbacks
        // find it null and send nothing to the UI.
        if (activity != null && isBind) {
            activity.unbindService(conn);
        }
        activity = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("ControlService", "服务解绑");
        // Cancels the newest meeting download. Its onCancelled does not call downloadNextFile, so
        // the chain stops here.
        if (cancelable != null && !cancelable.isCancelled()) {
            cancelable.cancel();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the EventBus subscriber, cancels the last download, closes the main
        // annotation database, and removes the receiver registered in onCreate.
        EventBus.getDefault().unregister(this);
        Log.e("ControlService", "服务销毁");
        if (cancelable != null && !cancelable.isCancelled()) {
            cancelable.cancel();
        }
        if (manager != null) {
            manager.close();
        }
        unregisterReceiver(serviceReceiver);

    }

    /**
     * Runs on the main thread and turns worker or network results into UI or follow-up work.
     * Message 15 starts the next download, 5 confirms the signature upload, 41 uploads a
     * compressed paint file, and 57 and 58 toast the notice result.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 15:
                    handleCommand("{\"key\":1008}");
                    break;
                case 5:
                    EventBus.getDefault().post("", "updateIsPush");
                    ToastUtil.showToast(ControlService.this, "手写签名提交成功！");
                    break;
                case 41:
                    // Reads the upload fields set by the UPLOAD_PAINT_DATA broadcast at the moment
                    // the message is handled. The upload is skipped when the document has no topic
                    // id.
                    String type = databaseHelper.getUploadType(uploadFileId, uid);
                    String topicId = databaseHelper.getDocTopicId(uploadFileId);
                    Log.e("tag", type + "topicId" + topicId);
                    if (!ProtocolUtil.isEmptyString(topicId)) {
                        uploadPaintData(uploadFileId, topicId, type, uploadSrcPath);
                    }
                    break;
                case 57:
                    Toast.makeText(ControlService.this, "发送消息通知成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 58:
                    Toast.makeText(ControlService.this, "发送消息通知失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 打开数据库文件
     */
    private void openDatabase() {
        // 实例化数据库操作类
        if (manager != null) {
            // Reopening closes the old connection and reuses the manager object, while the first
            // call creates it. The database sits on the relative path "databases" and its tables
            // are made there. notationInfo wraps a writable connection, so this must run before
            // any notation sync or upload.
            manager.close();
        } else {
            manager = new DataBaseManager();
        }
        dbPath = "databases";

        manager.open(this, dbPath);

        LoadingCreateDataTable tableThread = new LoadingCreateDataTable();
        tableThread.makeTable(this, manager);

        // 初始化数据库服务
        notationInfo = new UsrNotationInfoImpl(manager.createWriteSQLite());

    }

    /**
     * 与服务器同步最新批注
     */
    private void syncNotationBatch() {
        // Compares the highest local annotation batch for this user and meeting with the highest
        // batch on the server. Only when the server is ahead are the local rows removed and every
        // server row stored again. For example, local 3 against server batches 2, 5 and 4 gives 5,
        // so all three rows replace local data; local 5 would keep it.
        final String userId = App.loadUuid();
        String mid = ProtocolUtil.getPreference(this, "mid");
        int maxBatch = 0;
        if (!ProtocolUtil.isEmptyString(notationInfo.getNotationBatch(userId, mid))) {
            maxBatch = Integer.parseInt(notationInfo.getNotationBatch(userId, mid));
        }
        final int finalMaxBatch = maxBatch;
        Log.e("ControlService", mid + "本地文件备注的最大批次=" + maxBatch);
        if (!ProtocolUtil.isEmptyString(mid)) {
            //发送同会议信息
            apiRequest.sendFileUploadRequest(ControlService.this, mid, 0L, userId, "0", "0", "0", "0", 0, "3", new ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    super.onSuccess(result);
                    int batch = 0;
                    Log.e("DataResponseCallBack", "文字备注数据获取成功" + result.toString());
                    try {
                        if (result.getString("result_code").equals("1")) {
                            JSONArray dataArray = result.getJSONArray("result_data");
                            if (dataArray.length() > 0) {
                                String sourceMaxBatch = ProtocolUtil.optString(dataArray.getJSONObject(0), "batch");
                                if (!ProtocolUtil.isEmptyString(sourceMaxBatch)) {
                                    batch = Integer.parseInt(sourceMaxBatch);
                                }
                                //找出最大的批次号
                                for (int i = 1; i < dataArray.length(); i++) {

                                    String thisBatch = ProtocolUtil.optString(dataArray.getJSONObject(i), "batch");
                                    if (!ProtocolUtil.isEmptyString(thisBatch)) {
                                        if (Integer.parseInt(thisBatch) > batch) {
                                            batch = Integer.parseInt(thisBatch);
                                        }
                                    }
                                }
                                Log.e("DataResponseCallBack", "服务器文件备注号" + batch);
                                if (finalMaxBatch < batch) {
                                    notationInfo.removeNotationData(userId, mid);
                                    //服务器的备注信息批次号大于本地的
                                    for (int m = 0; m < dataArray.length(); m++) {
                                        JSONObject jsonObject = dataArray.getJSONObject(m);
                                        String strLocation = ProtocolUtil.optString(jsonObject, "locality");
                                        String data = ProtocolUtil.optString(jsonObject, "data");
                                        // locality is "x,y,scale" in the same format
                                        // uploadLocations writes, so loc[0] and loc[1] become the
                                        // position and loc[2] is parsed as an int. Fewer than
                                        // three parts throw ArrayIndexOutOfBoundsException.
                                        // Non-numeric page, batch or id values throw
                                        // NumberFormatException. The JSONException catch below
                                        // handles neither.
                                        String[] loc = strLocation.split(",");
                                        // 添加到数据库
                                        int page = Integer.parseInt(ProtocolUtil.optString(jsonObject, "page"));
                                        long batchs = Long.valueOf(ProtocolUtil.optString(jsonObject, "batch"));
                                        String fileid = ProtocolUtil.optString(jsonObject, "fileid");
                                        long id = Long.valueOf(ProtocolUtil.optString(jsonObject, "id"));
                                        notationInfo.input(userId, mid, id, Integer.parseInt(loc[2]), Float.valueOf(loc[0]), Float.valueOf(loc[1]), data, page, batchs, fileid, 1);
                                    }
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("DataResponseCallBack", "文字备注获取抛出异常");
                    }
                }

                @Override
                public void onFailure(Context context) {
                    super.onFailure(context);
                    Log.e("DataResponseCallBack", "网络错误");
                }
            });
        }
    }

    /**
     * 上传未保存的文字位置*
     */
    private void uploadTextLocations(String fileId) {
        // Collects this user's pending text annotations for one file into the shared textLocations
        // list. They are uploaded only when there is at least one and a meeting id is stored.
        final String mid = ProtocolUtil.getPreference(this, "mid");
        textLocations.clear();
        notationInfo.getUploadTextLocationInfo(textLocations, fileId, uid);
        if (textLocations.size() != 0 && mid != "") {

            //批注上传
            uploadLocations(mid);
        }

    }

    /**
     * 上传批注至服务器*
     */
    private void uploadLocations(final String mid) {
        // Each entry becomes one request, and status and handle choose the mode. Status 0 with
        // handle 0 or 1 gives "0", status 1 with handle 1 gives "1", status 1 with handle 2 gives
        // "2". Anything else gives "-1" and is not sent. When a reply carries an id, the local
        // annotation's id is replaced with the server's.
        for (int k = 0; k < textLocations.size(); k++) {
            final UsrNotationInfoImpl.UploadTextLocation uploadData = textLocations.get(k);
            final NotationItem location = uploadData.location;
            // Position and scale are packed as "x,y,scale", the format syncNotationBatch splits
            // back apart.
            final String data = location.x + "," + location.y + "," + location.scale;
            final String fileId = uploadData.fileId;
            String handle;
            if (uploadData.status == 0 && (uploadData.handle == 1 || uploadData.handle == 0)) {
                handle = "0";
            } else if ((uploadData.status == 1 || uploadData.status == 0) && uploadData.handle == 1) {
                handle = "1";
            } else if (uploadData.status == 1 && uploadData.handle == 2) {
                handle = "2";
            } else {
                //未知状态
                handle = "-1";
            }
            if (!handle.equals("-1")) {
                apiRequest.sendFileUploadRequest(ControlService.this, mid, location.id, uid, fileId, data, uploadData.paintNo, location.text, location.pageIndex, handle, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        super.onSuccess(result);
                        String id = "";
                        try {
                            JSONObject dataObject = result.getJSONObject("result_data");
                            if (dataObject.has("id")) {
                                id = dataObject.getString("id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!ProtocolUtil.isEmptyString(id)) {
                            notationInfo.updateId(String.valueOf(location.id), id);
                        }
                        Log.e("TAG", handle + "上传成功！！" + location.id);
                    }
                });
            }
            Log.e("TAG", "上传结束！！");
        }

    }

    /**
     * 上传手写批注
     */
    private synchronized void uploadPaintData(final String fileID, final String topicId, final String postilId, String path) {
        // Posts the compressed paint file with a request naming the user, topic, file and postil
        // id; a missing file sends nothing. When the reply carries postil_id, an upload record
        // with that id as its type is stored through insertUpload. On the next upload of this
        // file, getUploadType supplies postilId.
        RequestParams params = new RequestParams(App.getServerUrl());
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", uid);
            obj.put("topic_id", topicId);
            obj.put("file_id", fileID);
            obj.put("postil_id", postilId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = apiRequest.buildRawRequest(obj);
        params.addParameter("paperless", data);
        File file = new File(path);
        if (file.exists()) {
            params.addBodyParameter("userfile", file);
            x.http().post(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                }

                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                private void handleResponse(String res) {
                    Log.e("tag", "result" + res);
                    try {
                        JSONObject resultObject = new JSONObject(res);
                        if (resultObject.getString("result_code").equals("1")) {
                            JSONObject dataObject = resultObject.getJSONObject("result_data");
                            if (dataObject.has("postil_id")) {
                                String pid = dataObject.getString("postil_id");
                                UploadPaintData data = new UploadPaintData();
                                data.fileId = fileID;
                                data.topicId = topicId;
                                data.type = pid;
                                data.uid = uid;
                                databaseHelper.insertUpload(data);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.e("tag", "result1" + ex.toString());
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    Log.e("tag", "result21");
                }
            });
        }
    }

    /**
     * 广播接收器
     */
    public class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread. The refresh, retry
            // and file-info actions become commands 1007, 1008 and 1009, so they share
            // handleCommand's lock with binder calls. Slow steps such as notation sending and
            // compression go to the executor.
            Log.e("ControlService", "广播发送成功！");
            switch (intent.getAction()) {
                case "REFRESH_NET_DATA":
                    //请求刷新网络数据
                    handleCommand("{\"key\":1007}");
                    break;
                case "DOWNLOAD_FAIL_FILE":
                    //下载文件失败的自动更新
                    handleCommand("{\"key\":1008}");
                    break;
                case "REFRESH_FILE_INFO":
                    //刷新外部服务的数据库文件信息
                    handleCommand("{\"key\":1009}");
                    break;
                case "DOWNLOAD_PUBLIC_FILE":
                    // The extras are downloadPath, locatePath, doc_id and fileName. The path check
                    // in downloadPublicFile then decides whether anything is fetched.
                    String downloadUrl = intent.getStringExtra("downloadPath");
                    String locatePath = intent.getStringExtra("locatePath");
                    String doc_id = intent.getStringExtra("doc_id");
                    String fileName = intent.getStringExtra("fileName");
                    downloadPublicFile(downloadUrl, locatePath, fileName, doc_id);
                    break;
                case "UPDATE_PUBLIC_DATABASE":
                    //一进入公共资料库开始更新数据库
                    syncPublicDatabase();
                    break;
                case "OPEN_NOTICE_DATABASE": {
                    Log.e("tag", "发送广播上传文字备注1");
                    //会议公共文件上传文字备注
                    final String fileId = intent.getStringExtra("fileId");
                    //上传至服务器
                    uploadTextLocations(fileId);
                    break;
                }
                case "GET_LOCAL_PAINT":
                    //传入相关参数 点击手写启动获取本地备注数据
                    fileId = intent.getStringExtra("fileId");
                    screenWidth = intent.getIntExtra("screenWidth", 0);
                    screenHeight = intent.getIntExtra("screenHeight", 0);
                    screenId = intent.getStringExtra("screenID");
                    if (!ProtocolUtil.isEmptyString(fileId) && !ProtocolUtil.isEmptyString(screenId)) {
                        //打开批注数据库
                        dbPath = "databases/" + uid + "/" + fileId;
                        ptManager.open(ControlService.this, dbPath);
                        LoadingCreateDataTable tableThread = new LoadingCreateDataTable();
                        tableThread.makeTable(ControlService.this, ptManager);
                        dao = new NotationTableDaoImpl(ptManager);
                        Log.e("tag", "发送本地批注开始！");
                        executor.execute(notationSyncTask);
                    }
                    break;
                case "DOWNLOAD_FIRST_FILE":
                    // Sets the meeting whose documents downloadNextFile fetches. This action does
                    // not start a download by itself.
                    meetingId = intent.getStringExtra("download_id");
                    break;
                case "UPLOAD_PAINT_DATA":
                    // Stores the upload fields. Compression is queued only when both path and
                    // srcPath are non-empty; PaintCompressTask then posts message 41, which
                    // uploads uploadSrcPath.
                    uploadFileId = intent.getStringExtra("fileId");
                    uploadPath = intent.getStringExtra("path");
                    uploadSrcPath = intent.getStringExtra("srcPath");
                    Log.e("tag", uploadSrcPath + "开始压缩文件" + uploadPath);
                    if (!ProtocolUtil.isEmptyString(uploadPath)) {
                        if (!ProtocolUtil.isEmptyString(uploadSrcPath)) {
                            executor.execute(paintCompressTask);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Works in two passes, each after a five-second wait. With an empty cacheFile it collects the
     * top-level entries of MEETING_FILE_DIR except the current meeting's folder, and collectFiles
     * queues the task again. The next run then deletes each collected file, or empties each
     * collected folder.
     */
    class CacheCleanTask implements Runnable {
        @Override
        public void run() {
            //延迟5秒后清理缓存
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (cacheFile.size() == 0) {
                File file = new File(App.MEETING_FILE_DIR);
                if (file.isDirectory()) {
                    collectFiles(file, cacheFile);
                }
            } else {
                String path = "";
                for (int i = 0; i < cacheFile.size(); i++) {
                    path = cacheFile.get(i).toString();
                    if (!ProtocolUtil.isEmptyString(path)) {
                        File file = new File(path);
                        if (file.isFile()) {
                            file.delete();
                        } else {
                            // deleteRecursively empties a folder but leaves the folder itself, so
                            // "(10)" remains with nothing inside.
                            deleteRecursively(file);
                        }
                    }
                    Log.e("Tag", "路径" + path);
                }
            }
        }
    }

    /**
     * 采集除当前会议目录外的所有文件路径
     *
     * @param dir
     * @param filePathList
     */
    public void collectFiles(File dir, List<String> filePathList) {
        // Clears cacheFile before filling filePathList, which CacheCleanTask passes in as
        // cacheFile itself. Only direct children are listed, and the current meeting folder, such
        // as "(12)", is skipped by exact name. If listFiles returns null, nothing is collected or
        // queued.
        cacheFile.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    Log.e("tag", currentMeetingDir.equals(file.getName()) + "当前会议目录" + currentMeetingDir + "," + file.getName());
                    if (currentMeetingDir.equals(file.getName())) {
                        continue;
                    } else {
                        filePathList.add(file.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (filePathList.size() > 0) {
                executor.execute(cacheCleanTask);
            }
        }
    }

    /**
     * Delete all files in directory
     *
     * @param fileOrDirectory
     */
    private void deleteRecursively(File fileOrDirectory) {
        // Works depth first: each subfolder is emptied and then deleted, and each file is deleted.
        // For a plain file, listFiles returns null, so the recursive call on it returns at once.
        // File.delete reports failure by returning false rather than throwing. The argument itself
        // is never deleted.
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                    try {
                        file.delete();
                    } catch (Exception e) {
                        continue;
                    }

                } else {
                    if (file.exists()) {
                        deleteRecursively(file);
                        try {
                            file.delete();
                        } catch (Exception e) {
                            continue;
                        }

                    }
                }
            }

        }
    }

    /**
     * 同步批注数据
     */
    class NotationSyncTask implements Runnable, IFindPurpose {

        /**
         * Waits two seconds, then collects every stroke for fileId and uid through findRow into
         * notationRows. Each stroke is sent as its own format1009 socket message, 500 ms apart.
         * With four strokes, the sends take about two seconds after the wait. The finally block
         * sends whatever was collected even if the query threw.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (dao != null) {
                    notationRows.clear();
                    notationRows = new ArrayList<>();
                    dao.findStrokes(fileId, uid, "0", this);
                    Log.e("tag", "发送本地批注开始！" + notationRows.size());
                }
            } finally {
                if (notationRows.size() > 0) {
                    for (int i = 0; i < notationRows.size(); i++) {
                        try {
                            Thread.sleep(500);
                            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1009(mid, uid, screenWidth, screenHeight, notationRows.get(i).page, screenId, notationRows.get(i).points, fileId, notationRows.get(i).color, (int) notationRows.get(i).width, notationRows.get(i).type, 0));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }

        @Override
        public void rowsFound(int size) {

        }

        @Override
        public boolean findRow(StrokeRecord temp) {
            notationRows.add(temp);
            return true;
        }
    }

    /**
     * findRow fills this list on the executor thread, and the same run reads it. It is replaced
     * with a new list before each query.
     */
    List<StrokeRecord> notationRows = new ArrayList<>();
    /**
     * 图片压缩
     */
    class PaintCompressTask implements Runnable {
        /**
         * After a one-second wait, zips using uploadPath and uploadSrcPath as they stand at that
         * moment. It then posts message 41 in finally, so the upload is attempted even when
         * zipping throws.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (!ProtocolUtil.isEmptyString(uploadPath)) {
                    try {
                        Log.e("tag", "压缩文件流开启");
                        ProtocolUtil.zipFile(uploadPath, uploadSrcPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        handler.sendEmptyMessage(41);
                    }
                }
            }
        }
    }

    /**
     * Parameters passed from broadcasts to the tasks and the handler. fileId, screenId and the
     * screen size serve notation sending, and the upload fields serve paint compression and
     * upload.
     */
    private String fileId = "";
    private String screenId = "";
    private int screenWidth;
    private int screenHeight;
    private String uploadFileId = "";
    private String uploadPath = "";
    private String uploadSrcPath = "";

    /**
     * 提交上传手写任务
     */
    class MultipartUploadTask implements Runnable {
        /**
         * Builds a multipart/form-data POST by hand over HttpURLConnection. The body has a leading
         * CRLF, one text part per map entry, the userfile part header, the file bytes in 2048-byte
         * chunks, a CRLF, and the closing boundary with two trailing dashes. The response body is
         * then read into sb line by line, and any exception is logged.
         */
        @Override
        public void run() {
            try {
                String type = databaseHelper.getUploadType(uploadFileId, uid);
                String topicId = databaseHelper.getDocTopicId(uploadFileId);
                Log.e("tag", type + "topicId" + topicId);
                if (!ProtocolUtil.isEmptyString(topicId)) {
                    Map<String, String> map = new HashMap<String, String>();
                    JSONObject obj = new JSONObject();
                    String data = "";
                    try {
                        obj.put("user_id", "105");
                        obj.put("topic_id", "13");
                        obj.put("file_id", "26");
                        obj.put("postil_id", "0");
                        data = apiRequest.buildRawRequest(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    map.put("paperless", data);

                    File file = new File(uploadSrcPath);
                    String actionUrl = App.getServerUrl();
                    InputStream fis;
                    // The server splits the parts on this boundary, so the boundary must not occur
                    // inside the file data.
                    String BOUNDARY = "---------------------------7db1c523809b2"; //boundary就是request头和上传文件内容的分隔符
                    try {
                        URL uri = new URL(actionUrl);
                        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                        // Both timeouts are in milliseconds; 100000000 ms is about 27.8 hours.
                        conn.setReadTimeout(100000000);//超时时间
                        conn.setConnectTimeout(100000000);//连接时间
                        conn.setRequestMethod("POST");  //Post方式
                        conn.setRequestProperty("Charset", "utf-8");
                        conn.setRequestProperty("connection", "keep-alive");
                        conn.setRequestProperty("Content-Type", contentType + ";boundary=" + BOUNDARY);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        if (file != null) {
                            OutputStream outputSteam = conn.getOutputStream();
                            DataOutputStream dos = new DataOutputStream(outputSteam);
                            StringBuffer sb = new StringBuffer();
                            sb.append("\r\n");
                            if (map != null) {
                                /* 将Map里面的参数合成request字符串 */
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    sb.append("--" + BOUNDARY).append("\r\n");
                                    sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
                                    sb.append("Content-Type: text/plain; charset=utf-8\r\n");
                                    sb.append("Content-Transfer-Encoding: 8bit\r\n");
                                    sb.append("\r\n");
                                    sb.append(entry.getValue());
                                    sb.append("\r\n");
                                }
                            }
                            // Each part starts with "--" and the boundary on a line of its own. A
                            // blank line then separates the part's headers from its content, as
                            // multipart/form-data requires.
                            sb.append("--").append(BOUNDARY).append("\r\n");
                            sb.append("Content-Disposition: form-data; name=\"userfile\"" + "; filename=\"" + file.getName() + "\"" + "\r\n");
                            sb.append("Content-Type: application/octet-stream; charset=utf-8\r\n");
                            sb.append("\r\n");
                            Log.e("tag", "封装的参数" + sb.toString());
                            /* 将参数头的数据写入到输出流中 */
                            dos.write(sb.toString().getBytes());
                            /* 数据输入流,用于读取文件数据 */
                            fis = new FileInputStream(file);
                            byte[] bufferOut = new byte[2048];
                            int bytes;
                            long total = file.length();
                            long count = 0L;

                            Log.i("cky", "total=" + total);

                            while ((bytes = fis.read(bufferOut)) != -1) {
                                count += bytes;
                                dos.write(bufferOut, 0, bytes);
                            }
                            fis.close();
                            // This CRLF ends the file content, and "--" plus the boundary plus
                            // "--" closes the whole body.
                            dos.write("\r\n".getBytes());
                            byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();
                            dos.write(end_data);
                            dos.flush();
                            Log.d("carter", "multipart 返回码为: " + conn.getResponseCode());
                            Log.d("carter", "multipart 返回信息为: " + conn.getResponseMessage());
                            sb.setLength(0);
                            // 读取响应
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } else {
                            Log.e("tag", "文件为空");
                        }
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e("tag", "异常捕获" + e.toString());
            }
        }
    }

    /**
     * The media type MultipartUploadTask puts in its Content-Type header, followed by the
     * boundary.
     */
    String contentType = "multipart/form-data";
    /**
     * Folder name of the current meeting, set in onCreate. collectFiles skips the entry with
     * exactly this name.
     */
    private String currentMeetingDir = "";
}
