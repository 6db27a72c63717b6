/*
 * Unpacks a downloaded archive in the background and records when it happened. Each start intent
 * carries the archive path under "unPath" and a document id under "id". After extraction it stores
 * the current date against the id in the meeting database. It then posts two EventBus events so
 * listeners refresh their file list and recheck that document. On Android O and later it runs in
 * the foreground, on the same channel name as the clearing service, with notification id 2.
 */
package com.brilemex.paperless.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.brilemex.paperless.R;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.ProtocolUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simple.eventbus.EventBus;

public class FileControlService extends IntentService {

    private MeetingDatabase fileRecordDao;

    /**
     * Download times are stored as year-month-day strings with no time part.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public FileControlService() {
        super("FileControlService");
        fileRecordDao = new MeetingDatabase(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager mgr = (NotificationManager) App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("service_clear_file",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            mgr.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(
                    getApplicationContext(), "service_clear_file").build();
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras, since getExtras is read without a check.
        String path = intent.getExtras().getString("unPath");
        String fileId = intent.getExtras().getString("id");
        Log.e("Tag", "文件开始处理" + path);

        if (!ProtocolUtil.isEmptyString(path)) {
            // Extracts into a folder named after the archive minus its last four characters, so
            // "/docs/report.zip" unpacks into "/docs/report".
            ProtocolUtil.extractZip(path, path.substring(0, path.length() - 4));
            Date now = new Date();
            String downloadTime = dateFormat.format(now);
            fileRecordDao.updateDocDownloadTime(fileId, downloadTime);
            // extract file, then save downloadTime, finally post events.
            EventBus.getDefault().post("", "updateFiles");
            // Listeners tagged "checkFileStatus" receive the document id, while "updateFiles" gets
            // an empty payload.
            EventBus.getDefault().post(fileId, "checkFileStatus");
        }
    }
}
