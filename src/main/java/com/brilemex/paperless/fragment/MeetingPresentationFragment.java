/*
 * Lists the current meeting's documents, grouped by topic in an expandable list, and opens the one
 * that is tapped. A child click reads the MeetingDoc from the adapter and then does one of three
 * things: it reports the document's download status, opens the local file in an external app
 * through FileUtils, or runs DocConvertTask on a two-thread pool. That task unzips the package
 * beside itself if needed, finds the image-name prefix in the extracted folder and opens
 * ImageBrowseActivity on the main thread; if the package is missing, it sends a status message
 * instead. PresentationHandler brings every result back to the UI and re-enables the list that a
 * click disables. An "updateFiles" event rebuilds the list through refreshList. Fields such as
 * selectedDoc, imagePath and fileConvertName carry one click's state into the task.
 */
package com.brilemex.paperless.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.activity.ImageBrowseActivity;
import com.brilemex.paperless.adapter.MeetingFilesAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.util.FileUtils;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.File;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingPresentationFragment extends Fragment {
    public ExpandableListView presentationList;
    /**
     * Replaced in refreshList by a database built from the attached activity.
     */
    private MeetingDatabase dao = new MeetingDatabase(getActivity());

    private DocConvertTask convertTask;
    /**
     * Initialized with the fragment, so it is bound to the constructing thread's looper. Worker
     * threads post their results to it.
     */
    private PresentationHandler handler = new PresentationHandler();
    private String imagePath;
    private String docId;
    private String isCollection = "";
    private String userId = "";

    /**
     * Two worker threads, so two conversion tasks can run at the same time. Both read and write
     * this fragment's fields.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    private String fileType = "";
    private String fileName = "";

    private int fileNum = 0;
    /**
     * Result of the last refreshList call. onResume replaces only the adapter's own topics array.
     */
    private MeetingTopic[] topics;

    private String downloadStatus;

    private MeetingFilesAdapter docAdapter;
    private TextView noFileView;
    private String fileConvertName;
    private MeetingDoc selectedDoc;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meeting_file_viewpager, container, false);
        presentationList = view.findViewById(R.id.el_presentation_content);
        noFileView = view.findViewById(R.id.tv_no_file);
        // Must be set before refreshList, which queries topics for this user.
        userId = App.loadUuid();
        // Registered before the first refreshList, so updateFiles can trigger later reloads. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        refreshList();
        bindListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dao != null && docAdapter != null) {
            // Re-queries topics when returning from a viewer, so the adapter shows current read
            // and download states without being replaced or re-expanded.
            docAdapter.topics = dao.queryTopics(ProtocolUtil.getPreference(getActivity(), "mid"), userId, "");
            docAdapter.notifyDataSetChanged();
        }
    }

    private void bindListeners() {
        presentationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // 防止快速点击
                presentationList.setEnabled(false);
                selectedDoc = (MeetingDoc) docAdapter.getChild(groupPosition, childPosition);
                fileName = selectedDoc.file_name;
                imagePath = "";
                // file_convert_num must be a decimal integer string; otherwise parseInt throws
                // from inside the click handler.
                fileNum = Integer.parseInt(selectedDoc.file_convert_num);
                docId = selectedDoc.id;
                fileType = selectedDoc.file_type;
                // Without a download URL there is nothing to open. Returning false leaves the
                // click unhandled.
                if (ProtocolUtil.isEmptyString(selectedDoc.downloadUrl)) {
                    presentationList.setEnabled(true);
                    return false;
                } else if (ProtocolUtil.isEmptyString(selectedDoc.download_time)) {
                    downloadStatus = dao.getDocDownloadStatus(selectedDoc.id);
                    Log.e("tag", "文件未解压" + downloadStatus);
                    switch (downloadStatus) {
                        case "-1":
                            handler.sendEmptyMessage(8);
                            break;
                        case "2":
                            handler.sendEmptyMessage(6);
                            break;
                        case "4":
                            handler.sendEmptyMessage(7);
                            break;
                        default:
                            ToastUtil.showToast(getActivity(), "文件正在解压，请稍后！");
                            break;
                    }
                    presentationList.setEnabled(true);
                    return false;
                } else if (selectedDoc.downloadUrl.length() > 4 && !selectedDoc.downloadUrl.substring(selectedDoc.downloadUrl.lastIndexOf(".") + 1, selectedDoc.downloadUrl.length()).toLowerCase().equals("dtq")) {
                    File file = new File(selectedDoc.locatePath);
                    // If the local file is missing, nothing happens except that the list is
                    // re-enabled.
                    if (file.exists() && file.isFile()) {
                        try {
                            getActivity().startActivity(FileUtils.getOpenFileIntent(getActivity(), selectedDoc.locatePath));
                        } catch (ActivityNotFoundException e1) {
                            e1.printStackTrace();
                            ToastUtil.showToast(getActivity(), "未找到可打开该文件的程序！");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    presentationList.setEnabled(true);
                } else {
                    // 需要解压则检查解压情况
                    fileConvertName = selectedDoc.file_convert_name;
                    // Records the doc id in the adapter's openedDocIds once, then marks the document
                    // read with "1".
                    if (docAdapter != null && !docAdapter.openedDocIds.contains(docId)) {
                        docAdapter.openedDocIds.add(docId);
                        docAdapter.notifyDataSetChanged();
                    }
                    // The read state is written before conversion starts, so it is set even if
                    // unzipping later fails.
                    dao.updateDocReadStatus(docId, "1");
                    convertTask = new DocConvertTask();
                    // The list stays disabled until the task sends message 9 or a status message.
                    executor.execute(convertTask);
                }
                return true;
            }
        });
    }

    private class PresentationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // 更新文档列表
                    refreshList();
                    break;
                // Sent by DocConvertTask when it starts; the handler does nothing with it.
                case 5:
                    break;
                case 6:
                    presentationList.setEnabled(true);
                    ToastUtil.showToast(getActivity(), "文件正在下载请稍后...");
                    break;
                case 7:
                    presentationList.setEnabled(true);
                    ToastUtil.showToast(getActivity(), "文件等待下载中...");
                    break;
                case 8:
                    // Marks the document with status 4 in the database and in memory, broadcasts
                    // DOWNLOAD_FAIL_FILE, then reloads the adapter's topics so the new status
                    // appears.
                    dao.updateDocStatus(selectedDoc.id, 4);
                    selectedDoc.setDownloadStatus(4);
                    Intent i = new Intent();
                    i.setAction("DOWNLOAD_FAIL_FILE");
                    getActivity().sendBroadcast(i);
                    if (dao != null && docAdapter != null) {
                        docAdapter.topics = dao.queryTopics(ProtocolUtil.getPreference(getActivity(), "mid"), userId, "");
                        docAdapter.notifyDataSetChanged();
                    }
                    ToastUtil.showToast(getActivity(), "文件下载中，请稍后");
                    presentationList.setEnabled(true);
                    break;
                // Sent 1.5 seconds after the image browser is posted, so the list is re-enabled
                // only after the viewer has had time to start.
                case 9:
                    presentationList.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    }

    private void openImageBrowser() {
        Intent intent = new Intent(getActivity(), ImageBrowseActivity.class);
        // imagePath is the prefix ending in "_" found by findPresentationPrefix, or "" if no file
        // matched.
        intent.putExtra("images", imagePath);
        Bundle bundle = new Bundle();
        bundle.putString("doc_id", docId);
        bundle.putString("is_collection", isCollection);
        bundle.putString("fileName", fileName);
        bundle.putString("type", "0");
        bundle.putString("fileType", fileType);
        bundle.putInt("fileNum", fileNum);
        intent.putExtras(bundle);
        this.getActivity().startActivity(intent);
        System.gc();
    }

    /**
     * 检查文件是否需要解压，若需要则解压
     *
     * @param locatePath 文件路径
     * @return 需要解压但文件不存在时返回false
     */
    private boolean unzipIfNeeded(String locatePath) {
        // The directory is the path before its last '.', e.g. "/sdcard/doc/abc.dtq" gives
        // "/sdcard/doc/abc", the folder that unzipFile extracts into.
        if (!ProtocolUtil.isEmptyString(locatePath)) {
            StringTokenizer tokenizer = new StringTokenizer(locatePath, ".");
            if (tokenizer.hasMoreElements()) {
                String prefixPath = locatePath.substring(0, locatePath.lastIndexOf("."));
                File prefixFile = new File(prefixPath);
                // If the folder exists, it is searched for images. Otherwise the package is
                // unzipped and this method calls itself again so the new folder gets searched. It
                // returns false only when neither the folder nor the package file exists.
                if (prefixFile.exists()) {
                    findPresentationPrefix(prefixFile);
                } else if (!prefixFile.exists()) {
                    if (!new File(locatePath).exists()) {
                        return false;
                    }
                    ProtocolUtil.unzipFile(locatePath);
                    unzipIfNeeded(locatePath);
                }
            }
        }
        // Also returns true for an empty path, in which case imagePath stays "".
        return true;
    }

    private void findPresentationPrefix(File file) {
        Log.e("MeetingFileFragment", "执行获取文件！");
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Recurses into subfolders, skipping any path that contains "/.", that is, hidden
                // folders and everything under them.
                if (f.isDirectory() && f.getPath().indexOf("/.") == -1) {
                    findPresentationPrefix(f);
                } else if (f.isFile()) {
                    // A file whose name contains both fileConvertName and '_' sets imagePath to
                    // its path up to the last '_', e.g. ".../abc/deck_3.jpg" gives
                    // ".../abc/deck_". The break ends only this folder's loop; the parent's loop
                    // keeps scanning and can overwrite the value.
                    if (f.getName().contains(fileConvertName)) {
                        if (f.getName().contains("_")) {
                            String path = f.getPath();
                            path = path.substring(0, path.lastIndexOf("_"));
                            imagePath = path + "_";
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor, using the fields set by the most recent click, chiefly selectedDoc and
     * fileConvertName.
     */
    class DocConvertTask implements Runnable {
        @Override
        public void run() {
            handler.sendEmptyMessage(5);
            if (unzipIfNeeded(selectedDoc.locatePath)) {
                // Started on the main thread: starting an activity walks this screen's views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openImageBrowser();
                    }
                });
                try {
                    // The thread sleeps before sending 9, giving the posted startActivity time to
                    // run before the list accepts clicks again.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    handler.sendEmptyMessage(9);
                }
            } else {
                // The package file is missing. Status "2" sends 6, "4" sends 7, and any other
                // value sends 8, which marks the document failed.
                downloadStatus = dao.getDocDownloadStatus(selectedDoc.id);
                Log.e("tag", "文件已解压" + downloadStatus);
                switch (downloadStatus) {
                    case "2":
                        handler.sendEmptyMessage(6);
                        break;
                    case "4":
                        handler.sendEmptyMessage(7);
                        break;
                    default:
                        handler.sendEmptyMessage(8);
                        break;
                }
            }

        }
    }

    // 刷新文档列表
    public void refreshList() {
        // A new database object is created on each refresh, using the current activity.
        dao = new MeetingDatabase(getActivity());
        topics = dao.queryTopics(ProtocolUtil.getPreference(getActivity(), "mid"), userId, "");
        if (topics != null) {
            if (topics.length > 0) {
                noFileView.setVisibility(View.GONE);
            } else noFileView.setVisibility(View.VISIBLE);
            // Each refresh creates a new adapter, which replaces its openedDocIds too, and then
            // expands every topic group.
            docAdapter = new MeetingFilesAdapter(userId, topics, getActivity(), 0);
            presentationList.setAdapter(docAdapter);
            for (int i = 0; i < topics.length; i++) {
                presentationList.expandGroup(i);
            }
        } else {
            noFileView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on an EventBus worker thread. Sending 2 moves refreshList onto the handler's thread,
     * because it touches views. The result string is ignored.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "updateFiles")
    public void updateFiles(String result) {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
