/*
 * Shows a document page mirrored from another terminal and keeps its zoom, pan and ink strokes in
 * step with the sender. Updates arrive two ways: EventBus subscribers running on background
 * threads, and a SyncListener registered with TcpSocketManager. Both parse JSON into fields and
 * post integer codes to ScreenHandler, which does the view work on the main thread. The sender's
 * size (centralpoint_x/y) becomes the screen ratios scaleFactorX/Y, and applyMatrix multiplies
 * these into the sender's scale and offset before handing the result to the SyncPhotoViewAttacher.
 * Page bitmaps are decoded by PageBitmapLoader, and strokes are read from a local notation table
 * by NotationLoader on a two-thread pool.
 */
package com.brilemex.paperless.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.SyncRequestDialogAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.SyncData;
import com.brilemex.paperless.tcp.AbstractTcpResult;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uk.co.senab.photoview.SyncPhotoView;
import uk.co.senab.photoview.db.DataBaseManager;
import uk.co.senab.photoview.db.IFindPurpose;
import uk.co.senab.photoview.db.LoadingCreateDataTable;
import uk.co.senab.photoview.db.NotationTableDaoImpl;
import uk.co.senab.photoview.SyncPhotoViewAttacher;
import uk.co.senab.photoview.stroke.StrokeRecord;

public class SyncScreenActivity extends BaseActivity {
	/**
	 * Strokes for the current page. A CopyOnWriteArrayList because NotationLoader adds to it on a
	 * pool thread while the main thread passes it to the view. onDestroy sets it to null, and
	 * NotationLoader creates a new list if it finds null.
	 */
	public List<StrokeRecord> syncNotations = new CopyOnWriteArrayList<StrokeRecord>();
	private SyncPhotoView photoView;
	/**
	 * Local display size in pixels. While it is zero, every parser skips computing the scale
	 * ratios.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Local size divided by sender size. For example, a 1920 screen against a 1280 sender gives
	 * 1.5. It stays 0 until sender data is parsed, and applyMatrix then skips the update because
	 * the scale comes out zero.
	 */
	private float scaleFactorX = 0;
	private float scaleFactorY = 0;
	/**
	 * The sender's centralpoint_x/y values, used as the denominators of the ratios above.
	 */
	int senderWidth = 0;
	int senderHeight = 0;
	/**
	 * Folder of the converted page images, read from the document's locate_path record. The last
	 * four characters are removed before use.
	 */
	private String locatePath = "";
	/**
	 * Base name of the page image files. Page files are named base_N with N starting at 1.
	 */
	private String fileConvertName = "";
	/**
	 * Zero-based page index. The image file suffix is pageNum + 1.
	 */
	private int pageNum = 0;
	private MeetingDatabase localStore = new MeetingDatabase(this);
	private NotationTableDaoImpl notationDao;
	private SyncListener screenListener;
	/**
	 * Acts as a state flag: null means no document has been shown yet. The first load creates it,
	 * and the close paths in SyncListener reset it to null, which also makes those paths run only
	 * once.
	 */
	RelativeLayout.LayoutParams layoutParams;
	public Matrix matrix;
	/**
	 * Created when the activity is constructed, so it is bound to the main looper and
	 * handleMessage runs on the UI thread.
	 */
	private final ScreenHandler handler = new ScreenHandler();
	SyncPhotoViewAttacher photoAttacher;
	FrameLayout photoContainer;
	/**
	 * Raw scale and offset from the sender, before the screen ratio is applied.
	 */
	float matrixScaleX = 0;
	float matrixScaleY = 0;
	float matrixOffsetX = 0;
	float matrixOffsetY = 0;
	private int dialogWidth;
	private int dialogHeight;
	private PopupWindow serverPopup;
	private TextView progressText;
	/**
	 * Written on an EventBus thread and read by message 16 on the main thread.
	 */
	private String downloadPercent = "";
	private DataBaseManager dbManager = new DataBaseManager();
	private Bitmap currentBitmap;
	String fileId = "";
	String compereId = "";
	LinearLayout exitLayout;
	private String fileType = "";
	/**
	 * One shared loader. Its synchronized run keeps the two pool threads from interleaving a clear
	 * with a reload.
	 */
	private NotationLoader notationLoader = new NotationLoader();
	/**
	 * Two threads, so a second stroke reload can queue behind the first on the loader's lock.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Incoming screenId strings are tested with contains, so a list such as "0,3" also matches
	 * this screen.
	 */
	private String screenId = "0";
	/**
	 * Latest sync JSON. checkFileStatus replays it, and it is posted back on the "syncScreen" tag
	 * when the view is left.
	 */
	private String syncData = "";
	/**
	 * True after a page change until the new bitmap is shown. While it is set, onMatrix clamps
	 * negative offsets to 0.
	 */
	private boolean reloading = false;
	LinearLayout tipLayout;
	String databaseName;
	/**
	 * Pending sync requests shown in the server popup. Only touched on the main thread.
	 */
	private List<SyncData> syncRequests = new ArrayList<SyncData>();

