/*
 * Once init has run, each uncaught exception is first shown as a toast on a separate looper
 * thread. Version data and every static Build field are then gathered into a shared map and
 * written, together with the stack trace chain, to a timestamped file under App.LOG_DIR. Only a
 * null throwable with a previous handler present goes to that previous handler.
 */
package com.brilemex.paperless.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brilemex.paperless.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * Process-wide handler for uncaught exceptions. It writes device info and the stack trace to a log
 * file, asks screens to close through EventBus, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	//默认的UncaughtExceptionHandler
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	/**
	 * Created eagerly; init must run before any crash, since handling reads the stored context.
	 */
	private static CrashHandler instance = new CrashHandler();
	
	private Context context;
	/** 用于格式化日期*/
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/** 收集异常信息*/
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	
	private CrashHandler(){
		
	}
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	/**
	 * 初始化设置
	 * 
	 * @param context
	 */
	public void init(Context context){
		this.context = context;
		
		// Saved before it is replaced, so an exception this class declines can be passed on.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**
	 * 出现未捕获异常时调用
	 */
	public void uncaughtException(Thread thread, Throwable throwable) {
		// handleException returns false only for a null throwable, so every non-null crash takes
		// the close-and-kill path.
		if(handleException(throwable) ||null == defaultHandler){
			try {
				EventBus.getDefault().post("", "finishSyncScreenActivity");
				EventBus.getDefault().post("1", "finishActivity");
				// The pause lets subscribers of the first two events run before the main screen is
				// told to finish and the process is killed.
				Thread.sleep(1000);
				EventBus.getDefault().post("", "finishMainActivity");
				android.os.Process.killProcess(android.os.Process.myPid());
			}catch (Exception e) {
					Log.e("CrashHandler", "error : ", e);
			}
		}else {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
	
	/**
	 * 处理异常：提示、收集设备信息并保存错误日志
	 * 
	 * @param throwable
	 * @return 是否已处理
	 */
	private boolean handleException(Throwable throwable) {
		if (throwable == null) {
			return false;
		}
			
		Log.e("tag","奔溃性异常捕捉"+"1"+throwable.toString());
			
		// The crashing thread may have no looper, so the toast gets a new thread with one;
		// Looper.loop keeps that thread alive while the toast shows.
		new Thread() {
			@Override
			public void run() {
					Looper.prepare();
					
					Toast.makeText(
							context, "很抱歉" + throwable.toString(), Toast.LENGTH_LONG)
							.show();
					Looper.loop();
				}
			}.start();
			
			// Runs without waiting for the toast thread; the map and the file are built on the
			// crashing thread.
			collectDeviceInfo(context);		
			saveCrashInfo(throwable);
			return true;
	}
	
	/**
	 * 收集应用版本与设备参数信息
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			
			if (pi != null) {
				String versionName = pi.versionName == null?"null":pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		}catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}
		// Build's fields are static, so get(null) reads them; a null or unreadable value throws,
		// and that field is logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			}catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}
	
	/**
	 * 保存错误信息到文件中
	 * 
	 * @param throwable
	 * @return 返回文件名称
	 */
	private String saveCrashInfo(Throwable throwable) { 
		StringBuffer sb = new StringBuffer();
		// One key=value line per entry, in the map's hash order, ahead of the trace.
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
		}
		
		
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		Throwable cause = throwable.getCause();
		// Each cause in the chain is also printed on its own after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Joins local time and epoch millis, e.g. crash-<yyyy-MM-dd-HH-mm-ss>-<millis>.log;
			// the millis part keeps crashes within the same second apart.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			
			//判断sd卡是否已挂载
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = App.LOG_DIR;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + fileName);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
			
			return fileName;
		}catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
		// Reached only when building or writing the file threw.
		return null;
	}
}
