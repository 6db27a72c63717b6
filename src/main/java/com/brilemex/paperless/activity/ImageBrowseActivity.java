/*
 * Shows a converted document as a pager of page images and adds per-page bookmarks, text notes,
 * freehand strokes on an overlay canvas with a floating pen toolbar, and screen syncing. onCreate
 * reads the launch extras, registers with EventBus, the TCP socket manager and a broadcast
 * receiver, opens the note databases and starts image loading. sendResult builds the cache and
 * pager once, and each page change reloads that page's strokes on an executor. Background events
 * become MessageHandler codes so views change only on the main thread, sync messages are
 * ProtocolUtil strings posted on "sendServerData", and leaving goes through finishWithSync, which
 * broadcasts pending notes.
 */
package com.brilemex.paperless.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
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
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.BookmarkAdapter;
import com.brilemex.paperless.adapter.MeetingFilesAdapter;
import com.brilemex.paperless.adapter.SyncRequestDialogAdapter;
import com.brilemex.paperless.adapter.ViewPageAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.image.ImageLoader;
import com.brilemex.paperless.model.FileBookmark;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.model.SyncData;
import com.brilemex.paperless.tcp.AbstractTcpResult;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.ChineseNumber;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.view.CanvasView;
import com.brilemex.paperless.view.IntentCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.db.DataBaseManager;
import uk.co.senab.photoview.db.IFindPurpose;
import uk.co.senab.photoview.db.LoadingCreateDataTable;
import uk.co.senab.photoview.db.NotationTableDaoImpl;
import uk.co.senab.photoview.db.UsrNotationInfoImpl;
import uk.co.senab.photoview.notation.NotationItem;
import uk.co.senab.photoview.stroke.StrokeRecord;

public class ImageBrowseActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,ViewPager.OnPageChangeListener, View.OnClickListener, IntentCallback {
    /**
     * Local meeting database that supplies the secretary id, topics, document download status and
     * document JSON, and stores this user's file bookmarks.
     */
    private MeetingDatabase meetingDb = new MeetingDatabase(ImageBrowseActivity.this);//数据库的操作
    /**
     * Registered in onCreate for the "showCanvas" and "sendSyncMatrix" actions and unregistered in
     * onDestroy, so the two calls must stay paired.
     */
    private ImageReceiver imageReceiver = new ImageReceiver();
    /**
     * While false, the next toggleToolbar call ends with the top menu and right tools visible and
     * then sets it true; opening the drawing canvas sets it back to false.
     */
    private boolean toolsShown = false;//工具栏信标:
    /**
     * Zero-based index of the page on screen. It is the key into bitmapCache (as a string), the
     * page stored in bookmarks, the page used for stroke queries and the "pagenum" sent in sync
     * data, so it must be updated before any of those are read.
     */
    public int currentPage = 0; //当前页码
    private SeekBar pageSeekBar;
    private ViewPageAdapter pageAdapter;
    /**
     * Created in requestStoragePermission, which onCreate calls before loadImages, and told the
     * new page on every selection.
     */
    private ImageLoader pageTracker;
    /**
     * Path prefix of the page image files: page index p is read from basePath + (p + 1). Set once,
     * in sendResult.
     */
    private String basePath;
    private FrameLayout contentFrame;
    private TextView pageIndicatorText;
    private CanvasView canvasView;
    /**
     * Page bitmaps keyed by String.valueOf(page index). Sizes are counted in bytes through
     * getByteCount, so cacheSize is a byte budget. Opening the canvas and merging layers both need
     * the current page to still be in here.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Byte capacity of bitmapCache, one sixteenth of the heap limit: a 256 MB limit gives
     * 16,777,216 bytes, room for about two 1080×1920 ARGB_8888 pages of 8,294,400 bytes each.
     */
    private int cacheSize;
    /**
     * Works over a writable handle on mainDb and supplies the note list, the note batch number,
     * and note inserts, updates and deletes.
     */
    private UsrNotationInfoImpl notationInfoDao; //笔记元数据的控制
    /**
     * Stroke storage over noteDb; handed to each CanvasView and queried by PaintDataLoader.
     */
    private NotationTableDaoImpl notationTableDao; //笔记数据的控制
    private DataBaseManager mainDb = new DataBaseManager(); //主要数据库
    /**
     * Opened at "databases/<user id>/<doc id>", so every user and document pair has its own stroke
     * database.
     */
    private DataBaseManager noteDb = new DataBaseManager(); //笔记数据库
    /**
     * Popup built in showNotationDialog around the note editor view; finishWithSync only dismisses
     * it when it is showing, and then does not finish.
     */
    private PopupWindow notationPopup;
    /**
     * Sync-request list popup; rebuilt by showServerPopup and dismissed by its close text or by
     * handler code 10.
     */
    private PopupWindow serverPopup;
    private View rootView;
    /**
     * Raw display size read in onCreate; used for popup sizes, the canvas, the sample size and the
     * "centralpoint" values in sync data.
     */
    private int screenWidth;
    private int screenHeight;
    private ViewPager viewPager;
    /**
     * The one "secretary pushed sync" dialog; a new push dismisses the one still open before
     * replacing it.
     */
    private Dialog syncDialog;
    //提示弹窗的尺寸:
    private int tipDialogWidth;
    private LinearLayout fileListLayout;
    /**
     * Window manager for the floating pen toolbar; null means initPenToolbar has not run yet or
     * onDestroy has cleared it, which toggleToolbar checks before touching the toolbar.
     */
    private WindowManager windowManager;
    /**
     * Overlay window parameters for penToolView, filled in initPenToolbar; the canvas opener
     * switches gravity to bottom right before adding the view.
     */
    private android.view.WindowManager.LayoutParams layoutParams;
    private ExpandableListView fileExpandList;
    private LinearLayout rightToolLayout;
    /**
     * Built once by queryTopicsForFiles; stays null when no topics are found, so the next open of
     * the file list runs the query again.
     */
    private MeetingFilesAdapter fileAdapter;
    /**
     * Prefix of another document's page files, set by scanForFile and passed on by
     * restartWithFile. It keeps its earlier value when no matching file is found.
     */
    private String filePrefix = "";//文件前缀
    private TextView notationTab;
    private TextView bookmarkTab;
    private ListView bookmarkListView;
    /**
     * Non-null exactly while registered with TcpSocketManager, which keeps register and unregister
     * idempotent.
     */
    private SyncEventListener syncListener;
    private TextView closeMenuText; //关闭菜单
    private TextView clearBookmarkText;
    private ImageView openToolsImage; //工具条窗口:
    /**
     * Scratch text for showNotationDialog: filled with the page's note before the editor is built
     * and emptied after the dialog is shown.
     */
    private String notationContent = "";
    private String timeFormat = "k:mm";
    /**
     * Set false before a note delete request and true by that request's success callback; it
     * decides whether updateUploadFileStatus is called.
     */
    private boolean notationSaved = false;
    private ImageView lastPageImage;//上下页按钮:
    private ImageView nextPageImage;
    private ImageView notesImage;
    private ToggleButton bookmarkToggle;

    /**
     * Notes of this document and user. initDatabases and PaintDataLoader replace the whole list
     * with what notationTexts returns.
     */
    public List<NotationItem> notations = new CopyOnWriteArrayList<NotationItem>(); //笔记数据源:
    /**
     * Notes added or edited in this session; when not empty on exit, finishWithSync moves to a new
     * batch and broadcasts it. Cleared in releaseResources.
     */
    private List<NotationItem> pendingNotations = new ArrayList<NotationItem>();//等待同步的笔记:
    private LinearLayout topMenuLayout; //顶部菜单
    private LinearLayout helpMenuLayout; //帮助菜单
    private ApiBusiness uploadHelper = new ApiBusiness(this); //上传处理程序
    /**
     * Meeting id, read from the "mid" preference in initViews and stored with bookmarks, notes and
     * sync data.
     */
    private String mid = ""; //会议编号
    /**
     * Current note batch, read from the database (stays 0 when none is stored) and incremented
     * once for every exit that has pending notes.
     */
    private int noteBatch = 0; //笔记批次
    ImageView syncImage;
    private BookmarkAdapter bookmarkAdapter;//书签适配器:
    ImageView orientationImage;
    /**
     * The single stroke loader reused for every reload; its run method is synchronized, so two
     * runs queued on the two-thread executor still execute one after the other.
     */
    private PaintDataLoader paintLoader = new PaintDataLoader();//画笔数据加载:
    /**
     * File extension from the "fileType" extra; selects the converter config key and is sent in
     * sync data.
     */
    private String fileType = "";
    /**
     * Converter setting read from config.cfg for the file type and passed to the pager adapter.
     */
    private String convertFormat = "";
    private String baseUrl = "";
    /**
     * Two worker threads, used only to run PaintDataLoader.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);//线程池
    /**
     * -2 until sync starts, then 0; it travels as the "screenID" extra of the local-paint upload
     * broadcast.
     */
    private int screenId = -2; //需要发送到指定分屏:
    Calendar calendar;
    private String fileName = "";
    /**
     * Gate for the sync button, maintained by SyncEventListener; while false the button only shows
     * the connecting toast.
     */
    private boolean serverConnected = true; //服务器连接状态:
    private TextView syncStatusText;
    private TextView fileNameText;
    /**
     * Created with the activity, so its messages run on the main thread; background callbacks send
     * it codes to get UI work done.
     */
    private MessageHandler handler = new MessageHandler();
    /**
     * Target screens for sync; the sync button and startSyncRequest set it to "0" and "1", which
     * join to "0,1".
     */
    private List<String> selectedScreenIds = new ArrayList<String>(); //已选的分屏Id:
    /**
     * Comma-joined screen ids sent in sync data; when empty, buildSyncMatrix and sendSyncEnd join
     * selectedScreenIds instead. Cleared whenever sync ends.
     */
    private String screenIdsText = "";
    /**
     * Incoming sync requests appended by refreshSyncQuest and listed by showServerPopup; emptied
     * when that popup is closed through its close text or handler code 10.
     */
    private List<SyncData> serverRequests = new ArrayList<SyncData>(); //同屏请求
    /**
     * Last non-zero scale and x offset from the display matrix; kept when the matrix reports zero
     * scale, so sync data still carries the previous values.
     */
    private float scaleX = 0f; //放大倍率
    private float scaleY = 0f;
    private float offsetX = 0f;
    /**
     * Page count from the "fileNum" extra; bounds every page move, the seek bar and the arrows.
     */
    private int fileCount = 0;
    /**
     * Launch mode from the "type" extra: "1" and "2" open already syncing ("2" also offers to
     * upload local strokes), "3" requests sync at once, and restartWithFile relaunches with "3" or
     * "4".
     */
    private String openType = "";
    private String convertName = "";
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    private final int requestCode = 1; //权限请求代码:
    /**
     * In-memory copy of this file's bookmarks, loaded in onCreate and kept in step with every
     * insert and delete.
     */
    private List<FileBookmark> bookmarks = new ArrayList<FileBookmark>();
    /**
     * Flipped by the orientation button; while true the next press requests portrait, while false
     * it requests landscape.
     */
    private boolean portrait = true;

    /**
     * Folder that merged page images go to, set by prepareMergeDir; uploadPaintData only
     * broadcasts when it is non-empty.
     */
    String tempPaintPath = "";
    private int penColorIndex = 2; //0:黑 1:黄 2:红 3:绿
    private int penWidthIndex = 0; //0:小 1:中 2:橡皮擦
    /**
     * Strokes of the current page; PaintDataLoader clears and refills it on each run.
     */
    public static List<StrokeRecord> paintRows = new CopyOnWriteArrayList<StrokeRecord>(); //笔迹数据:
    public static int networkState = -1; //网络状态 0:无连接 1:有线或无线

    /**
     * Last composited page from mergeLayers, kept so onDestroy can recycle it.
     */
    private Bitmap mergedBitmap;
    private String pendingUrlValue = "";
    /**
     * Sync on/off flag. Being static, it outlives one instance, which is why onCreate resets it.
     */
    public static boolean syncingValue = false;
    /**
     * Sample size of the current page, recomputed on each selection and stored with new notes.
     */
    public static int sampleSize = 1;
    /**
     * True while no drawing canvas is on screen.
     */
    public static boolean canvasHidden = true;
    private String docId;
    private String currentUserId;
    private int dialogWidth;
    private int dialogHeight;
    private LinearLayout penToolLayout;
    private View penToolView;
    private ImageView penOneImage;
    private ImageView penTwoImage;
    private ImageView canvasClearImage;
    private ImageView penThreeImage;
    private ImageView yellowPenImage;
    private ImageView blackPenImage;
    private ImageView redPenImage;
    private ImageView greenPenImage;
    private ImageView toolStopImage;
    private ImageView toolClearImage;
    private ImageView toolOpenImage;
    private TextView bookmarkNameText;
    /**
     * Relative folder passed to DataBaseManager.open; first used for the main database and then
     * for the per-document one.
     */
    String dbFolder;
    /**
     * Id of the meeting secretary; when it equals the current user, or controlType is "3", the
     * sync button starts sync instead of sending a request.
     */
    private String compereId;

