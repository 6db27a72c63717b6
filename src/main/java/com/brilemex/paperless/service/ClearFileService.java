/*
 * Clears stale meeting files in the background. Each start request waits one second, reads the
 * stored meeting id and, if it is non-empty, runs clearFiles. clearFiles and collectFilesToClear
 * call each other once, sharing pendingPaths. The first call fills the list with every top-level
 * entry of the meeting folder except the one named after the current meeting, and the second
 * deletes those entries. On Android O and later the service runs in the foreground while it
 * exists.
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
import com.brilemex.paperless.util.ProtocolUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs once per start request and, when a meeting id is stored, deletes every entry under
 * App.MEETING_FILE_DIR whose name differs from the current meeting folder "(mid)".
 */
public class ClearFileService extends IntentService {

    /**
     * Paths of the top-level entries chosen for deletion. It is shared by clearFiles and
     * collectFilesToClear, and it is empty again once a delete pass finishes.
     */
    private List<String> pendingPaths = new ArrayList<>();
    /**
     * Name of the folder to keep, for example mid "12" gives "(12)". It is set before each scan.
     */
    private String currentMeetingDir = "";

    public ClearFileService() {
        super("ClearFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager mgr = (NotificationManager) App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a started service is put in the foreground here, on a low-importance
        // channel with notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("service_clear_file",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            mgr.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(
                    getApplicationContext(), "service_clear_file").build();
            startForeground(1, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Pauses one second before reading the preference. An interrupt just ends the pause
            // early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        String mid = ProtocolUtil.getPreference(this, "mid");
        currentMeetingDir = "(" + mid + ")";
        // A missing or empty id skips the scan, so nothing is deleted.
        if (!ProtocolUtil.isEmptyString(mid))
            clearFiles();
    }

    /**
     * Works in two passes. With an empty list it scans and collects. collectFilesToClear then
     * calls back here with a filled list, which takes the delete branch, so the recursion stops
     * after one round. The delete branch empties the list, so the next start request scans again.
     */
    private void clearFiles() {
        File dir;
        if (pendingPaths.size() == 0) {
            // scan MEETING_FILE_DIR, compare mid, delete others.
            dir = new File(App.MEETING_FILE_DIR);
            if (dir.isDirectory()) {
                collectFilesToClear(dir, pendingPaths);
            }
        } else {
            for (int i = 0; i < pendingPaths.size(); i++) {
                if (ProtocolUtil.isEmptyString(pendingPaths.get(i).toString()))
                    continue;
                dir = new File(pendingPaths.get(i).toString());
                if (dir.isFile()) {
                    dir.delete();
                } else {
                    deleteRecursively(dir);
                }
            }
            pendingPaths.clear();
        }
    }

    /**
     * Lists only the direct children of inFile and queues the path of each whose name differs from
     * currentMeetingDir. With current folder "(12)", the entries "(7)" and "notes.txt" are queued
     * while "(12)" is kept. Callers pass pendingPaths as pathsList, so clearing pendingPaths first
     * starts from an empty list. A non-empty result triggers the delete pass, and an unreadable
     * directory returns with nothing queued.
     */
    public void collectFilesToClear(File inFile, List<String> pathsList) {
        pendingPaths.clear();
        File[] files = inFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                try {
                    Log.e("tag",currentMeetingDir.equals(file.getName())+"当前会议目录"+currentMeetingDir+","+file.getName());
                    if(!currentMeetingDir.equals(file.getName())){
                        pathsList.add(file.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {

            }
        }
        if (pathsList.size() > 0) {
            clearFiles();
        }
    }

    /**
     * Empties the tree below inFile depth first, so each subdirectory's contents are removed
     * before the subdirectory itself. A regular file has no listing, so listFiles returns null and
     * the call returns; the parent loop then deletes it. Delete failures are ignored.
     */
    private void deleteRecursively(File inFile) {
        File[] files = inFile.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file);
                try {
                    file.delete();
                } catch (Exception e) {
                }
            } else {
                if (file.exists()) {
                    deleteRecursively(file);
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