	/**
	 * Runs on an EventBus background thread. Every field is read with getString, so one missing
	 * key throws and the whole request is dropped after its stack trace is printed.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "refreshSyncScreen")
	public void refreshSyncQuest(String strSyncData) {
		try {
			JSONObject paraObj = (new JSONObject(strSyncData))
					.getJSONObject("para");
			SyncData request = new SyncData();
			request.compereid = paraObj.getString("compereid");
			request.centralpoint_x = paraObj.getString("centralpoint_x");
			request.centralpoint_y = paraObj.getString("centralpoint_y");
			request.fileId = paraObj.getString("fileId");
			request.fileName = paraObj.getString("fileName");
			request.pagenum = paraObj.getString("pagenum");
			request.userName = paraObj.getString("username");
			request.screenId = paraObj.getString("screenId");
			request.zoom = paraObj.getString("zoom");
			request.scaleX = paraObj.getString("scaleX");
			request.scaleY = paraObj.getString("scaleY");
			request.offsetX = paraObj.getString("offsetX");
			request.offsetY = paraObj.getString("offsetY");
			request.fileType = paraObj.getString("fileType");
			// Pending requests pile up in syncRequests, added by message -7 on the main thread, until
			// the popup's close button or message 10 clears them.
			handler.obtainMessage(-7, request).sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts only to progress for the document currently being waited on. Malformed JSON is
	 * ignored silently, and the text update is posted as 16 because views may only change on the
	 * main thread.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "checkFileProgress")
	public void checkFileProgress(String strPercent) {
		try {
			JSONObject json = new JSONObject(strPercent);
			if (json.getString("docId").equals(fileId)) {
				downloadPercent = json.getString("percent");
				handler.sendEmptyMessage(16);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * The screen size is read before the incoming data is parsed, because the parsers only compute
	 * ratios when it is non-zero and loadSyncInfo only schedules the first load when it is
	 * positive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager wm = this.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		dialogWidth = Math.round(getResources().getDimension(R.dimen.dp_230));
		dialogHeight = Math.round(getResources().getDimension(R.dimen.dp_160));
		matrix = new Matrix();
		initListener();
		initDatabase();
		Bundle bundles = getIntent().getExtras();
		String matrixData = bundles.getString("syncData");
		Log.e("tag", "矩阵数据" + matrixData);
		parseMatrixData(matrixData);
		loadSyncInfo(matrixData);
	}

	/**
	 * Called on resume and on every focus change, because the system bars can come back after
	 * dialogs or focus loss. On 4.4 and above, sticky immersive mode keeps them hidden.
	 */
	protected void applyFullscreenFlags() {
		// Android 3.1-4.3
		if (Build.VERSION.SDK_INT > 11
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(View.GONE);
		}
		// Android 4.4以上
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		applyFullscreenFlags();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyFullscreenFlags();
	}