    /**
     * Setup order matters: requestStoragePermission creates pageTracker before loadImages uses it,
     * initDatabases creates notationTableDao before the sync branch counts strokes, and
     * initPenToolbar runs after that branch so the sync icon and label match syncingValue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ImageBrowseActivity",  "onCreate");
        // Registers the @Subscriber methods below; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts receiving TCP events such as login, errors and sync replies through
        // SyncEventListener.
        registerSyncListener();
        // Secretary of the meeting stored in the "mid" preference; compared with the user id to
        // choose between starting and requesting sync.
        compereId = meetingDb.getMeetingSecretary(ProtocolUtil.getPreference(ImageBrowseActivity.this,"mid"));
        Intent intent =getIntent();
        docId = intent.getExtras().getString("doc_id");
        openType = intent.getExtras().getString("type");
        fileName = intent.getExtras().getString("fileName");
        fileCount = intent.getExtras().getInt("fileNum");
        fileType = intent.getExtras().getString("fileType");
        currentUserId = App.loadUuid();
        // The seek bar maps progress 0..max onto page indexes, so 5 pages give max 4; a single
        // page has nothing to seek.
        if(fileCount > 1){
            pageSeekBar.setMax(fileCount - 1);
        }else{
            pageSeekBar.setVisibility(View.GONE);
        }

        // Dialog sizes come from dimension resources, rounded to whole pixels.
        dialogWidth = Math.round(getResources().getDimension(R.dimen.dp_230));
        dialogHeight = Math.round(getResources().getDimension(R.dimen.dp_160));
        tipDialogWidth = Math.round(getResources().getDimension(R.dimen.dp_230));
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        IntentFilter filter = new IntentFilter();
        filter.addAction("showCanvas");
        filter.addAction("sendSyncMatrix");
        registerReceiver(imageReceiver, filter);
        requestStoragePermission();
        //监听器
        setupListeners();
        /**
         * 使用最大内存的1/16作为缓存空间。
         */
        cacheSize = (int) Runtime.getRuntime().maxMemory() / 16;
        Log.e("Tag", currentPage + "缓存内存~~" + cacheSize);
        pageTracker.loadImages();
        // The static flag may still be true from an earlier instance, so it starts false and only
        // the launch type below turns it on.
        syncingValue = false;
        initDatabases();
        //接收到同屏开启信息
        if (openType.equals("1") || openType.equals("2")) {
            // Screen ids the sync was opened for, reused by buildSyncMatrix and sendSyncEnd.
            screenIdsText = intent.getExtras().getString("screenId");
            Log.e("tag", "imageBrowseSync1" + screenIdsText);
            if (openType.equals("2")) {
                // With type "2", any stored strokes for this document and user bring up the
                // local-paint upload prompt.
                if (notationTableDao.countStrokes(docId, currentUserId, "0") > 0) {
                    showLocalPaintDialog();
                }
            }
            //同屏开启
            syncingValue = true;
            screenId = 0;
            int pageNum = intent.getExtras().getInt("pagenum");
            // The requested page is applied only when it lies inside the document; the log shows
            // whether the pager adapter exists yet.
            if (viewPager != null && fileCount > pageNum) {
                currentPage = pageNum;
                viewPager.setCurrentItem(currentPage);
                Log.e("tag", (pageAdapter == null) + "页数" + currentPage);
            }
            // The refreshMatrix subscriber waits 500 ms on a background thread and then sends the
            // current display matrix to the server.
            EventBus.getDefault().post("", "refreshMatrix");
        }
        if (openType.equals("3")) {
            // Type "3" asks for sync without a dialog, and only when a network is up.
            if (checkNetworkState() == 1) {
                startSyncRequest();//自动向服务器请求同屏
            }
        }
        initPenToolbar();
        //查询缓存的书签
        meetingDb.queryFileBookmarks(docId, currentUserId, mid, bookmarks);
        // Turns the bookmark button on when a saved bookmark matches the starting page; setChecked
        // here is not a press, so nothing is written.
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).page == currentPage) {
                bookmarkToggle.setChecked(true);
            }
        }
    }

    /**
     * Empty hook run at the end of onResume.
     */
    public void onResumeHook() {

    }

    /**
     * Builds the file list once: later calls see fileAdapter set and do nothing, while a null
     * topic result leaves it unset so the query runs again next time. Every group is expanded
     * after the adapter is set.
     */
    private void queryTopicsForFiles(String mid) {
        if (fileAdapter == null) {
            //得到当前帐号的会议信息和文件和会议分组
            MeetingTopic[] topics = meetingDb.queryTopics(mid, currentUserId, docId);

            if (topics != null) {
                fileAdapter = new MeetingFilesAdapter(currentUserId, // uuid
                        topics, // 组
                        ImageBrowseActivity.this,//context
                        1);
                fileExpandList.setAdapter(fileAdapter);
                for(int i = 0; i < topics.length; i ++){
                    fileExpandList.expandGroup(i);
                }
            }

        }
    }

    /*
    * 显示书签列表*/
    private void showBookmarks() {
        // Mode 1 tells the shared list's click handler that the items are bookmarks, which jump to
        // their page.
        hideMenus();
        helpMenuLayout.setVisibility(View.VISIBLE);
        bookmarkAdapter = new BookmarkAdapter(
                1, bookmarks);
        bookmarkListView.setAdapter(bookmarkAdapter);
    }

    /***
     * 隐藏虚拟按键
     */
    protected void hideSystemBars() {
        // Below API 19 the value View.GONE is passed as the visibility flags; from 19 on, sticky
        // immersive fullscreen hides the status and navigation bars. Reapplied on every focus gain
        // and on resume.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemBars();
    }

    /**
     * contentFrame and rootView refer to the same frame: the first hosts the drawing canvas, the
     * second anchors the sync-request popup.
     */
    @Override
    protected void initViews() {
        contentFrame = findViewById(R.id.frameLayout);
        fileNameText = findViewById(R.id.tv_file_name);
        rootView = findViewById(R.id.frameLayout);
        mid = ProtocolUtil.getPreference(ImageBrowseActivity.this, "mid");
        lastPageImage = findViewById(R.id.img_last_page); //上页
        pageSeekBar = findViewById(R.id.seek_bar);
        nextPageImage = findViewById(R.id.img_next_page); //下页
        notesImage = findViewById(R.id.img_file_notes); //笔记
        bookmarkToggle = findViewById(R.id.img_file_bookmark); //书签
        rightToolLayout = findViewById(R.id.linear_right_tool);
        viewPager = findViewById(R.id.viewPager);
        topMenuLayout = findViewById(R.id.linear_top_menu); //菜单
        helpMenuLayout = findViewById(R.id.linear_help_menu); //帮助菜单
        pageIndicatorText = findViewById(R.id.hint);
        syncStatusText = findViewById(R.id.tv_sync_status); //同步状态
        fileExpandList = findViewById(R.id.expand_file_list);
        openToolsImage = findViewById(R.id.img_open_tools);
        //书签与笔记列表
        bookmarkListView = findViewById(R.id.recycler_view_bookmark);
        bookmarkTab = findViewById(R.id.tv_bookmark); //书签
        notationTab = findViewById(R.id.tv_user_write);
        clearBookmarkText = findViewById(R.id.tv_clear_bookmark); //清除书签
        closeMenuText = findViewById(R.id.tv_close_menu); //关闭菜单
        fileListLayout = findViewById(R.id.linear_flie_list);
        bookmarkNameText = findViewById(R.id.tv_bookmark_name);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_browse;
    }
    /*
    *
    * 设置按钮监听器:
    */
    private void setupListeners(){
        // Base HTTP address built from the app's server host and HTTP port settings.
        baseUrl = "http://" + App.serverIp + ":" + App.serverHttp + "/";
        lastPageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored on the first page; a page move makes the pager call onPageSelected,
                // which updates currentPage.
                if(fileCount > 0 && currentPage > 0){
                    viewPager.setCurrentItem(currentPage - 1);
                }
            }
        });
        nextPageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 5 pages the button does nothing on index 4.
                if(fileCount > 0 && currentPage < fileCount - 1){
                    viewPager.setCurrentItem(currentPage + 1);
                }
            }
        });
        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // One list shows either bookmarks or notes: mode 1 jumps to the bookmark's page
                // when it differs and exists, anything else opens the note editor for that note's
                // page.
                if (bookmarkAdapter.getMode() == 1) {
                    //如果当前的书签不是当前界面 就跳到响应页面
                    FileBookmark bookmark = bookmarks.get(i);
                    int page = bookmarks.get(i).page;
                    if (bookmark != null && page != currentPage) {
                        if (page < fileCount)
                            viewPager.setCurrentItem(page);
                    }
                } else {
                    int page = notations.get(i).pageIndex;
                    showNotationDialog(page);
                }
                hideMenus();
            }
        });
        notationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notationTab.setBackgroundResource(R.color.new_image_browse_help_btn1);
                bookmarkTab.setBackgroundResource(R.color.new_image_browse_help_btn2);
                bookmarkNameText.setText("注 释");
                showNotesList();
            }
        });


        clearBookmarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });
        closeMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });
        bookmarkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notationTab.setBackgroundResource(R.color.new_image_browse_help_btn2);
                bookmarkTab.setBackgroundResource(R.color.new_image_browse_help_btn1);
                bookmarkNameText.setText("书 签");
                showBookmarks();
            }
        });

        notesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                showNotationDialog(currentPage);
            }
        });
        // Only user presses change data, because onCreate and onPageSelected call setChecked to
        // mirror the page and would otherwise insert or delete bookmarks.
        bookmarkToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    hideMenus();
                    if (calendar == null)
                        calendar = Calendar.getInstance();
                    if (b) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar months start at 0, so one is added.
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int date = calendar.get(Calendar.DATE);
                        //添加书签
                        FileBookmark bookmark = new FileBookmark();
                        bookmark.fileId = docId;
                        bookmark.mid = mid;
                        bookmark.page = currentPage;
                        // The label uses the 1-based page number: index 2 is labelled with
                        // ChineseNumber.toChinese(3).
                        bookmark.content = "书签" + ChineseNumber.toChinese(currentPage + 1);
                        bookmark.uid = currentUserId;
                        // The date part is zero-padded, so month 3 becomes "03", and the clock
                        // part follows timeFormat.
                        bookmark.time = formatTwoDigits(year) + "-" + formatTwoDigits(month)
                                + "-" + formatTwoDigits(date) + " " + DateFormat.format(timeFormat, calendar).toString();
                        bookmark.type = "fileBookmark";
                        // Written to the database first, then mirrored into the in-memory list
                        // used by onPageSelected and the bookmark list.
                        meetingDb.insertFileBookmark(bookmark);
                        bookmarks.add(bookmark);
                        ToastUtil.showToast(ImageBrowseActivity.this, "已添加为书签");
                    } else {
                        // Deletes by document, user and page number as text, then drops the
                        // in-memory bookmarks for the page.
                        meetingDb.deleteBookmark(docId, currentUserId, String.valueOf(currentPage));
                        for (int i = 0; i < bookmarks.size(); i++) {
                            if (bookmarks.get(i).page == currentPage) {
                                bookmarks.remove(i);
                            }
                        }
                        ToastUtil.showToast(ImageBrowseActivity.this, "已取消书签");
                    }

                }
            }
        });
        // A downloaded file with another extension opens in an external app, a "dtq" file reopens
        // this activity on that document, and a file not yet downloaded only shows the wait toast.
        fileExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.e("tg", "filesAdapter" + (fileAdapter != null));
                if (fileAdapter != null) {
                    MeetingDoc doc = (MeetingDoc) fileAdapter.getChild(groupPosition, childPosition);
                    String downloadStatus = meetingDb.getDocDownloadStatus(doc.id);
                    // Only download status "1" lets the file open.
                    if (downloadStatus.equals("1")) {
                        Log.e("tg", "filesAdapter~" + downloadStatus);
                        // The extension is the text after the last dot of the download URL, e.g.
                        // "files/minutes.dtq" gives "dtq"; the comparison ignores case.
                        String fileNameType = doc.downloadUrl.substring(doc.downloadUrl.lastIndexOf(".") +
                                1, doc.downloadUrl.length());
                        if (!fileNameType.toLowerCase().equals("dtq")) {
                            File file = new File(doc.locatePath);
                            if (file.exists() && file.isFile()) {
                                try {
                                    startActivity(FileUtils
                                            .getOpenFileIntent(ImageBrowseActivity.this, doc.locatePath));
                                    // While syncing, other screens are told which file was opened,
                                    // as type "3" with its file id inside a format1014 message.
                                    if (syncingValue) {
                                        JSONObject dataObj = new JSONObject();
                                        try {
                                            dataObj.put("type", "3");
                                            dataObj.put("fileId", doc.id);
                                            EventBus.getDefault().post(ProtocolUtil.format1014(dataObj), "sendServerData");
                                        } catch (JSONException e) {

                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(ImageBrowseActivity.this, "未找到可打开该文件的程序！");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else {
                            String openType = "4";
                            //文件下载类型在不同的情况下查找地址
                            int fileNum = Integer.parseInt(doc.file_convert_num);
                            String filePath = doc.locatePath;
                            // Sets filePrefix only when a matching page file is found; otherwise
                            // the earlier value is used.
                            extractFilePrefix(filePath, doc.file_convert_name);
                            Log.e("tg", "filesAdapter~~" + filePrefix);
                            if (!ProtocolUtil.isEmptyString(filePrefix)) {
                                // A running sync is carried into the new instance as type "3",
                                // which requests sync again from onCreate.
                                if (syncingValue) {
                                    openType = "3";
                                }
                                restartWithFile(filePrefix, doc.file_name, doc.id,
                                        openType, doc.file_type, fileNum);
                            }
                        }
                    } else {
                        ToastUtil.showToast(ImageBrowseActivity.this, "文件正在下载,请稍后...");
                    }
                        fileListLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });

        fileListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });
        helpMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });
        // The canvas is sized from the current page's cached bitmap, so that bitmap must be
        // present; an overlay permission is also needed because the pen toolbar is added through
        // WindowManager.
        openToolsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                * 打开浮动画笔工具栏*/
                if (bitmapCache.get(String.valueOf(currentPage)) != null) {
                    int bitmapWidth = bitmapCache.get(String.valueOf(currentPage)).getWidth();
                    int bitmapHeight = bitmapCache.get(String.valueOf(currentPage)).getHeight();
                    // A zero-sized cached bitmap aborts with the retry toast.
                    if (bitmapWidth == 0 || bitmapHeight == 0) {
                        toggleToolbar();
                        ToastUtil.showToast(ImageBrowseActivity.this, "操作失败，请重试！");
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Without overlay permission only the settings screen opens; the user taps
                        // again after granting it.
                        if (!Settings.canDrawOverlays(ImageBrowseActivity.this)) {
                            ToastUtil.showToast(ImageBrowseActivity.this, "请您开启悬浮窗权限！");
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            return;
                        } else {
                            Log.e("tag", "悬浮窗权限申请成功");
                            canvasView = new CanvasView(ImageBrowseActivity.this, mid,
                                    screenWidth, screenHeight, bitmapWidth, bitmapHeight, notationTableDao, docId, currentUserId, currentPage, screenIdsText);
                            contentFrame.addView(canvasView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            // Resetting toolsShown makes the next toggleToolbar call bring the
                            // menus back.
                            toolsShown = false;
                            canvasHidden = false;
                            rightToolLayout.setVisibility(View.GONE);
                            pageSeekBar.setVisibility(View.GONE);
                            topMenuLayout.setVisibility(View.GONE);
                            fileListLayout.setVisibility(View.GONE);
                            // The toolbar window docks bottom right; initPenToolbar's default is
                            // left and vertically centred.
                            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            windowManager.addView(penToolView, layoutParams);
                            openToolsImage.setVisibility(View.GONE);
                        }
                    } else {
                        canvasView = new CanvasView(ImageBrowseActivity.this, mid,
                                screenWidth, screenHeight, bitmapWidth, bitmapHeight, notationTableDao, docId, currentUserId, currentPage, screenIdsText);
                        contentFrame.addView(canvasView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        toolsShown = false;
                        canvasHidden = false;
                        rightToolLayout.setVisibility(View.GONE);
                        pageSeekBar.setVisibility(View.GONE);
                        topMenuLayout.setVisibility(View.GONE);
                        fileListLayout.setVisibility(View.GONE);
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        windowManager.addView(penToolView, layoutParams);
                        openToolsImage.setVisibility(View.GONE);
                    }

                    // Every opening starts with the small red pen: width 5, drawing mode 0 (the
                    // eraser sets mode 1), matching penColorIndex 2.
                    penWidthIndex = 0;
                    updatePenSelection(0);
                    selectPenColor(2);
                    toolClearImage.setImageResource(R.mipmap.rubber_clear);
                    canvasView.setPenWidth(5);
                    canvasView.setMode(0);
                    canvasView.setPenColor(Color.RED);
                } else {
                    ToastUtil.showToast(ImageBrowseActivity.this, "操作失败，请重试！");
                }
                // Leads to handler code 29, which asks the adapter to redraw the current page's
                // strokes.
                EventBus.getDefault().post("", "refreshPhoto");
            }
        });
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The shown page number is progress + 1, e.g. progress 0 of 12 pages shows "1/12".
                pageIndicatorText.setText((progress + 1) + "/" + fileCount);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setMax keeps progress at or below fileCount - 1, so the jump always stays in
                // range.
                if(seekBar.getProgress() <= fileCount){
                    viewPager.setCurrentItem(seekBar.getProgress());
                }
            }
        });
    }

    /*
    * 显示注释列表*/
    private void showNotesList() {
        // The notes list uses the one-argument adapter; the item click handler treats any mode
        // other than 1 as notes.
        hideMenus();
        helpMenuLayout.setVisibility(View.VISIBLE);
        bookmarkAdapter = new BookmarkAdapter(notations);
        bookmarkListView.setAdapter(bookmarkAdapter);
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 stays "12"; only one-character values are padded.
     */
    private String formatTwoDigits(int num) {
        String oldNum = num + "";
        if (oldNum.length() == 1)
            return "0" + num;
        return oldNum;
    }

    /**
     * Replaces this screen with a fresh instance on another document: finish first, then start
     * with the prefix under "images" plus the id, name, type, extension and page count that
     * onCreate reads. No "pagenum" or "screenId" is passed.
     */
    private void restartWithFile(String path, String fileName, String id, String type, String fileFormat, int fileNum) {
        Intent intent = new Intent(ImageBrowseActivity.this, ImageBrowseActivity.class);
        intent.putExtra("images", path);
        Bundle bundle = new Bundle();
        bundle.putString("doc_id", id);
        bundle.putString("is_collection", "0");
        bundle.putString("fileName", fileName);
        bundle.putString("type", type);
        bundle.putString("fileType", fileFormat);
        bundle.putInt("fileNum", fileNum);
        intent.putExtras(bundle);
        finish();
        startActivity(intent);
    }

    /**
     * Registers at most once; unregisterSyncListener clears the field so registering works again
     * afterwards.
     */
    public void registerSyncListener() {
        if (syncListener == null) {
            syncListener = new SyncEventListener();
            TcpSocketManager.getInstance().addListener(syncListener);
        }
    }
    /**
     * 　获取文件前缀
     */
    private boolean extractFilePrefix(String filePath, String fileName) {
        // The folder is the path up to its last dot, e.g. "/sdcard/a.b/report.zip" gives
        // "/sdcard/a.b/report", the folder the document was unzipped into. An empty path or a
        // missing folder leaves filePrefix unchanged.
        if (!ProtocolUtil.isEmptyString(filePath)) {
            StringTokenizer st = new StringTokenizer(filePath, ".");
            if (st.hasMoreElements()) {
                File folder = new File(filePath.substring(0, filePath.lastIndexOf(".")));

                if (folder.exists()) {
                    scanForFile(folder, fileName);
                }
            }
        }
        // Always true; callers read filePrefix instead.
        return true;
    }

    /**
     * Depth-first search that skips directories whose path contains "/.". The first file whose
     * name contains both fileName and "_" gives the prefix up to and including its last
     * underscore, e.g. "/d/conv/conv_3.png" gives "/d/conv/conv_". The break ends only the current
     * directory level, so a later match in a parent directory overwrites one found in a
     * subdirectory.
     */
    private void scanForFile(File parent, String fileName) {
        Log.e("ImageBrowseActivity", "执行获取文件！");
        File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.getPath().indexOf("/.") == -1) {
                    scanForFile(file, fileName);
                } else if (file.isFile() && file.getName().contains(fileName)
                        && file.getName().contains("_")) {
                    String path = file.getPath();
                    // 找到了文件,则获取文件夹,缓存文件夹名称
                    filePrefix = path.substring(0, path.lastIndexOf("_"))
                            + "_";
                    break;
                }
            }
        }
    }

    /**
     * Idempotent removal of the TCP listener; called from onDestroy.
     */
    public void unregisterSyncListener() {
        if (syncListener != null) {
            TcpSocketManager.getInstance().removeListener(syncListener);
            syncListener = null;
        }
    }

    /**
     * Runs on an EventBus worker thread. When the pushed message names the current user as
     * "compereid" and this activity is on top, the raw JSON and its "msg" object go to handler
     * code 35, which shows the accept dialog on the main thread.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "pushSyncData")
    public void pushSyncData(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            JSONObject msgObj = obj.getJSONObject("msg");
            String compereIdValue = msgObj.getString("compereid");
            if (compereIdValue.equals(currentUserId) && ProtocolUtil.isTopActivity("ImageBrowseActivity", this)) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("jsonData", content);
                bundle.putString("msg", msgObj.toString());
                msg.setData(bundle);
                msg.what = 35;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns one incoming sync request into a SyncData and queues it. Every listed key must be
     * present in "para"; otherwise the JSONException is logged and nothing is queued. Handler code
     * -7 then shows the list.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshSyncQuest")
    public void refreshSyncQuest(String messageData) {
        try {
            JSONObject dataObj = new JSONObject(messageData);
            JSONObject msgObj = dataObj.getJSONObject("para");
            SyncData data = new SyncData();
            data.compereid = msgObj.getString("compereid");
            data.centralpoint_x = msgObj
                    .getString("centralpoint_x");
            data.centralpoint_y = msgObj
                    .getString("centralpoint_y");
            data.fileId = msgObj
                    .getString("fileId");
            data.fileName = msgObj
                    .getString("fileName");
            data.pagenum = msgObj.getString("pagenum");
            data.userName = msgObj.getString("username");
            data.screenId = msgObj
                    .getString("screenId");
            data.zoom = msgObj
                    .getString("zoom");
            data.scaleX = msgObj
                    .getString("scaleX");
            data.scaleY = msgObj
                    .getString("scaleY");
            data.offsetX = msgObj
                    .getString("offsetX");
            data.offsetY = msgObj
                    .getString("offsetY");
            data.fileType = msgObj
                    .getString("fileType");
            serverRequests.add(data);

            handler.sendEmptyMessage(-7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
* 刷新画笔数据
* */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshPhoto")
    public void refreshPhoto(String message) {
        //刷新分页画笔
        handler.sendEmptyMessage(29);
    }

    /**
     * Handler code -15 runs toggleToolbar on the main thread.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "showCanvasTools")
    public void showCanvasTools(String message) {
        //显示工具条
        handler.sendEmptyMessage(-15);
    }

    /**
     * Updates the shared networkState and returns it: 1 when an active network is available, 0
     * otherwise.
     */
    public int checkNetworkState() {
        if (isNetworkAvailable(ImageBrowseActivity.this)) {
            networkState = 1;
        } else {
            networkState = 0;
        }
        return networkState;
    }

    /**
     * False for a null context or when there is no active network.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = mgr.getActiveNetworkInfo();
            if (activeInfo != null) {
                return activeInfo.isAvailable();
            }
        }
        return false;
    }
    /**
     * Opens two databases, "databases" for note text and batches and "databases/<user id>/<doc
     * id>" for strokes, creating the tables in each, then queues the first stroke load for the
     * current page.
     */
    private void initDatabases(){
        dbFolder = "databases";
        //初始化主要数据库
        mainDb.open(this, dbFolder);
        new LoadingCreateDataTable().makeTable(this, mainDb); // 初始化数据表
        notationInfoDao = new UsrNotationInfoImpl(mainDb.createWriteSQLite());
        // The old list is emptied before the DAO result takes its place.
        notations.clear();
        notations = notationInfoDao.notationTexts(docId, currentUserId);
        Log.e("ImageBrowseActivity", docId + "DOC" + mid + "x" + notations.size());
        // The stored batch must be non-empty to be read; a non-numeric value throws here.
        if (!ProtocolUtil.isEmptyString(notationInfoDao.getNotationBatch(currentUserId, mid, docId))) {
            noteBatch = Integer.parseInt(notationInfoDao
                    .getNotationBatch(currentUserId, mid, docId));
            Log.e("ImageBrowseActivity", "成功" + noteBatch);
        }
        dbFolder = "databases/" + currentUserId + "/" + docId;
        //初始化笔记数据库
        noteDb.open(this, dbFolder);
        // 初始化数据表
        new LoadingCreateDataTable().makeTable(this, noteDb);
        notationTableDao = new NotationTableDaoImpl(noteDb);
        Log.e("tag", notations.size() + "数据读取成功" + paintRows.size());
        // Queued only after notationTableDao exists, because PaintDataLoader returns at once while
        // it is null.
        executor.execute(paintLoader);
    }

    /**
     * Only logs the new orientation; the portrait branch does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("tag", "Log onConfigurationChanged" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Inflates the floating pen toolbar, sends its pen, color, clear, stop, open and eraser
     * buttons to this activity's onClick, and prepares overlay parameters: application-overlay
     * type from API 26, phone type before. FLAG_NOT_FOCUSABLE keeps key input with the activity.
     * toggleToolbar calls this again whenever windowManager is null, which re-inflates and rewires
     * the top bar.
     */
    private void initPenToolbar() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater toolInflater = LayoutInflater.from(ImageBrowseActivity.this);
        penToolView = toolInflater.inflate(R.layout.pen_tool, null);
        penOneImage = penToolView.findViewById(R.id.img_pen_one);
        penTwoImage = penToolView.findViewById(R.id.img_pen_two);
        canvasClearImage = penToolView.findViewById(R.id.img_canvas_clear);
        penThreeImage = penToolView.findViewById(R.id.img_pen_three);
        yellowPenImage = penToolView.findViewById(R.id.img_pen_yellow);
        blackPenImage = penToolView.findViewById(R.id.img_pen_black);
        redPenImage = penToolView.findViewById(R.id.img_pen_red);
        greenPenImage = penToolView.findViewById(R.id.img_pen_green);
        toolStopImage = penToolView.findViewById(R.id.img_tool_stop);
        toolOpenImage = penToolView.findViewById(R.id.img_tool_open);
        toolClearImage = penToolView.findViewById(R.id.img_tool_clear);
        penToolLayout = penToolView.findViewById(R.id.linear_pen_tool);
        penOneImage.setOnClickListener(this);
        penTwoImage.setOnClickListener(this);
        canvasClearImage.setOnClickListener(this);
        penThreeImage.setOnClickListener(this);
        yellowPenImage.setOnClickListener(this);
        blackPenImage.setOnClickListener(this);
        redPenImage.setOnClickListener(this);
        greenPenImage.setOnClickListener(this);
        toolStopImage.setOnClickListener(this);
        toolOpenImage.setOnClickListener(this);
        toolClearImage.setOnClickListener(this);
        layoutParams = new android.view.WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        setupTopBar(rightToolLayout);
    }
    /**
     * Queues a stroke reload and, in finally, always posts code 29 so the pager redraws even when
     * queuing throws.
     */
    private synchronized void refreshPaint(int what){

        try{
            if(paintLoader != null){
                executor.execute(paintLoader);
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            handler.sendEmptyMessage(29);
        }
    }

    /**
     * Wires the top bar inside the given view (rightToolLayout): home, file list, orientation,
     * sync and page jump, and sets the sync icon and label from syncingValue.
     */
    private void setupTopBar(View contentView) {
        ImageView homeImg = contentView.findViewById(R.id.image_home);
        ImageView commentImg = contentView.findViewById(R.id.pen_comment);
        //返回首页
        homeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While syncing, leaving asks to end sync first (dialog mode 1); otherwise merged
                // strokes are announced for upload and the activity exits.
                if (syncingValue) {
                    showEndSyncDialog(1);
                }
                else {
                    uploadPaintData();
                    finishWithSync();
                }
                Log.e("tag", "关闭文稿0" + tempPaintPath);
            }
        });
        //文件标注界面
        commentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                fileListLayout.setVisibility(View.VISIBLE);
                // The file adapter is built on the first open only.
                queryTopicsForFiles(mid);
            }
        });
        //同屏操作
        syncImage = contentView.findViewById(R.id.img_sync_screen);
        orientationImage = contentView.findViewById(R.id.img_screen_orientation);
        orientationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The orientation cannot change while syncing.
                toggleToolbar();
                if (!syncingValue) {
                    if (portrait) {
                        portrait = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        portrait = true;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        });
        String controlType = ProtocolUtil.getPreference(ImageBrowseActivity.this,"controlType");
        // Users who are neither the secretary nor controlType "3" get the request-sync label;
        // everyone else gets the start-sync label.
        if (!compereId.equals(currentUserId)&&!controlType.equals("3")) {
            syncStatusText.setText("申请同屏");
        } else {
            syncStatusText.setText("发起同屏");
        }
        syncImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Landscape and the toolbar toggle happen before any checks, so they happen even
                // when the server is not connected.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                toggleToolbar();
                if (serverConnected) {
                    if (!syncingValue) {
                        if (checkNetworkState() == 0) {
                            ToastUtil.showToast(ImageBrowseActivity.this, "网络未连接，无法发起同屏！");
                        } else {
                            // Targets are always screens "0" and "1", giving screenIdsText "0,1".
                            selectedScreenIds.clear();
                            selectedScreenIds.add("0");
                            selectedScreenIds.add("1");
                            screenIdsText = "";
                            for (int k = 0; k < selectedScreenIds.size(); k++) {
                                if (k != selectedScreenIds.size() - 1) {
                                    screenIdsText += selectedScreenIds.get(k) + ",";
                                } else {
                                    screenIdsText += selectedScreenIds.get(k);
                                }
                            }
                            Log.e("tag", "secretaryScreenId" + screenIdsText);
                            String controlTypeValue = ProtocolUtil.getPreference(ImageBrowseActivity.this,"controlType");
                            Log.e("tag", controlTypeValue + "secretaryScreenId" + screenIdsText);
                            // The secretary or controlType "3" confirm and start sync (type 0);
                            // everyone else confirms and sends a request (type 1).
                            if (controlTypeValue.equals("3") ||
                                    (!ProtocolUtil.isEmptyString(compereId) && compereId
                                            .equals(currentUserId))) {
                                showSyncConfirm(0);
                            } else {
                                showSyncConfirm(1);
                            }
                        }

                    } else {
                        // While syncing, the button offers to end sync and stay (mode 0).
                        showEndSyncDialog(0);
                    }
                } else {
                    ToastUtil.showToast(ImageBrowseActivity.this, "正在连接服务器...");
                }
            }
        });
        ImageView pageJumpImg = contentView.findViewById(R.id.page_jump);
        pageJumpImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleToolbar();
                showBookmarks();
            }
        });
        // initPenToolbar runs after onCreate's sync branch, so for types "1" and "2" the stop icon
        // shows from the start; the orientation button is dimmed and disabled while syncing.
        if (syncingValue) {
            syncImage.setImageResource(R.mipmap.stop_sync);
            orientationImage.setAlpha(0.6f);
            orientationImage.setEnabled(false);
            syncStatusText.setText("停止同屏");
        } else {
            syncImage.setImageResource(R.mipmap.sync_send);
            orientationImage.setAlpha(1.0f);
            orientationImage.setEnabled(true);
            if (!compereId.equals(currentUserId)&&!controlType.equals("3")) {
                syncStatusText.setText("申请同屏");
            } else {
                syncStatusText.setText("发起同屏");
            }
        }
    }

    /*
    * 请求同屏
    * */
    private void startSyncRequest(){
        // Automatic request used for type "3": targets screens "0" and "1" and starts sync with no
        // dialog, whatever the user's role.
        selectedScreenIds.clear();
        selectedScreenIds.add("0");
        selectedScreenIds.add("1");
        screenIdsText = "";
        for (int k = 0; k < selectedScreenIds.size(); k++) {
            if (k != selectedScreenIds.size() - 1) {
                screenIdsText += selectedScreenIds.get(k) + ",";
            } else {
                screenIdsText += selectedScreenIds.get(k);
            }
        }
        screenIdsText = "";
        for (int k = 0; k < selectedScreenIds.size(); k++) {
            if (k != selectedScreenIds.size() - 1) {
                screenIdsText += selectedScreenIds.get(k) + ",";
            } else {
                screenIdsText += selectedScreenIds.get(k);
            }
        }
        JSONObject dataObj = buildSyncMatrix();
        startSyncing(dataObj);
    }

    /*
    * 同屏确认
    * 同屏请求确认弹窗*/
    private void showSyncConfirm(final int type) {
        // Back and outside touches can't cancel the dialog, so only its buttons close it. Type 0
        // starts sync here; type 1 posts a format1011 request and waits for an answer.
        final Dialog dialog = new Dialog(ImageBrowseActivity.this, R.style.Custom_Progress);
        LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        View dialogView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.exit_dialog, null);
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        titleView.setText("是否发起同屏？");
        TextView yesView = dialogView.findViewById(R.id.tv_dialog_yes);
        TextView noView = dialogView.findViewById(R.id.tv_dialog_no);
        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject dataObj = buildSyncMatrix();
                if (type == 0) {
                    //发起同屏
                    startSyncing(dataObj);
                } else {
                    //申请同屏
                    EventBus.getDefault().post(ProtocolUtil.format1011(dataObj), "sendServerData");
                    ToastUtil.showToast(ImageBrowseActivity.this, "同屏请求已发送，请等待回应！");
                }
                dialog.dismiss();
            }
        });
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView, dialogLp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends the start sequence in order: format1007Empty, format1007Para and format1012 with -1,
     * then marks sync on, updates the icons if the toolbar exists, and sends format1003 twice with
     * the local-paint prompt between. syncImage is still null when startSyncRequest runs from
     * onCreate, hence the check.
     */
    private void startSyncing(JSONObject dataObj) {
        EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
        EventBus.getDefault().post(ProtocolUtil.format1007Para(dataObj), "sendServerData");
        EventBus.getDefault().post(ProtocolUtil.format1012(dataObj, -1), "sendServerData");
        syncingValue = true;
        if (syncImage != null) {
            syncImage.setImageResource(R.mipmap.stop_sync);
            syncStatusText.setText("停止同屏");
            orientationImage.setAlpha(0.6f);
            orientationImage.setEnabled(false);
        }
        EventBus.getDefault().post(ProtocolUtil.format1003(dataObj), "sendServerData");
        // screenId is set before the prompt because its upload broadcast carries it.
        screenId = 0;
        if (notationTableDao.countStrokes(docId, currentUserId, "0") > 0) {
            showLocalPaintDialog();
        }
        EventBus.getDefault().post(ProtocolUtil.format1003(dataObj), "sendServerData");
        if (pageAdapter != null) {
            // Redraws the current page's strokes once sync is on.
            pageAdapter.refreshNextPage(currentPage);
        }
    }

    /*
    * 显示手动传送画笔批注数据确认弹窗*/
    private void showLocalPaintDialog() {
        // Offers to send this document's stored strokes; "yes" broadcasts "GET_LOCAL_PAINT" with
        // the screen id, file id and screen size for another component to handle.
        final Dialog dialog = new Dialog(ImageBrowseActivity.this, R.style.Custom_Progress);
        LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        View dialogView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.exit_dialog, null);
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        titleView.setText("是否上传本地画笔批注？");
        TextView yesView = dialogView.findViewById(R.id.tv_dialog_yes);
        TextView noView = dialogView.findViewById(R.id.tv_dialog_no);
        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setAction("GET_LOCAL_PAINT");
                intent.putExtra("screenID", String.valueOf(screenId));
                intent.putExtra("fileId", docId);
                intent.putExtra("screenWidth", screenWidth);
                intent.putExtra("screenHeight", screenHeight);
                ImageBrowseActivity.this.sendBroadcast(intent);

                dialog.dismiss();
            }
        });
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView, dialogLp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /*
* 结束同屏*/
    private void showEndSyncDialog(final int what) {
        // Mode 0 (sync button) stops sync and stays, resetting icon, label and orientation button;
        // mode 1 (home button) stops and leaves. "No" in mode 1 still leaves through sendSyncEnd,
        // while "no" in mode 0 only closes the dialog.
        final Dialog dialog = new Dialog(ImageBrowseActivity.this, R.style.Custom_Progress);
        LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        View dialogView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.exit_dialog, null);
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        titleView.setText("是否结束同屏？");
        TextView yesView = dialogView.findViewById(R.id.tv_dialog_yes);
        TextView noView = dialogView.findViewById(R.id.tv_dialog_no);
        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (what == 0) {
                    syncingValue = false;
                    EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                    EventBus.getDefault().post("-1", "imageBrowseSync");
                    screenIdsText = "";
                    syncImage.setImageResource(R.mipmap.sync_send);
                    String controlTypeValue = ProtocolUtil.getPreference(ImageBrowseActivity.this,"controlType");
                    if (!compereId.equals(currentUserId)&&!controlTypeValue.equals("3")) {
                        syncStatusText.setText("申请同屏");
                    } else {
                        syncStatusText.setText("发起同屏");
                    }
                    orientationImage.setAlpha(1.0f);
                    orientationImage.setEnabled(true);
                }
                if (what == 1) {
                    // Leaving this way does not call uploadPaintData, unlike the home path without
                    // sync.
                    EventBus.getDefault().post("-1", "imageBrowseSync");
                    screenIdsText = "";
                    syncingValue = false;
                    EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                    finishWithSync();
                }
                dialog.dismiss();
            }
        });
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (what == 1) {
                    sendSyncEnd();
                    finishWithSync();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView, dialogLp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * 服务器上传画笔
     */
    private synchronized void uploadPaintData() {

        Log.e("tag", "关闭文稿" + tempPaintPath);
        if (!ProtocolUtil.isEmptyString(tempPaintPath)) {
            Intent intent = new Intent();
            intent.setAction("UPLOAD_PAINT_DATA");
            intent.putExtra("fileId", docId);
            intent.putExtra("path", tempPaintPath);
            intent.putExtra("srcPath", App.RES_DIR + currentUserId + "/"
                    + fileName + ".zip");
            ImageBrowseActivity.this.sendBroadcast(intent);
        }

    }

    /**
     * Back while syncing asks whether to end sync, and both answers leave: "yes" through
     * format1007Empty and "-1" on "imageBrowseSync", "cancel" through sendSyncEnd. Without sync,
     * merged strokes are announced for upload first.
     */
    @Override
    public void onBackPressed() {
        if(syncingValue){
            //弹窗提醒
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("同屏进行中，是否结束同屏？");
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    syncingValue = false;
                    EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                    EventBus.getDefault().post("-1", "imageBrowseSync");
                    screenIdsText = "";
                    finishWithSync();
                }
            });
            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendSyncEnd();

                    finishWithSync();
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.show();
        } else {
            uploadPaintData();
            finishWithSync();
        }
    }
    /**
     * 发送同步停止
     */
    private void sendSyncEnd() {
        // 停止网络广播
        JSONObject obj = new JSONObject();
        // Posts a JSON object with the target screens, file id and page on "imageBrowseSync" and
        // clears the sync flag. Screens come from screenIdsText, or from selectedScreenIds joined
        // with commas when it is empty. When building the JSON fails, the partly filled object is
        // still posted.
        try {
            if (!ProtocolUtil.isEmptyString(screenIdsText)) {
                obj.put("screenId",
                        screenIdsText);
            } else {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < selectedScreenIds
                        .size(); i++) {
                    if (i != selectedScreenIds
                            .size() - 1) {
                        buffer.append(selectedScreenIds.get(i) + ",");
                    } else {
                        buffer.append(selectedScreenIds.get(i));
                    }
                }
                obj.put("screenId", buffer.toString());
            }

            obj.put("fileId", docId);
            obj.put("page", currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        syncingValue = false;
        EventBus.getDefault().post(obj.toString(), "imageBrowseSync");
    }
    /**
     * pageTracker is created here rather than in onCreate, so this call must come before
     * pageTracker.loadImages.
     */
    public void requestStoragePermission() {
        pageTracker = new ImageLoader(ImageBrowseActivity.this);
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asks for external storage write access when not granted; the answer arrives in
        // onRequestPermissionsResult under requestCode 1.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to requestCode 1 are handled: a granted SYSTEM_ALERT_WINDOW in the first
        // slot is logged, and every other outcome shows the toast.
        if (requestCode == this.requestCode) {
            if (permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("tag", "权限请求成功！");
            } else {
                ToastUtil.showToast(ImageBrowseActivity.this, "权限请求成功！");
            }
        }
    }

    /**
     * Loads the current page's strokes on the executor: run clears paintRows and passes itself to
     * findStrokes as the callback, findRow appends each row it receives, and rowsFound posts
     * "getPaintData", which becomes handler code -5. The note list is reloaded too. currentPage is
     * read when run starts, so a reload queued for an old page loads the newest one.
     */
    private class PaintDataLoader implements Runnable, IFindPurpose {

        @Override
        public synchronized void run() {
            if (notationTableDao == null) {
                return;
            }

            // paintRows is public and static, so it is recreated if it was set to null.
            if (paintRows == null) {
                paintRows = new CopyOnWriteArrayList<StrokeRecord>();
            } else {
                paintRows.clear();
            }
            // 更新当前页面的笔迹变更
            notationTableDao.findStrokes(docId, currentPage, currentUserId,
                    this);
            if (notationInfoDao != null) {
                notations = notationInfoDao.notationTexts(docId, currentUserId);
            }
        }

        @Override
        public void rowsFound(int size) {
            EventBus.getDefault().post("", "getPaintData");
        }

        /**
         * Appends the row and returns true for every row.
         */
        @Override
        public boolean findRow(StrokeRecord row) {
            Log.e("tag", "数据读取完毕1" + row.points);
            paintRows.add(row);
            return true;
        }
    }


    /**
     * Hands the launching intent, with all its extras, to the IntentCallback caller.
     */
    @Override
    public Intent createIntent() {
        return getIntent();
    }

    /**
     * Receives the page image base path and the start page. The pager is built only once, and a
     * null path or zero page count is ignored. The cache and converter format are ready before the
     * adapter, basePath before computeSampleSize, and the page listener is added after
     * setCurrentItem, so the start page's indicator is set by hand here.
     */
    @Override
    public void sendResult(String result, final int position) {
        if (pageAdapter != null) return;
        if (result == null || fileCount==0) return;

        basePath = result;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            // A 1080×1920 ARGB_8888 page counts as 8,294,400 bytes.
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

        };
        loadConvertConfig(fileType);
        sampleSize = computeSampleSize();
        pageAdapter = new ViewPageAdapter(ImageBrowseActivity.this, bitmapCache,
                result, screenWidth, screenHeight, fileCount, convertFormat);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(this);
        if (fileCount > 1) {
            nextPageImage.setVisibility(View.VISIBLE);
        }
        pageIndicatorText.setText((position + 1) + "/" + fileCount);
        fileNameText.setText(fileName);
    }

    /**
     * Maps the extension, ignoring case, to a config key: doc/docx, xls/xlsx, ppt/pptx, pdf/pdfx
     * and mht each have one, anything else uses "othersixe". convertFormat takes that key's value
     * from config.cfg under App.BASE_DIR and keeps its earlier value when the file is empty,
     * unparsable or lacks the key.
     */
    private void loadConvertConfig(String fileType) {

        String key;
        // 加载配置
        String jsonPath = App.BASE_DIR + "config.cfg";

        if (fileType.equalsIgnoreCase("docx")
                || fileType.equalsIgnoreCase("doc")) {
            // word 文档
            key = "wordsixe";
        } else if (fileType.equalsIgnoreCase("xls")
                || fileType.equalsIgnoreCase("xlsx")) {
            // excel 文档
            key = "excelsixe";
        } else if (fileType.equalsIgnoreCase("pptx")
                || fileType.equalsIgnoreCase("ppt")) {
            // ppt
            key = "pptsixe";
        } else if (fileType.equalsIgnoreCase("pdf")
                || fileType.equalsIgnoreCase("pdfx")) {
            // pdf
            key = "pdfsixe";
        } else if (fileType.equalsIgnoreCase("mht")) {
            // mht
            key = "mhtsixe";
        } else {
            // others
            key = "othersixe";
        }
        String content = FileUtils.readFile(jsonPath);

        if (!ProtocolUtil.isEmptyString(content)) {
            try {
                JSONObject obj = new JSONObject(content);
                if (obj.has(key)) {
                    convertFormat = obj.getString(key);
                }
            } catch (JSONException e) {

            }
        }

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Order after currentPage: sample size, seek bar, adapter matrix, bookmark button, tracker,
     * arrows, indicator, sync message, then a stroke reload followed by a redraw request.
     */
    @Override
    public void onPageSelected(int position) {
        // currentPage is updated before the sample size, pager, tracker and bookmark button read it below.
        currentPage = position;
        sampleSize = computeSampleSize();
        pageSeekBar.setProgress(currentPage);
        if(pageAdapter != null){
            pageAdapter.refreshPageMatrix(currentPage);
        }
        // setChecked from here is not a press, so the toggle listener leaves bookmarks alone.
        boolean saved = false;
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).page == currentPage) {
                saved = true;
                break;
            }
        }
        if (saved) {
            bookmarkToggle.setChecked(true);
        } else {
            bookmarkToggle.setChecked(false);
        }
        pageTracker.setPage(position);
        // Arrows: 1 page at index 0 hides both; with 5 pages, index 0 shows only next, index 4
        // only previous, and indexes 1 to 3 show both.
        if(currentPage <= 0 && currentPage >= fileCount -1){
            lastPageImage.setVisibility(View.GONE);
            nextPageImage.setVisibility(View.GONE);
        } else{
            if(currentPage > 0 && currentPage == fileCount - 1){
                lastPageImage.setVisibility(View.VISIBLE);
                nextPageImage.setVisibility(View.GONE);
            } else if(currentPage == 0 && currentPage <= fileCount -1){
                lastPageImage.setVisibility(View.GONE);
                nextPageImage.setVisibility(View.VISIBLE);
            } else{
                lastPageImage.setVisibility(View.VISIBLE);
                nextPageImage.setVisibility(View.VISIBLE);
            }
        }
        pageIndicatorText.setText((position + 1) + "/" + fileCount);
        if (syncingValue) {
            // Other screens follow page changes only while syncing.
            sendPageSync(position);
        }
        try {
            if (paintLoader != null) {
                executor.execute(paintLoader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Code 29 is posted even when queuing the loader fails, so the adapter still redraws.
            handler.sendEmptyMessage(29);
            Log.e("tag", "数据读取完毕2");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 发送滚动与缩放的同步信息
     */
    private void sendPageSync(int page) {
        // Sends the current page and matrix; a null matrix object sends nothing. onPageSelected
        // calls it only while syncing, which takes the format1005Para branch; when not syncing,
        // the secretary would send format1012 with -1 and others format1011.
        JSONObject dataObj = buildSyncMatrix();
        if (dataObj == null) return;

        if (syncingValue) {
            EventBus.getDefault().post(ProtocolUtil.format1005Para(dataObj), "sendServerData");
        } else {
            if (!ProtocolUtil.isEmptyString(compereId) &&
                    compereId.equals(currentUserId)) {
                EventBus.getDefault().post(ProtocolUtil.format1012(dataObj, -1), "sendServerData");
            } else {
                EventBus.getDefault().post(ProtocolUtil.format1011(dataObj), "sendServerData");
            }
        }
    }

    /**
     * The pen toolbar lives in its own overlay window, which stays on screen after the activity
     * stops, so it is hidden here with the menus; onRestart shows it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("ImageBrowseActivity", "onStop");
        if(penToolView != null){
            topMenuLayout.setVisibility(View.GONE);
            fileListLayout.setVisibility(View.GONE);
            penToolView.setVisibility(View.GONE);
            helpMenuLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Bars may come back while the screen is away, so they are hidden again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        onResumeHook();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("ImageBrowseActivity", "onRestart");
        if(penToolView != null)
        penToolView.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay view is removed only when attached, since WindowManager rejects removing a view
     * it does not hold. Bitmaps are recycled, the cache emptied, databases closed, and the
     * receiver, EventBus, TCP listener and queued handler messages released so late background
     * events no longer reach destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ImageBrowseActivity", "onDestroy");
        if (penToolView != null) {
            topMenuLayout.setVisibility(View.GONE);
            fileListLayout.setVisibility(View.GONE);
            penToolView.setVisibility(View.GONE);
            if (penToolView.isAttachedToWindow()) {
                windowManager.removeView(penToolView);
            }
        }
        windowManager = null;
        if(mergedBitmap != null){
            if (!mergedBitmap.isRecycled()) {
                mergedBitmap.recycle();
            }
            mergedBitmap = null;
        }
        Log.e("tag", "bitmap销毁");
        if (canvasView != null && canvasView.bitmap != null) {
            if (!canvasView.bitmap.isRecycled()) {
                canvasView.bitmap.recycle();
            }
            canvasView.bitmap = null;
            System.gc();
        }
        if (bitmapCache != null) {
            if (bitmapCache.size() != 0) {
                bitmapCache.evictAll();
            }
        }
        releaseResources();
        unregisterReceiver(imageReceiver);

        EventBus.getDefault().unregister(this);
        unregisterSyncListener();
        handler.removeCallbacksAndMessages(null);
        System.gc();
    }

    /*
   *
   * 接收到画笔数据:
   * */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "getPaintData")
    public void getPaintData(String messageData) {
        // Stroke rows are loaded; handler code -5 makes the adapter redraw all pages.
        handler.sendEmptyMessage(-5);
    }

    /**
     * A vote starting elsewhere closes this screen through handler code 21, ending sync first.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "startVote")
    public void startVote(String startVote) {
        handler.sendEmptyMessage(21);
    }

    /**
     * A ballot starting elsewhere does the same through code 22.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "startBallot")
    public void startBallot(String startBallot) {
        handler.sendEmptyMessage(22);
    }

    /*
    * 合成图层
    * */
    private synchronized void prepareMergeDir() {
        tempPaintPath = "";
        String text = meetingDb.getDocJson(docId);
        if (!ProtocolUtil.isEmptyString(text)) {
            File cacheDir = new File(App.RES_DIR);
            // A plain file where the cache folder should be is deleted and replaced with a folder.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs(); // 不存在则创建
            } else if (!cacheDir.isDirectory()) {
                cacheDir.delete();
                cacheDir.mkdirs();
            }
            try {
                JSONObject obj = new JSONObject(text);
                convertName = obj
                        .getString("file_convert_name");// 目录名
                tempPaintPath = App.RES_DIR + currentUserId + "/"
                        + fileName + "/" + convertName + "/";
                Log.e("tag", "合并路径" + tempPaintPath);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The target folder is made in finally, so it is attempted even after a JSON
                // error, with tempPaintPath still empty.
                if (canvasView != null) {
                    Log.e("tag", "开始路径" + tempPaintPath);
                    File dir = new File(tempPaintPath);
                    if (!dir.exists()) {
                        dir.mkdirs(); // 不存在则创建
                    } else if (!dir.isDirectory()) {
                        dir.delete();
                        dir.mkdirs();
                    }
                }
            }
        }
        if (canvasView.getBitmap() != null) {
            new MergeLayersTask(canvasView.getBitmap()).execute(new String[]{docId});
        }
    }

    /**
     * Background merge of the canvas layer onto the cached page image, written to disk; afterwards
     * the canvas bitmap is recycled on the main thread.
     */
    class MergeLayersTask extends AsyncTask {
        Bitmap layer = null;

        public MergeLayersTask(Bitmap canvas) {
            layer = canvas;
            Log.e("tag", "调用图层合并线程!"+ ( canvas == null));
        }

        /*
        * 合并图层
        * */
        protected String mergeInBackground(String... params) {
            // Skipped when no folder was prepared or it no longer exists.
            Log.e("tag", (layer == null) + "开始图层合并线程1!" + params[0]);

            if (ProtocolUtil.isEmptyString(tempPaintPath) ||
                    !(new File(tempPaintPath).exists())){
                return tempPaintPath;
            }
            // The file name is convertName, "_" and the 1-based page, e.g. page index 2 writes
            // ".../conv/conv_3"; currentPage is read on the worker thread when the task runs.
            saveBitmap(tempPaintPath + convertName + "_" + (currentPage + 1),
                    mergeLayers(bitmapCache.get(String.valueOf(currentPage)), layer));
            return tempPaintPath;
        }

        /**
         * Drops the layer reference and recycles the canvas bitmap, so the canvas cannot draw from
         * it afterwards.
         */
        protected synchronized void onMergeFinished(String paintPath) {
            Log.e("tag", "完成图层合并线程!");

            if (layer != null) {
                layer = null;
            }
            if (canvasView != null && canvasView.bitmap != null) {
                if (!canvasView.bitmap.isRecycled()) {
                    canvasView.bitmap.recycle();
                }
                canvasView.bitmap = null;
                System.gc();
            }

        }

        /**
         * execute was given a String[], which the Object... parameter receives as the array
         * itself, so the cast back to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return mergeInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMergeFinished((String) o);
        }
    }

    /*
    * 合并图层*/
    private Bitmap mergeLayers(Bitmap background, Bitmap foreground) {
        // Composites onto a new bitmap with the background's size and config: background at the
        // origin, then the foreground scaled by CanvasView.scale, also at the origin. The result
        // is also kept in mergedBitmap so onDestroy can recycle it.
        mergedBitmap = Bitmap.createBitmap(background.getWidth(), background
                .getHeight(), background.getConfig());
        Canvas canvas = new Canvas(mergedBitmap);
        // 按画布的缩放倍率缩放画笔图层
        foreground = scaleBitmap(foreground, CanvasView.scale);
        canvas.drawBitmap(background, 0f, 0f, null);
        canvas.drawBitmap(foreground, 0f, 0f, null);
        return mergedBitmap;
    }
    /**
     * 保存图片
     *
     * @param path
     * @param bitmap
     */
    public synchronized void saveBitmap(String path, Bitmap bitmap) {
        // Replaces any file at path with the bitmap as PNG. PNG is lossless, so the quality
        // argument 70 has no effect. I/O failures are only logged.
        File file = new File(path);
        // 文件存在,则删除
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
            fos.flush();
            fos.close();

            Log.e("TAG", "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Main-thread dispatcher for codes sent by subscribers, the TCP listener and UI actions; each
     * case does the view or dialog work its sender could not do on its own thread.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String controlType;
            switch (msg.what) {
                // Copies the user and department names from MainActivity into App when a user name
                // is set.
                case 52:
                    if(!ProtocolUtil.isEmptyString(MainActivity.userName)){
                        App.setUserInfo(MainActivity.userName, MainActivity.deptName);
                    }
                    break;
                case 10 : //关闭弹窗
                    // Dismissing the request popup also empties the queued requests.
                    if (serverPopup != null && serverPopup.isShowing()) {
                        serverPopup.dismiss();
                        if (serverRequests != null) {
                            serverRequests.clear();
                        }
                    }
                    break;
                case 9: //发起同屏拒绝
                    // Tells the user the secretary refused their sync request; posted by the
                    // showTipDialog subscriber.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ImageBrowseActivity.this);
                    dialog.setTitle("提示");
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setMessage("秘书拒绝了你发起同屏的申请！");
                    dialog.setPositiveButton("确定",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                }
                            });
                    dialog.show();
                    break;
                case -15:
                    toggleToolbar();
                    break;
                case 35: //提示同屏弹窗
                    // "Yes" sends format1007Empty, format1007Para of "msg", format1012 with 2 and
                    // format1003. Then, when "msg" has both fileId and screenId, a different
                    // fileId is handed on through "startPushFile", while this document's id joins
                    // sync here with the pushed screen ids. The dialog closes in finally even when
                    // parsing fails.
                    final String json = msg.getData().getString("jsonData");
                    if (syncDialog != null && syncDialog.isShowing()) {
                        syncDialog.dismiss();
                    }
                    syncDialog = new Dialog(ImageBrowseActivity.this, R.style.Custom_Progress);
                    LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
                    View dialogView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.exit_dialog, null);
                    TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
                    titleView.setText("秘书向你推送同屏，同意？");
                    TextView yesView = dialogView.findViewById(R.id.tv_dialog_yes);
                    TextView noView = dialogView.findViewById(R.id.tv_dialog_no);
                    yesView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject dataJson = new JSONObject(json);
                                JSONObject msgObj = dataJson.getJSONObject("msg");
                                EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                                EventBus.getDefault().post(ProtocolUtil.format1007Para(msgObj), "sendServerData");
                                EventBus.getDefault().post(ProtocolUtil.format1012(dataJson, 2), "sendServerData");
                                EventBus.getDefault().post(ProtocolUtil.format1003(dataJson), "sendServerData");
                                if (msgObj.has("fileId") && msgObj.has("screenId")) {
                                    if (!msgObj.getString("fileId").equals(docId)) {
                                        EventBus.getDefault().post(msgObj.toString(), "startPushFile");
                                    } else {
                                        syncingValue = true;
                                        screenId = 0;
                                        screenIdsText = msgObj.getString("screenId");
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                syncDialog.dismiss();
                            }
                        }
                    });
                    noView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog.dismiss();
                        }
                    });
                    syncDialog.setContentView(dialogView, dialogLp);
                    syncDialog.setCancelable(false);
                    syncDialog.setCanceledOnTouchOutside(false);
                    syncDialog.show();
                    break;
                case 42: //合并图层
                    prepareMergeDir();
                    break;
                case 32://同屏停止
                    // Resets the sync icon, label and orientation button; senders clear
                    // syncingValue themselves before posting 32.
                    if (syncImage != null) {
                        syncImage.setImageResource(R.mipmap.sync_send);
                        String controlTypeValue = ProtocolUtil.getPreference(ImageBrowseActivity.this,"controlType");
                        if (!compereId.equals(currentUserId)&&!controlTypeValue.equals("3")) {
                            syncStatusText.setText("申请同屏");
                        } else {
                            syncStatusText.setText("发起同屏");
                        }
                        orientationImage.setAlpha(1.0f);
                        orientationImage.setEnabled(true);
                    }
                    break;
                case 29: //刷新笔迹
                    // Redraws the current page's strokes.
                    if (pageAdapter != null)
                        pageAdapter.refreshNextPage(currentPage);
                    break;
                case -5: //刷新画笔适配器
                    // Redraws every page after a stroke load.
                    if (pageAdapter != null)
                        pageAdapter.notifyDataSetChanged();
                    break;
                case -7: //同屏请求
                    // Shows the request list only when something is queued.
                    if (serverRequests.size() > 0) {
                        showServerPopup();
                    }
                    break;
                case 12: //停止同屏
                    // Unlike 32, this code also clears the flag itself and tells the server with
                    // format1007Empty.
                    syncingValue = false;
                    EventBus.getDefault().post(ProtocolUtil.format1007Empty(), "sendServerData");
                    if (syncImage != null) {
                        syncImage.setImageResource(R.mipmap.sync_send);
                        controlType = ProtocolUtil.getPreference(ImageBrowseActivity.this,"controlType");
                        if (!compereId.equals(currentUserId)&&!controlType.equals("3")) {
                            syncStatusText.setText("申请同屏");
                        } else {
                            syncStatusText.setText("发起同屏");
                        }
                        orientationImage.setAlpha(1.0f);
                        orientationImage.setEnabled(true);
                    }
                    break;
                case 21: // 投票
                    // A vote or ballot ends any sync and leaves this document.
                    ToastUtil.showToast(ImageBrowseActivity.this, "投票开始！");
                    if (syncingValue) {
                        sendSyncEnd();
                        finishWithSync();
                    } else
                        finishWithSync();
                    break;
                case 22: // 表决
                    ToastUtil.showToast(ImageBrowseActivity.this, "表决开始！");
                    if (syncingValue) {
                        sendSyncEnd();
                        finishWithSync();
                    } else
                        finishWithSync();
                    break;
                default:
                    break;
            }
        }
    }
    /*
     * 显示同屏申请列表
     * */
    private void showServerPopup() {
        // Rebuilds the request popup from the whole queue, sized two thirds of the screen width
        // and three quarters of its height (1920×1080 gives 1280×810). Only the close text clears
        // the queue; a dismiss by outside touch keeps it, so earlier requests show again next
        // time.
        if (serverPopup != null && serverPopup.isShowing()) {
            serverPopup.dismiss();
        }
        View serverContentView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.meeting_secretary_server, null);
        serverPopup = new PopupWindow(serverContentView, screenWidth / 3 * 2, screenHeight / 4 * 3, true);
        ListView detailsListView = serverContentView.findViewById(R.id.list_server_content);
        TextView titleText = serverContentView.findViewById(R.id.tv_tip);
        titleText.setText("申请同屏");
        SyncRequestDialogAdapter adapter = new SyncRequestDialogAdapter(ImageBrowseActivity.this, serverRequests);
        detailsListView.setAdapter(adapter);
        TextView closeDialogText = serverContentView.findViewById(R.id.tv_close_dialog);
        closeDialogText.setVisibility(View.VISIBLE);
        closeDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serverPopup != null) {
                    serverPopup.dismiss();
                    if (serverRequests != null) {
                        serverRequests.clear();
                    }
                }
            }
        });
        // A background drawable lets outside touches dismiss the popup on older platform versions.
        serverPopup.setBackgroundDrawable(new BitmapDrawable());
        serverPopup.setOutsideTouchable(true);
        if (rootView != null) {
            serverPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Another component asks to close the request popup; handled as code 10.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "dismissDialog")
    public void dismissDialog(String message) {
        handler.sendEmptyMessage(10);
    }

    /**
     * Shows the refusal dialog through code 9.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "showTipDialog")
    public void showTipDialog(String message) {
        handler.sendEmptyMessage(9);
    }

    /**
     * Finishes straight away without finishWithSync, so pending notes are not broadcast on this
     * path.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "1021")
    public void closeActivity(String message) {
        finish();
    }

    /**
     * Message "1" also clears the sync flag before finishing; finishWithSync is not used here
     * either.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "finishActivity")
    public void finishActivity(String message) {
        if (message.equals("1")) {
            syncingValue = false;
        }
        finish();
    }

    /**
     * 控制工具栏的显示与隐藏
     */
    private void toggleToolbar() {
        // Builds the toolbar when windowManager is null; otherwise flips the right tools and top
        // menu. The help menu is always hidden. While toolsShown is false the menus are then
        // forced visible, so the first call after a reset always ends with them shown. The seek
        // bar only appears for documents with more than 10 pages.
        if (windowManager == null) {
            initPenToolbar();
        } else {
            if (rightToolLayout.getVisibility() == View.GONE) {
                if(fileCount > 10){
                    pageSeekBar.setVisibility(View.VISIBLE);
                }
                rightToolLayout.setVisibility(View.VISIBLE);
                topMenuLayout.setVisibility(View.VISIBLE);
            } else {
                pageSeekBar.setVisibility(View.GONE);
                rightToolLayout.setVisibility(View.GONE);
                topMenuLayout.setVisibility(View.GONE);
                fileListLayout.setVisibility(View.GONE);
            }
        }
        helpMenuLayout.setVisibility(View.GONE);
        if(!toolsShown){
            topMenuLayout.setVisibility(View.VISIBLE);
            rightToolLayout.setVisibility(View.VISIBLE);
            if(fileCount > 10){
                pageSeekBar.setVisibility(View.VISIBLE);
            }
            toolsShown = true;
        }
    }

    /**
     * Small and medium pens set widths 5 and 10 and update their icons; the third pen sets width
     * 15 but leaves penWidthIndex and the icons as they were. Color buttons update the selection
     * icons and the canvas color, always in drawing mode 0.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.img_pen_one: // 画笔
                penWidthIndex = 0; //小画笔
                updatePenSelection(0);
                canvasView.setPenWidth(5);
                canvasView.setMode(0);
                break;
            case R.id.img_pen_two: // 画笔
                penWidthIndex = 1; //中画笔:
                updatePenSelection(1);
                canvasView.setPenWidth(10);
                canvasView.setMode(0);
                break;
            case R.id.img_pen_three:
                //大画笔:
                canvasView.setPenWidth(15);
                canvasView.setMode(0);
                break;
            case R.id.img_pen_black://黑
                selectPenColor(0);
                canvasView.setMode(0);
                canvasView.setPenColor(Color.BLACK);
                break;
            case R.id.img_pen_yellow://黄
                selectPenColor(1);
                canvasView.setPenColor(Color.YELLOW);
                canvasView.setMode(0);
                break;
            case R.id.img_pen_red://红
                selectPenColor(2);
                canvasView.setMode(0);
                canvasView.setPenColor(Color.RED);
                break;
            case R.id.img_pen_green://绿
                selectPenColor(3);
                canvasView.setMode(0);
                canvasView.setPenColor(Color.GREEN);
                break;
            case R.id.img_canvas_clear:
/*
* 清除画笔*/
                AlertDialog.Builder builder = new AlertDialog.Builder(ImageBrowseActivity.this);
                builder.setTitle("是否清空当前页面个人批注？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // When undo reports false the shared stroke list is emptied; either way
                        // the canvas and toolbar are removed and strokes reloaded.
                        if (!canvasView.undo(currentPage)) {
                            paintRows.clear();
                        }
                        contentFrame.removeView(canvasView);
                        openToolsImage.setVisibility(View.VISIBLE);
                        windowManager.removeView(penToolView);
                        canvasHidden = true;
                        //刷新画笔
                        refreshPaint(1);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.img_tool_stop:
                // Expands the tool panel and hides the button that opened it.
                penToolLayout.setVisibility(View.VISIBLE);
                toolStopImage.setVisibility(View.GONE);
                break;
            // Code 42 is handled after this click returns, when the canvas is already out of the
            // frame, but canvasView still refers to it, so the merge can read its bitmap.
            case R.id.img_tool_open:
                //关闭画笔工具:
                if (canvasView != null)
                    handler.sendEmptyMessage(42);
                canvasHidden = true;
                EventBus.getDefault().post("", "refreshPhoto");
                contentFrame.removeView(canvasView);
                openToolsImage.setVisibility(View.VISIBLE);
                windowManager.removeView(penToolView);
                refreshPaint(1);
                break;
            case R.id.img_tool_clear:
                // Eraser: mode 1 and both pen icons off; penWidthIndex 2 makes the next color
                // choice go back to the small pen.
                penWidthIndex = 2;
                canvasView.setMode(1);
                penOneImage.setImageResource(R.mipmap.pen_one_off);
                penTwoImage.setImageResource(R.mipmap.pen_two_off);
                toolClearImage.setImageResource(R.mipmap.rubber_clear_click);
                break;
            default:
                break;
        }
        // Any button other than the eraser restores the eraser's plain icon.
        if(penWidthIndex != 2){
            toolClearImage.setImageResource(R.mipmap.rubber_clear);
        }
    }
    /*
            * 更新画笔选中状态框:
            * 0：小画笔
            * 1：中画笔*/
    private void updatePenSelection(int theme) {
        // Lights the chosen pen icon (0 small, any other value medium) in the current color and
        // turns the other pen icon off.
        if (theme == 0) {
            penTwoImage.setImageResource(R.mipmap.pen_two_off); //关闭其他笔触
            switch (penColorIndex) {
                case 0: //黑
                    penOneImage.setImageResource(R.mipmap.pen_one_black);
                    break;
                case 1://黄
                    penOneImage.setImageResource(R.mipmap.pen_one_yellow);
                    break;
                case 2://红
                    penOneImage.setImageResource(R.mipmap.pen_one_red);
                    break;
                case 3://绿
                    penOneImage.setImageResource(R.mipmap.pen_one_green);
                    break;
            }
        } else {
            penOneImage.setImageResource(R.mipmap.pen_one_off); //关闭其他笔触
            switch (penColorIndex) {
                case 0: //黑
                    penTwoImage.setImageResource(R.mipmap.pen_two_black);
                    break;
                case 1://黄
                    penTwoImage.setImageResource(R.mipmap.pen_two_yellow);
                    break;
                case 2://红
                    penTwoImage.setImageResource(R.mipmap.pen_two_red);
                    break;
                case 3://绿
                    penTwoImage.setImageResource(R.mipmap.pen_two_green);
                    break;
            }
        }
    }
    /**
     * Does nothing before initPenToolbar has inflated the icons. Marks the chosen color and shows
     * its clicked icon; when the eraser was active (penWidthIndex 2) it also returns to the small
     * pen at width 5 in drawing mode, e.g. eraser then green gives a small green pen.
     */
    private void selectPenColor(int index) {
        if (blackPenImage == null) return;
        penColorIndex = index;
        switch (index){
            case 0: //黑
                blackPenImage.setImageResource(R.mipmap.pen_black_click);
                redPenImage.setImageResource(R.mipmap.pen_red);
                greenPenImage.setImageResource(R.mipmap.pen_green);
                yellowPenImage.setImageResource(R.mipmap.pen_yellow);
                if (penWidthIndex == 0) {
                    penOneImage.setImageResource(R.mipmap.pen_one_black); //显示该笔触
                } else if (penWidthIndex == 1) {
                    penTwoImage.setImageResource(R.mipmap.pen_two_black); //显示该笔触
                } else {
                    penWidthIndex = 0;
                    penOneImage.setImageResource(R.mipmap.pen_one_black); //显示该笔触
                    canvasView.setPenWidth(5);
                    canvasView.setMode(0);
                }
                break;
            case 1: //黄
                blackPenImage.setImageResource(R.mipmap.pen_black);
                redPenImage.setImageResource(R.mipmap.pen_red);
                greenPenImage.setImageResource(R.mipmap.pen_green);
                yellowPenImage.setImageResource(R.mipmap.pen_yellow_click);
                if (penWidthIndex == 0) {
                    penOneImage.setImageResource(R.mipmap.pen_one_yellow); //显示该笔触
                } else if (penWidthIndex == 1) {
                    penTwoImage.setImageResource(R.mipmap.pen_two_yellow); //显示该笔触
                } else {
                    penWidthIndex = 0;
                    penOneImage.setImageResource(R.mipmap.pen_one_yellow); //显示该笔触
                    canvasView.setPenWidth(5);
                    canvasView.setMode(0);
                }
                break;
            case 2://红
                blackPenImage.setImageResource(R.mipmap.pen_black);
                redPenImage.setImageResource(R.mipmap.pen_red_click);
                greenPenImage.setImageResource(R.mipmap.pen_green);
                yellowPenImage.setImageResource(R.mipmap.pen_yellow);
                if (penWidthIndex == 0) {
                    penOneImage.setImageResource(R.mipmap.pen_one_red); //显示该笔触
                } else if (penWidthIndex == 1) {
                    penTwoImage.setImageResource(R.mipmap.pen_two_red); //显示该笔触
                } else {
                    penWidthIndex = 0;
                    penOneImage.setImageResource(R.mipmap.pen_one_red); //显示该笔触
                    canvasView.setPenWidth(5);
                    canvasView.setMode(0);
                }
                break;
            case 3://绿
                blackPenImage.setImageResource(R.mipmap.pen_black);
                redPenImage.setImageResource(R.mipmap.pen_red);
                greenPenImage.setImageResource(R.mipmap.pen_green_click);
                yellowPenImage.setImageResource(R.mipmap.pen_yellow);
                if (penWidthIndex == 0) {
                    penOneImage.setImageResource(R.mipmap.pen_one_green); //显示该笔触
                } else if (penWidthIndex == 1) {
                    penTwoImage.setImageResource(R.mipmap.pen_two_green); //显示该笔触
                } else {
                    penWidthIndex = 0;
                    penOneImage.setImageResource(R.mipmap.pen_one_green); //显示该笔触
                    canvasView.setPenWidth(5);
                    canvasView.setMode(0);
                }
                break;
        }

    }
    /**
     * Matrix resend after a 500 ms wait on the background thread; goes straight to
     * TcpSocketManager.sendMessage instead of the "sendServerData" tag.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshMatrix")
    public void refreshMatrix(String message) {
        if (syncingValue) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONObject obj = buildSyncMatrix();
            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1003(obj));
        }
    }

    /**
     * Same resend without the wait.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "refreshNextMatrix")
    public void refreshNextMatrix(String message) {
        if (syncingValue) {
            JSONObject obj = buildSyncMatrix();
            TcpSocketManager.getInstance().sendMessage(ProtocolUtil.format1003(obj));
        }
    }
    /**
     * 构成基本的同步信息
     *
     * @return
     */
    private JSONObject buildSyncMatrix() {
        // Collects sync data from the static PhotoViewAttacher display matrix and this screen's
        // state; getValues fills 9 of the 10 floats. With a zero scale the previous scaleX, scaleY
        // and offsetX are reused, while offsetY is always current: scale 1.5 with translation
        // (-200, -100) sends 1.5, 1.5, -200, -100. A JSON failure returns null.
        float[] matrixValues = new float[10];
        JSONObject dataObj = new JSONObject();
        PhotoViewAttacher.getDisplayMatrix().getValues(matrixValues);
        try {
            if (!ProtocolUtil.isEmptyString(screenIdsText)) {
                dataObj.put("screenId",
                        screenIdsText);
            } else {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < selectedScreenIds.size(); i++) {
                    if (i != selectedScreenIds.size() - 1) {
                        buffer.append(selectedScreenIds.get(i) + ",");
                    } else {
                        buffer.append(selectedScreenIds.get(i));
                    }
                }
                dataObj.put("screenId", buffer.toString());
            }
            Log.e("tag", "imageBrowseSync2" + screenIdsText);

            if (matrixValues[Matrix.MSCALE_X] != 0.0f
                    && matrixValues[Matrix.MSCALE_Y] != 0.0f) {
                scaleX = matrixValues[Matrix.MSCALE_X];
                scaleY = matrixValues[Matrix.MSCALE_Y];
                offsetX = matrixValues[Matrix.MTRANS_X];
            }

            dataObj.put("compereid",
                    currentUserId);
            dataObj.put("fileNum", fileCount);
            // centralpoint_x and centralpoint_y carry the screen width and height.
            dataObj.put("centralpoint_x",
                    screenWidth);
            dataObj.put("centralpoint_y",
                    screenHeight);
            dataObj.put("pagenum", currentPage);
            dataObj.put("fileId", docId);
            dataObj.put("scaleX", scaleX);
            dataObj.put("scaleY", scaleY);
            dataObj.put("offsetX", offsetX);
            dataObj.put("offsetY",
                    matrixValues[Matrix.MTRANS_Y]);
            dataObj.put("username", MainActivity.userName);
            dataObj.put("fileName", fileName);
            dataObj.put("mid", mid);
            dataObj.put("fileType", fileType);
            dataObj.put("zoom", 0);
            Log.e("ImageMatrixData.", matrixValues[Matrix.MSCALE_X] + "," +
                    matrixValues[Matrix.MSCALE_Y] + "," +
                    matrixValues[Matrix.MTRANS_X] + "," +
                    matrixValues[Matrix.MTRANS_Y]);
        } catch (JSONException e) {
            e.printStackTrace();
            dataObj = null;
        }
        return dataObj;
    }
    /**
     * 隐藏工具条功能, 工具条切换窗口
     */
    private void hideMenus() {
        // Hides every menu, the file list and the seek bar; does nothing until rightToolLayout has
        // been found.
        if(rightToolLayout != null){
            rightToolLayout.setVisibility(View.GONE);
            topMenuLayout.setVisibility(View.GONE);
            fileListLayout.setVisibility(View.GONE);
            helpMenuLayout.setVisibility(View.GONE);
            pageSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * The last note found for the page supplies the id and text, with -1 meaning none. Save
     * updates that note and queues it as pending, or stores a new note whose id is the current
     * time in milliseconds. Delete removes it locally and in the database, then sends a delete
     * request. Both end with a redraw through code 29.
     */
    private void showNotationDialog(final int pageNum){
        //判断数据是否存在（笔记项 h:页码 a:id e:内容 d:上传状态 f:文件id g:用户id）
        long id = -1L; //笔记id
        for (NotationItem item : notations) {
            if (item.pageIndex == pageNum) {
                id = item.id;
                notationContent = item.text;
            }
        }

        final long currentId = id;
        final Dialog dialog = new Dialog(ImageBrowseActivity.this, R.style.Custom_Progress);
        LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        View contentView = LayoutInflater.from(ImageBrowseActivity.this).inflate(R.layout.usr_write_notation, null);
        notationPopup = new PopupWindow(contentView, screenWidth / 3 * 2, screenHeight / 5 * 4, true);
        TextView saveBtn = contentView.findViewById(R.id.notation_save_btn); //确定
        TextView closeText = contentView.findViewById(R.id.notation_close); //关闭注释
        TextView deleteText = contentView.findViewById(R.id.notation_delete); //删除笔记
        final EditText editText = contentView.findViewById(R.id.notation_edit_txt);
        editText.setText(notationContent);
        editText.setSelection(editText.getText().length());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String contentText = editText.getText().toString();
                // For an existing note the database text and upload status change, and the list
                // entry at the same index is replaced by a fresh item with the new text and scale
                // 1.
                if (currentId != -1L) {
                    notationInfoDao.update(contentText, docId, currentUserId,
                            String.valueOf(currentId));
                    int index = 0;
                    for (NotationItem item : notations) {
                        if (item.pageIndex == pageNum) {
                            NotationItem notationItem = new NotationItem();
                            notationItem.text = contentText;
                            notationItem.id = currentId;
                            notationItem.pageIndex = pageNum;
                            notationItem.scale = 1;
                            item.fileId = docId;
                            item.userId = currentUserId;
                            notations.set(index, notationItem);
                            notationInfoDao
                                    .updateUploadStauts(String.valueOf(currentId),
                                            1);
                            // The pending entry is the old list object, given file and user ids,
                            // not the replacement item.
                            pendingNotations.add(item);
                            break;
                        }
                        index++;
                    }

                } else {
                    long time = System.currentTimeMillis();
                    // New notes store the page's current sampleSize, zero positions and the
                    // current noteBatch.
                    notationInfoDao.input(currentUserId, mid, time, sampleSize,
                            0f, 0f, contentText, pageNum, noteBatch, docId, 0);
                    NotationItem item = new NotationItem();
                    item.text = contentText;
                    item.id = time;
                    item.pageIndex = pageNum;
                    item.fileId = docId;
                    item.userId = currentUserId;
                    addNotation(item);
                }
                handler.sendEmptyMessage(29);
                dialog.dismiss();
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentId != -1L) {
                    notationSaved = false;
                    removeNotation(currentId);
                    notationInfoDao.remove(String.valueOf(currentId),
                            currentUserId, docId,
                            String.valueOf(noteBatch));
                    // 发送网络请求删除该数据
                    uploadHelper.sendFileUploadRequest(
                            ImageBrowseActivity.this, mid, currentId,
                            currentUserId, docId, "", "", "", 0, "2",
                            new ApiCallback() {

                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    super.onSuccess(jsonObject);
                                    notationInfoDao
                                            .updateUploadStauts(String
                                                    .valueOf(currentId));
                                    notationSaved = true;
                                }

                            });
                    // Checked right after sendFileUploadRequest returns, so updateUploadFileStatus
                    // runs unless the success callback has already set notationSaved by then.
                    if (!notationSaved) {
                        notationInfoDao
                                .updateUploadFileStatus(String
                                        .valueOf(currentId));
                    }
                }
                handler.sendEmptyMessage(29);
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView, dialogLp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Emptied after the editor was filled, so the next page without a note opens blank.
        notationContent = "";
    }
    /**
     * 添加一个笔记
     *
     * @param item
     */
    public void addNotation(NotationItem item) {
        // Adds the note to the shown list and to the pending list.
        notations.add(item);
        pendingNotations.add(item);
    }


    /**
     * 删除指定单个笔记
     *
     * @param id
     */
    public void removeNotation(long id) {
        // Removes only the first note with this id and its first pending copy; the break right
        // after the removal stops iterating the ArrayList before it can throw.
        for (NotationItem item : notations) {
            if (id == item.id) {
                notations.remove(item);
                for (NotationItem pending : pendingNotations) {
                    if (id == pending.id) {
                        pendingNotations.remove(pending);
                        break;
                    }
                }
                return;
            }
        }
    }
    /**
     * 缩放Bitmap图片可用于Matrix混合图层时的缩放对齐
     *
     * @param origin
     * @param ratio
     * @return
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio) {
        // Scales both sides by ratio with filtering, e.g. 400×300 at 0.5 gives about 200×150.
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Log.e("tag", "缩放lv" + 1f / ratio);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                origin.getHeight(), matrix, true);
    }

    /**
     * With the note popup showing it only dismisses it and stays. Otherwise pending notes move to
     * the next batch (batch 3 becomes 4), the batch is saved, "OPEN_NOTICE_DATABASE" is broadcast
     * with batch and file id, and the activity finishes.
     */
    private void finishWithSync() {
        if (notationPopup != null && notationPopup.isShowing()) {
            notationPopup.dismiss();
        } else {
            if (pendingNotations.size() != 0) {
                noteBatch++;
                // 更新数据的批次
                notationInfoDao.updateFileBatch(currentUserId, mid, docId,
                        String.valueOf(noteBatch));
                Log.e("tag", "发送广播上传文字备注！");
                // 发送广播、处理数据
                Intent intent = new Intent();
                intent.setAction("OPEN_NOTICE_DATABASE");
                intent.putExtra("batch", String.valueOf(noteBatch));
                intent.putExtra("fileId", docId);
                sendBroadcast(intent);
            }
            finish();
        }
    }

    /**
     * 计算底图的缩放倍率
     */
    private int computeSampleSize() {
        // When the page file can't be decoded the reported sizes are -1, which exceed nothing, so
        // the result is 1.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Only the bounds are read, and no pixels are decoded. The page file is basePath with the
        // 1-based page number appended, e.g. a basePath ending in "doc_" and page 3 give a path
        // ending in "doc_4".
        BitmapFactory.decodeFile(basePath + (currentPage + 1), opts);
        return calcInSampleSize(opts.outHeight, opts.outWidth,
                screenWidth,
                screenHeight);
    }

    /**
     * 计算图片的缩放值, 取宽高压缩比中较小的一个
     *
     * @param bitmapHeight
     * @param bitmapWidth
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    private int calcInSampleSize(int bitmapHeight, int bitmapWidth,
                                 int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        // Returns 1 when the image fits, otherwise the smaller rounded ratio. A 3000-high,
        // 2000-wide page on a 1920×1080 landscape screen gives 3000/1080 rounded to 3 and
        // 2000/1920 rounded to 1, so 1. A side under half the screen rounds to 0, and then 0 is
        // returned.
        if (bitmapHeight > reqHeight || bitmapWidth > reqWidth) {
            // 获取宽高的压缩比
            final int heightRatio = Math.round((float) bitmapHeight
                    / (float) reqHeight);

            final int widthRatio = Math.round((float) bitmapWidth
                    / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
    /**
     * 释放Activity的资源, 需要释放的包括: ViewPager, 数据库链接。
     */
    private void releaseResources() {
        // The adapter reference is dropped only when it has a current bitmap to recycle; the pager
        // is detached either way, both databases are closed, and pending notes are discarded.
        if (pageAdapter != null && pageAdapter.currentBitmap != null) {
            pageAdapter.currentBitmap.recycle();
            pageAdapter = null;
        }
        viewPager.setAdapter(null);
        //数据库
        mainDb.close();
        noteDb.close();
        pendingNotations.clear();
    }
    /**
     * Runs on the main thread: "showCanvas" toggles the toolbar, and "sendSyncMatrix" resends the
     * display matrix while syncing.
     */
    public class ImageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("showCanvas")) {
                toggleToolbar(); //展示工具条
            }
            if (intent.getAction().equals("sendSyncMatrix")) {
                Log.e("Tag", "接收到手势变化命令~~");
                if (syncingValue) {
                    JSONObject obj = buildSyncMatrix();
                    EventBus.getDefault().post(ProtocolUtil.format1003(obj), "sendServerData");
                }
            }
        }
    }
    /**
     * 连接服务器过程中的事件监听
     */
    private class SyncEventListener extends AbstractTcpResult {

        /**
         * serverConnected gates the sync button: after onError it shows the connecting toast
         * until the next login.
         */
        @Override
        public void onLoggedIn() {
            super.onLoggedIn();
            serverConnected = true;
        }

        @Override
        public void onError() {
            super.onError();
            serverConnected = false;
        }

        /**
         * The listener is given the activity's base context.
         */
        @Override
        public Context getContext() {
            return getBaseContext();
        }

        /**
         * A login prompt naming the current user closes this screen.
         */
        @Override
        public void onLoginPrompt(String content) {
            super.onLoginPrompt(content);
            if (content.equals(currentUserId)) {
                finish();
            }
        }

        /**
         * Mode 0 ends sync and resets the sync controls through code 32.
         */
        @Override
        public void onModeReply(String content, int mode) {
            super.onModeReply(content, mode);
            if (mode == 0) {
                syncingValue = false;
                screenIdsText = "";
                handler.sendEmptyMessage(32);
            }
        }

        /**
         * For mode 0, content starting with "1" carries sync JSON after that character, e.g.
         * "1{"para":{...}}", and sync ends when another user is its "compereid". Any other content
         * is parsed whole, and type "-1" stops sync through code 12.
         */
        @Override
        public void onIndexedReply(String content, int mode) {
            super.onIndexedReply(content, mode);

            if (mode == 0) {
                String typeNum = content.substring(0, 1);
                Log.e("ImageBrowseActivity", "typeNum" + typeNum);
                if (typeNum.equals("1")) {
                    String result = content.substring(1);
                    try {
                        JSONObject dataObj = new JSONObject(result);
                        JSONObject msgObj = dataObj.getJSONObject("para");
                        String compereIdValue = msgObj.getString("compereid");
                        Log.e("ImageBrowseActivity", currentUserId + "typeNum" + compereIdValue);
                        if (syncingValue && !compereIdValue.equals(currentUserId)) {
                            syncingValue = false;
                            handler.sendEmptyMessage(32);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        JSONObject dataObj = new JSONObject(content);
                        String type = dataObj.getString("type");
                        if (type.equals("-1")) {
                            handler.sendEmptyMessage(12);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * For mode 2 the first five characters are skipped before the JSON; type "40" closes the
         * screen and "126" posts code 47.
         */
        @Override
        public void onArrayReply(String content, int mode) {
            super.onArrayReply(content, mode);
            if (mode == 2) {
                try {
                    String info = content.substring(5);
                    JSONObject obj = new JSONObject(info);
                    String typeNum = obj.getString("type");
                    if (typeNum.equals("40")) {
                        finish();
                    }
                    if (typeNum.equals("126")) {
                        handler.sendEmptyMessage(47);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A single field of "4" ends sync and resets its controls.
         */
        @Override
        public void onSingleFieldReply(String content) {
            super.onSingleFieldReply(content);
            if (content.equals("4")) {
                syncingValue = false;
                screenIdsText = "";
                handler.sendEmptyMessage(32);
            }
        }
    }

}