	/**
	 * Message 24 reapplies the matrix, and applyMatrix then posts 15 to redraw the strokes.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "refreshPhoto")
	public void refreshPhoto(String strRefresh) {
		if (photoView != null) {
			handler.sendEmptyMessage(24);
			Log.e("tag", "测试调用2_4_1");
		}

	}

	/**
	 * loadSyncInfo returns early while the document has no local record. When the status for the
	 * current fileId arrives, the stored syncData is replayed through the same path as onCreate so
	 * the page loads now.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "checkFileStatus")
	public void checkFileStatus(String status) {
		if (status.equals(fileId)) {
			parseMatrixData(syncData);
			loadSyncInfo(syncData);
		}
	}

	/**
	 * Vote and ballot both close the sync view through codes 21 and 22.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "startVote")
	public void startVote(String strVote) {
		handler.sendEmptyMessage(21);
	}

	@Subscriber(mode = ThreadMode.ASYNC, tag = "startBallot")
	public void startBallot(String staBallot) {
		handler.sendEmptyMessage(22);
	}

	/**
	 * The dialog cannot be cancelled by back or by an outside touch, so only its two buttons close
	 * it. Yes reports syncData on "syncScreen" before finishing.
	 */
	private void showExitDialog() {
		final Dialog exitDialog = new Dialog(this, R.style.Custom_Progress);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				dialogWidth, dialogHeight);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.exit_dialog, null);
		TextView title = dialogView
				.findViewById(R.id.tv_dialog_title);
		title.setText("是否退出同屏？");
		TextView yes = dialogView.findViewById(R.id.tv_dialog_yes);
		TextView no = dialogView.findViewById(R.id.tv_dialog_no);
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(19);
				EventBus.getDefault().post(syncData, "syncScreen");
				finishSync();
				exitDialog.dismiss();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(18);
				exitDialog.dismiss();
			}
		});
		exitDialog.setContentView(dialogView, param);
		// Dialog is sized from the dp_230 by dp_160 dimens read in onCreate.
		exitDialog.setCancelable(false);
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.show();
	}

	/**
	 * The first call (layoutParams null) creates the params and posts 1005, which attaches the
	 * view, decodes the page and applies the matrix, and 1011, which loads strokes. Later calls
	 * clear the strokes and post 1011 and 1006 for a page reload. Nothing is scheduled if the
	 * screen size is unknown or the document record is missing.
	 */
	private void loadSyncInfo(String syncInfo) {
		// Stored before parsing, so checkFileStatus can replay it even if this attempt stops
		// early.
		syncData = syncInfo;
		try {
			JSONObject jsonObject = new JSONObject(syncInfo);
			pageNum = jsonObject.getInt("pagenum");
			if (photoView != null) {
				photoView.pageIndex = pageNum;
			}
			fileId = jsonObject.getString("fileId");
			compereId = jsonObject.getString("compereid");
			if (!ProtocolUtil.isEmptyString(fileId)) {
				String docJson = localStore.getDocJson(fileId);
				Log.e("Tag", "解析结" + docJson);
				// No downloaded document yet: leave without touching layout state. checkFileStatus
				// retries once the file is ready.
				if (ProtocolUtil.isEmptyString(docJson)) {
					return;
				}
				JSONObject docObj = new JSONObject(docJson);
				locatePath = docObj.getString("locate_path");
				fileConvertName = docObj.getString("file_convert_name");
			}
			senderWidth = jsonObject.getInt("centralpoint_x");
			senderHeight = jsonObject.getInt("centralpoint_y");
			// No upper cap here, unlike onIndexedReply, which limits both ratios to 1.75.
			if (screenWidth != 0 && screenHeight != 0) {
				scaleFactorX = (float) screenWidth / (float) senderWidth;
				scaleFactorY = (float) screenHeight / (float) senderHeight;
			}
			Log.e("Tag", senderWidth + "," + senderHeight);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (layoutParams == null) {
			Log.e("tag", screenWidth + "文件具体路径1" + screenHeight);
			if (screenWidth > 0 && screenHeight > 0) {
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Drops the last four characters, for example "/data/doc/ab1234" becomes
				// "/data/doc/ab". Paths of four characters or fewer are left as they are.
				if (locatePath.length() > 4) {
					locatePath = locatePath.substring(0,
							locatePath.length() - 4);
				}
				Log.e("tag", "文件具体路径" + locatePath);
				handler.sendEmptyMessage(1005);
				handler.sendEmptyMessage(1011);
			}
		} else {
			// Old strokes are cleared before the reload so the previous page's ink is not drawn
			// over the new page. 1006 applies the matrix with negative offsets clamped and then
			// decodes the bitmap.
			if (locatePath.length() > 4) {
				syncNotations.clear();
				handler.sendEmptyMessage(1011);
				locatePath = locatePath.substring(0, locatePath.length() - 4);
				handler.sendEmptyMessage(1006);
			}
		}
	}

	/**
	 * Applies only when the screenId matches. fileType is optional, but every other key is
	 * required, and a missing one throws after the earlier fields were already assigned, leaving a
	 * partial update.
	 */
	private void parseMatrixData(String matrixData) {
		try {
			JSONObject matrixObj = new JSONObject(matrixData);
			// contains, not equals, so a multi-screen id list also matches.
			if (matrixObj.getString("screenId").contains(screenId)) {
				if (matrixObj.has("fileType")) {
					fileType = matrixObj.getString("fileType");
				}
				matrixScaleX = (float) matrixObj.getDouble("scaleX");
				matrixScaleY = (float) matrixObj.getDouble("scaleY");
				matrixOffsetX = (float) matrixObj.getDouble("offsetX");
				matrixOffsetY = (float) matrixObj.getDouble("offsetY");
				senderWidth = matrixObj.getInt("centralpoint_x");
				senderHeight = matrixObj.getInt("centralpoint_y");
				if (screenWidth != 0 && screenHeight != 0) {
					scaleFactorX = (float) screenWidth / (float) senderWidth;
					scaleFactorY = (float) screenHeight / (float) senderHeight;
				}
				Log.e("MatrixData.", matrixScaleX + "," + matrixScaleY + ","
						+ matrixOffsetX + "," + matrixOffsetY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		// Looks up the container, exit bar, progress text and tip layout used by the handler and
		// loaders. The photo view is disabled here.
		photoContainer = this.findViewById(R.id.linear_photo);
		exitLayout = findViewById(R.id.linear_exit_sync);
		progressText = findViewById(R.id.tv_file_progress);
		tipLayout = findViewById(R.id.linear_tip);
		photoContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExitDialog();
			}
		});
		photoView = findViewById(R.id.img_sync);
		photoView.setEnabled(false);
		// Replaces the listener set just above, so a tap on the container toggles the exit bar and
		// the exit bar itself opens the dialog.
		photoContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (exitLayout.getVisibility() == View.VISIBLE)
					exitLayout.setVisibility(View.GONE);
				else
					exitLayout.setVisibility(View.VISIBLE);
			}
		});
		exitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExitDialog();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_sync_screen;
	}

	/**
	 * Back is always consumed (returns true) and asks for confirmation. Confirming reports
	 * syncData on "syncScreen" and finishes. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("同屏进行中，是否退出？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EventBus.getDefault().post(syncData, "syncScreen");
							finishSync();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the "SyncScreenDatabase" file, creates its tables, then builds the notation DAO over
	 * the already open manager.
	 */
	private void initDatabase() {
		databaseName = "SyncScreenDatabase";
		dbManager.open(this, databaseName);
		new LoadingCreateDataTable().makeTable(this, dbManager);
		notationDao = new NotationTableDaoImpl(dbManager);
	}

	/**
	 * The null check makes repeated calls register only one listener. unregisterListener undoes it
	 * and resets the field so it can be registered again.
	 */
	public void initListener() {
		if (screenListener == null) {
			screenListener = new SyncListener();
			TcpSocketManager.getInstance().addListener(screenListener);
		}

	}

	public void unregisterListener() {
		if (screenListener != null) {
			TcpSocketManager.getInstance().removeListener(screenListener);
			screenListener = null;
		}
	}

	private void finishSync() {
		finish();
	}

	/**
	 * Unregisters from EventBus and the socket manager so no further callbacks post work, then
	 * releases the strokes and recycles the page bitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// NotationLoader recreates the list if it still runs after this point.
		if (syncNotations != null) {
			syncNotations.clear();
			syncNotations = null;
		}
		unregisterListener();
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
		photoAttacher = null;
		photoView = null;
		System.gc();
	}

	@Subscriber(mode = ThreadMode.ASYNC, tag = "dismissSyncDialog")
	public void dismissSyncDialog(String strDismiss) {
		handler.sendEmptyMessage(10);
	}

	/**
	 * Rebuilds the popup from the full syncRequests list each time a request arrives.
	 */
	private void showServerDialog() {
		// Dismisses any earlier popup first so only one is on screen.
		if (serverPopup != null && serverPopup.isShowing()) {
			serverPopup.dismiss();
		}

		View popupView = LayoutInflater.from(this).inflate(
				R.layout.meeting_secretary_server, null);
		// Two thirds of the width and three quarters of the height, with integer division: 1920 by
		// 1080 gives 1280 by 810.
		serverPopup = new PopupWindow(popupView, screenWidth / 3 * 2,
				screenHeight / 4 * 3, true);
		ListView serverList = popupView
				.findViewById(R.id.list_server_content);
		TextView tipText = popupView.findViewById(R.id.tv_tip);
		tipText.setText("申请同屏");
		SyncRequestDialogAdapter adapter = new SyncRequestDialogAdapter(this,
				syncRequests);
		serverList.setAdapter(adapter);
		TextView closeText = popupView
				.findViewById(R.id.tv_close_dialog);
		closeText.setVisibility(View.VISIBLE);
		closeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (serverPopup != null) {
					serverPopup.dismiss();
					if (syncRequests != null) {
						syncRequests.clear();
					}
				}
			}
		});
		// A background drawable lets the outside touch dismiss the popup. That dismissal keeps
		// syncRequests, while the close button and message 10 clear it.
		serverPopup.setBackgroundDrawable(new BitmapDrawable());
		serverPopup.setOutsideTouchable(true);
		if (photoContainer != null) {
			serverPopup.showAtLocation(photoContainer, Gravity.CENTER, 0, 0);
		}
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * EventBus tag "1021" also closes the view.
	 */
	@Subscriber(mode = ThreadMode.ASYNC, tag = "1021")
	public void closeActivity(String strClose) {
		finishActivity();
	}

	@Subscriber(mode = ThreadMode.ASYNC, tag = "finishSyncScreenActivity")
	public void finishSyncScreenActivity(String strFinish) {
		Log.e("tag", "关闭视图");
		finishActivity();
	}

	/**
	 * Copies the current display matrix, replaces scale and translation, and installs the result
	 * on the attacher. type 1 is used on page change to clamp negative offsets. The 10-slot array
	 * is larger than the 9 values Matrix fills.
	 */
	private void applyMatrix(int type) {
		float[] values = new float[10];
		SyncPhotoViewAttacher.getDisplayMatrix().getValues(values);
		// Remote scale and offset are multiplied by the screen ratio. Example: remote scaleX 1.2
		// with scaleFactorX 1.5 gives 1.8, and remote offsetX -100 becomes -150 here. The skew and
		// perspective slots keep the values read from the shared display matrix.
		values[Matrix.MSCALE_X] = matrixScaleX * scaleFactorX;
		values[Matrix.MSCALE_Y] = matrixScaleY * scaleFactorY;
		values[Matrix.MTRANS_X] = matrixOffsetX * scaleFactorX;
		values[Matrix.MTRANS_Y] = matrixOffsetY * scaleFactorY;
		// Example: a translation of -150 becomes 0, so the new page starts at its top-left corner.
		if (type == 1) {
			if (values[Matrix.MTRANS_X] < 0) {
				values[Matrix.MTRANS_X] = 0f;
			}
			if (values[Matrix.MTRANS_Y] < 0) {
				values[Matrix.MTRANS_Y] = 0f;
			}
		}

		// A zero scale, for example before the ratios are known, leaves the matrix untouched and
		// skips the redraw.
		if (values[Matrix.MSCALE_X] != 0 && values[Matrix.MSCALE_Y] != 0) {
			matrix.setValues(values);
			if (matrix != null && photoAttacher != null) {
				photoAttacher.setDisplayMatrix(matrix);
				Log.e("tag", values[Matrix.MSCALE_X] + ","
						+ values[Matrix.MSCALE_Y] + "矩阵变换"
						+ values[Matrix.MTRANS_X] + ","
						+ values[Matrix.MTRANS_Y]);
				handler.sendEmptyMessage(15);
			}
		}
	}

	/**
	 * Reads the image file for the current pageNum from locatePath/fileConvertName_(pageNum + 1),
	 * so pageNum 0 reads "_1". The result is kept in currentBitmap, which onDestroy recycles.
	 */
	private Bitmap loadPageBitmap(int page) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the bounds. inSampleSize is then fixed at 1, so the page is
		// decoded at full size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile((locatePath + "/" + fileConvertName + "_" + (pageNum + 1)), options);
		options.inSampleSize = 1;
		Log.e("Tag", screenWidth + "," + screenHeight + "缩放值"
				+ options.inSampleSize);
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel, so a 1920 by 1080 page takes about 4.1 MB.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		FileInputStream inputStream = null;
		String filePath = locatePath + "/" + fileConvertName + "_"
				+ (pageNum + 1);
		// A missing file leaves the stream null. decodeStream then returns null, and showBitmap
		// shows the tip layout instead of an image.
		try {
			inputStream = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
		}
		currentBitmap = BitmapFactory.decodeStream(inputStream, null,
				options);
		return currentBitmap;
	}

	/**
	 * Reloads the current page's strokes from the notation table. findStrokes calls findRow once
	 * per stored stroke.
	 */
	private class NotationLoader implements Runnable, IFindPurpose {

		/**
		 * Synchronized on the single loader instance, so reloads queued by 1011 and undo run one
		 * after another. Clearing first keeps a reload from duplicating strokes.
		 */
		public synchronized void run() {
			if (notationDao != null) {
				if (syncNotations == null) {
					syncNotations = new CopyOnWriteArrayList<StrokeRecord>();
				} else {
					syncNotations.clear();
				}
				notationDao.findStrokes(fileId, pageNum, compereId,
						NotationLoader.this);
			}

		}

		/**
		 * Each row posts 24, which reapplies the matrix and then redraws through 15, so strokes
		 * appear as they are read.
		 */
		public boolean findRow(StrokeRecord parameter) {
			syncNotations.add(parameter);
			handler.sendEmptyMessage(24);
			return true;
		}

		/**
		 * The row count is not used here.
		 */
		public void rowsFound(int size) {
		}
	}

	/**
	 * Decodes the page off the main thread and shows it in onPostExecute on the main thread. The
	 * integer argument (0 on first load, 1 on reload) is stored in loadedPage.
	 */
	class PageBitmapLoader extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak reference, so a pending task does not keep the image view alive after the activity
		 * goes away.
		 */
		private final WeakReference imageRef;
		private int loadedPage = -1;

		public PageBitmapLoader(ImageView imageView) {
			imageRef = new WeakReference(imageView);
		}

		protected Bitmap doInBackground(Integer... params) {
			return decodePage(params);
		}

		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		/**
		 * On success it hides the tip, sets the image and clears reloading, which ends the offset
		 * clamping in onMatrix. If the view was already collected, nothing changes.
		 */
		protected synchronized void showBitmap(Bitmap bitmap) {
			if (imageRef != null && bitmap != null) {
				ImageView imageView = (ImageView) this.imageRef.get();
				Log.e("tag", "imageView" + (imageView == null));
				if (imageView != null) {
					if (tipLayout != null
							&& tipLayout.getVisibility() == View.VISIBLE) {
						tipLayout.setVisibility(View.GONE);
					}
					imageView.setImageBitmap(bitmap);
					reloading = false;
				}
			} else {
				// A null bitmap, such as a missing page file, shows the tip layout.
				if (tipLayout != null && tipLayout.getVisibility() == View.GONE) {
					tipLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Synchronized on the task instance. It waits 200 ms, then decodes through loadPageBitmap.
		 */
		protected synchronized Bitmap decodePage(Integer... value) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.loadedPage = value[0];
			return loadPageBitmap(value[0]);
		}
	}

	/**
	 * Every view change from the event and socket callbacks passes through here on the main
	 * thread. Codes without a case fall through the switch and do nothing.
	 */
	private class ScreenHandler extends Handler {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 14:
				ToastUtil.showToast(SyncScreenActivity.this, "会议数据更新中！");
				finishActivity();
				break;
			// Adds the request and rebuilds the popup so it lists every request still pending.
			case -7:
				syncRequests.add((SyncData) message.obj);
				if (syncRequests.size() > 0) {
					showServerDialog();
				}
				break;
			// The attacher must exist before applyMatrix(0), because applyMatrix only installs the
			// matrix when photoAttacher is non-null.
			case 1005:
				Log.e("Tag", "调用1005");
				// The initial scale passed in is the sender's scale times the screen ratio,
				// matching what applyMatrix computes.
				photoAttacher = new SyncPhotoViewAttacher(photoView,
						SyncScreenActivity.this, false, true, matrixScaleX * scaleFactorX, fileType);
				new SyncScreenActivity.PageBitmapLoader(photoView)
						.execute(new Integer[] { 0 });
				applyMatrix(0);
				break;
			// Clears pending requests only if the popup was actually showing.
			case 10:
				if (serverPopup != null && serverPopup.isShowing()) {
					serverPopup.dismiss();
					if (syncRequests != null) {
						syncRequests.clear();
					}
				}
				break;
			case 16:
				if (progressText != null) {
					progressText.setText("文件正在下载: " + downloadPercent + "%");
				}
				break;
			// Clamps negative offsets for the new page, then decodes its bitmap.
			case 1006:
				if (photoView != null) {
					Log.e("tag", "重置化矩阵");
					applyMatrix(1);
					new SyncScreenActivity.PageBitmapLoader(photoView)
							.execute(new Integer[] { 1 });
				}
				break;
			// Runs on the pool, so the table query stays off the main thread.
			case 1011:
				executor.execute(notationLoader);
				break;
			// Hands the current list to the view and invalidates it. postInvalidate is also safe
			// from other threads.
			case 15:
				if (photoView != null) {
					Log.e("tag", "刷新成功");
					photoView.setStrokes(syncNotations);
					photoView.postInvalidate();
				}
				break;
			case 21:
				ToastUtil.showToast(SyncScreenActivity.this, "投票开始！");
				EventBus.getDefault().post(syncData, "syncScreen");
				finishActivity();
				break;
			case 22:
				ToastUtil.showToast(SyncScreenActivity.this, "表决开始！");
				EventBus.getDefault().post(syncData, "syncScreen");
				finishActivity();
				break;
			// Reached from refreshPhoto, from every stroke row, and from each matrix update.
			case 24:
				applyMatrix(0);
				break;
			case 25:
				finishActivity();
				break;
			case 52:
				if (!ProtocolUtil.isEmptyString(MainActivity.userName)) {
					App.setUserInfo(MainActivity.userName, MainActivity.deptName);
				}
				break;
			}

		}
	}

	/**
	 * Receives the socket messages. Several payloads start with five characters that are skipped
	 * before the JSON, and indexed replies use their first character as a type.
	 */
	private class SyncListener extends AbstractTcpResult {
		public void onMeetingChange() {
			handler.sendEmptyMessage(14);
		}

		public void onMeetingClose() {
			handler.sendEmptyMessage(25);
		}

		public void onNotify() {
		}

		/**
		 * Reply "4" tears the session down: close the view, delete this file's stored strokes and
		 * post "-1" on "syncScreen".
		 */
		@Override
		public void onSingleFieldReply(String fileClose) {
			super.onSingleFieldReply(fileClose);
			if (fileClose.equals("4")) {
				// Clearing layoutParams first makes a repeated "4" do nothing.
				if (layoutParams != null) {
					layoutParams = null;
					handler.sendEmptyMessage(25);
					notationDao.deleteAll(fileId);
					EventBus.getDefault().post("-1", "syncScreen");
				}
			}
		}

		@Override
		public Context getContext() {
			return getBaseContext();
		}

		/**
		 * Only mode 2 is handled. If the JSON fails to parse, type and mid stay empty and neither
		 * check below matches.
		 */
		@Override
		public void onArrayReply(String content, int mode) {
			super.onArrayReply(content, mode);
			if (mode == 2) {
				// Skips the five leading characters before the JSON.
				String para = content.substring(5);
				String type = "";
				String mid = "";
				try {
					JSONObject json = new JSONObject(para);
					type = json.getString("type");
					mid = json.optString("mid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Type "40" on mode 2 ends the session.
				if (type.equals("40")) {
					finish();
				}
				// A change (34) or close (129) of this terminal's meeting ends it too.
				if (mid.equals(ProtocolUtil.getPreference(SyncScreenActivity.this, "mid"))) {
					if (type.equals("34")) {
						onMeetingChange();
					}
					if (type.equals("129")) {
						onMeetingClose();
					}
				}
			}
		}

		/**
		 * Ignored until a document is shown. Otherwise it repeats the parseMatrixData reads,
		 * stores the payload as syncData so an exit reports the latest view, and posts 24 to
		 * reapply the matrix.
		 */
		@Override
		public void onMatrix(String property) {
			super.onMatrix(property);
			if (layoutParams != null) {
				String matrixData = property.substring(5);
				Log.e("Matrix", matrixData.toString());
				try {
					JSONObject matrixObj = new JSONObject(matrixData);
					// Example: a sender at 1280 and a screen at 1920 gives scaleFactorX 1.5, so a
					// remote offsetX of 40 is later drawn at 60.
					if (matrixObj.getString("screenId").contains(screenId)) {
						senderWidth = matrixObj.getInt("centralpoint_x");
						senderHeight = matrixObj.getInt("centralpoint_y");
						if (screenWidth != 0 && screenHeight != 0) {
							scaleFactorX = (float) screenWidth / (float) senderWidth;
							scaleFactorY = (float) screenHeight
									/ (float) senderHeight;
						}
						matrixScaleX = (float) matrixObj.getDouble("scaleX");
						matrixScaleY = (float) matrixObj.getDouble("scaleY");
						matrixOffsetX = (float) matrixObj.getDouble("offsetX");
						matrixOffsetY = (float) matrixObj.getDouble("offsetY");
						// While the new page is loading, negative offsets become 0, matching
						// applyMatrix(1) in message 1006.
						if (reloading) {
							if (matrixOffsetY < 0) {
								matrixOffsetY = 0;
							}
							if (matrixOffsetX < 0) {
								matrixOffsetX = 0;
							}
						}
						Log.e("MatrixData", matrixScaleX + ","
								+ matrixScaleY + "," + matrixOffsetX + ","
								+ matrixOffsetY);
						syncData = matrixData;
						handler.sendEmptyMessage(24);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Type "1" carries the file and page to show. It follows loadSyncInfo, but also queries
		 * the download status, caps the ratios at 1.75 and marks a page change as reloading.
		 */
		@Override
		public void onIndexedReply(String content, int mode) {
			super.onIndexedReply(content, mode);
			Log.e("tagg", content);
			// First character is the type, and the rest is the JSON.
			String typeNum = content.substring(0, 1);
			String para = content.substring(1);
			if (typeNum.equals("1")) {
				try {
					JSONObject message = new JSONObject(para);
					JSONObject paraObj = message.getJSONObject("para");
					pageNum = paraObj.getInt("pagenum");
					if (photoView != null) {
						photoView.pageIndex = pageNum;
					}
					fileId = paraObj.getString("fileId");
					compereId = paraObj.getString("compereid");
					if (!ProtocolUtil.isEmptyString(fileId)) {
						String docJson = localStore.getDocJson(fileId);
						Log.e("Tag", "解析结" + docJson);
						if (ProtocolUtil.isEmptyString(docJson)) {
							return;
						}
						JSONObject docObj = new JSONObject(docJson);
						locatePath = docObj.getString("locate_path");
						fileConvertName = docObj.getString("file_convert_name");
						localStore.queryDocDownloadStatus(fileId);
					}
					senderWidth = paraObj.getInt("centralpoint_x");
					senderHeight = paraObj.getInt("centralpoint_y");
					if (screenWidth != 0 && screenHeight != 0) {
						scaleFactorX = (float) screenWidth / (float) senderWidth;
						scaleFactorY = (float) screenHeight / (float) senderHeight;
						// Example: a 2560 screen against a 1280 sender gives 2.0, which is capped
						// to 1.75.
						if (scaleFactorX > 1.75f) {
							scaleFactorX = 1.75f;
						}
						if (scaleFactorY > 1.75f) {
							scaleFactorY = 1.75f;
						}
					}
					Log.e("Tag", senderWidth + "," + senderHeight);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// First document: create the params flag and post 1005. Strokes are then loaded
				// through message 24 after the attacher exists.
				if (layoutParams == null) {
					Log.e("tag", screenWidth + "文件具体路径1" + screenHeight);
					if (screenWidth > 0 && screenHeight > 0) {
						handler.sendEmptyMessage(-5);
						Log.e("tag", "文件具体路径2" + locatePath);
						layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						layoutParams
								.addRule(RelativeLayout.CENTER_IN_PARENT);
						if (locatePath.length() > 4) {
							locatePath = locatePath.substring(0,
									locatePath.length() - 4);
						}
						Log.e("tag", "文件具体路径" + locatePath);
						handler.sendEmptyMessage(1005);
					}
				} else {
					// Page or file change on a shown document: clear strokes, reload them (1011)
					// and reload the bitmap with clamped offsets (1006).
					if (locatePath.length() > 4) {
						// Stays true until showBitmap displays the new page.
						reloading = true;
						handler.sendEmptyMessage(-5);
						syncNotations.clear();
						handler.sendEmptyMessage(1011);
						locatePath = locatePath.substring(0, locatePath.length() - 4);
						handler.sendEmptyMessage(1006);
					}
				}
			}
		}

		/**
		 * Same teardown as reply "4" in onSingleFieldReply, guarded by layoutParams so it runs
		 * once.
		 */
		@Override
		public void onModeReply(String content, int mode) {
			super.onModeReply(content, mode);
			// Only mode 0 closes this view.
			if (layoutParams != null && mode == 0) {
				layoutParams = null;
				handler.sendEmptyMessage(25);
				notationDao.deleteAll(fileId);
				EventBus.getDefault().post("-1", "syncScreen");
			}
		}

		/**
		 * Live stroke messages for a shown document: either an undo or a new stroke to draw and
		 * store. The finally block posts 15 so the view redraws even when parsing fails.
		 */
		@Override
		public void onReply1009(String notation) {
			super.onReply1009(notation);
			if (layoutParams != null) {
				String requestJson = notation.substring(5);
				Log.e("Tag", "截取后的字符串" + requestJson);
				try {
					JSONObject matrixJson = new JSONObject(requestJson);
					if (matrixJson.getString("screenId").contains(screenId)) {
						// undo 1 clears the list, deletes stored strokes for this file, page and
						// compereId, and reloads the list from what the table still holds.
						int isUndo = matrixJson.getInt("undo");
						Log.e("tag", "undo=" + isUndo);
						if (isUndo == 1) {
							syncNotations.clear();
							notationDao.delete(fileId, pageNum, compereId);
							executor.execute(notationLoader);
						} else {
							JSONArray scribble = matrixJson.getJSONArray("val");
							Log.e("Tag打印批注数据", scribble.toString());
							// The "val" array is kept as JSON text in points, with color, type,
							// width and page taken from the message.
							StrokeRecord record = new StrokeRecord();
							record.points = scribble.toString();
							record.color = matrixJson.getInt("paintColor");
							record.type = matrixJson.getInt("type");
							record.width = (float) matrixJson
									.getDouble("paintSize");
							record.page = matrixJson.getInt("pagenum");
							syncNotations.add(record);
							if (photoView != null) {
								photoView.setStrokes(syncNotations);
							}
							// Stored under the page number carried by the message, not pageNum.
							notationDao.insertNotation(fileId, record.page,
									record.points, record.color, record.width, record.type,
									record.type, "0", compereId, compereId, "0",
									"1");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					Log.e("tag", "undo1");
					// Posted whether or not the message parsed, so the view always redraws with
					// the current list.
					handler.sendEmptyMessage(15);
				}
			}
		}
	}
}
