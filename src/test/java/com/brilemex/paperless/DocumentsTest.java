package com.brilemex.paperless;

import static com.brilemex.paperless.Flows.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brilemex.paperless.activity.ImageBrowseActivity;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.view.CanvasView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** Signed in, on the documents tab, with every download finished and unzipped. */
    static ExpandableListView documentsTab() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_files).performClick();
        final MeetingDatabase db = new MeetingDatabase(main);
        assertTrue(Host.until(() -> unzipped(db, "1") && unzipped(db, "2"), 20000));
        Host.run(500);
        return (ExpandableListView) main.findViewById(R.id.el_presentation_content);
    }

    /** The download day is stamped once FileControlService has unzipped the pages. */
    static boolean unzipped(MeetingDatabase db, String id) {
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("select download_time from t_doc where id=?", new String[]{id})) {
            return c.moveToFirst() && c.getString(0) != null && c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d");
        }
    }

    static void tapChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }

    /** Taps the meeting's first document and waits for the viewer to show its first page. */
    static ImageBrowseActivity openFirstDocument(ExpandableListView list) {
        tapChild(list, 0, 0);
        Host.until(() -> Host.topActivity() instanceof ImageBrowseActivity, 10000);
        ImageBrowseActivity viewer = (ImageBrowseActivity) Host.topActivity();
        Host.until(() -> page(viewer, 0).getDrawable() != null, 5000);
        return viewer;
    }

    static android.widget.ImageView page(ImageBrowseActivity viewer, int index) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) return (android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.image);
        }
        return new android.widget.ImageView(viewer);
    }

    static int currentItem(Activity viewer) {
        return ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem();
    }

    static JSONArray serverNotes() throws Exception {
        return api("104", new JSONObject().put("type", "3").put("user_id", "1").put("mid", "1")).getJSONArray("result_data");
    }

    /** What the stand-in keeps in its data file. */
    static JSONObject serverData() throws Exception {
        Field dir = TestApp.server.getClass().getDeclaredField("dataDir");
        dir.setAccessible(true);
        String text = new String(Files.readAllBytes(new File((File) dir.get(TestApp.server), "data.json").toPath()), "UTF-8");
        return new JSONObject(text.substring(text.indexOf('{')));
    }

    static Dialog openNoteDialog(ImageBrowseActivity viewer) {
        viewer.findViewById(R.id.img_file_notes).performClick();
        Host.run(300);
        return ShadowDialog.getLatestDialog();
    }

    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    // J8
    @Test
    public void documentsDownloadUnzipAndOpenInTheViewer() throws Exception {
        ExpandableListView list = documentsTab();
        ImageBrowseActivity viewer = openFirstDocument(list);
        assertEquals("年度工作总结.docx", StartTest.text(viewer, R.id.tv_file_name));
        assertEquals("1/3", StartTest.text(viewer, R.id.hint));
    }

    // J9
    @Test
    public void viewerPagesAndJumpsBackToABookmark() throws Exception {
        ImageBrowseActivity viewer = openFirstDocument(documentsTab());
        viewer.findViewById(R.id.img_next_page).performClick();
        Host.run(300);
        assertEquals("2/3", StartTest.text(viewer, R.id.hint));
        View bookmark = viewer.findViewById(R.id.img_file_bookmark);
        bookmark.setPressed(true);
        bookmark.performClick();
        bookmark.setPressed(false);
        SeekBar seek = (SeekBar) viewer.findViewById(R.id.seek_bar);
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.run(300);
        assertEquals(2, currentItem(viewer));
        assertEquals("3/3", StartTest.text(viewer, R.id.hint));
        viewer.findViewById(R.id.page_jump).performClick();
        Host.run(300);
        ListView bookmarks = (ListView) viewer.findViewById(R.id.recycler_view_bookmark);
        assertEquals(1, bookmarks.getAdapter().getCount());
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        Host.run(300);
        assertEquals(1, currentItem(viewer));
        assertEquals("2/3", StartTest.text(viewer, R.id.hint));
    }

    // J10
    @Test
    public void textNoteIsAddedEditedAndDeletedOnTheServer() throws Exception {
        ExpandableListView list = documentsTab();
        ImageBrowseActivity viewer = openFirstDocument(list);
        Dialog note = openNoteDialog(viewer);
        ((EditText) note.findViewById(R.id.notation_edit_txt)).setText("预算需复核");
        note.findViewById(R.id.notation_save_btn).performClick();
        viewer.onBackPressed();
        Host.until(() -> {
            try { return serverNotes().length() == 1; } catch (Exception e) { return false; }
        }, 10000);
        JSONObject saved = serverNotes().getJSONObject(0);
        assertEquals("预算需复核", saved.getString("data"));
        assertEquals("1", saved.getString("fileid"));

        viewer = openFirstDocument(list);
        note = openNoteDialog(viewer);
        assertEquals("预算需复核", ((EditText) note.findViewById(R.id.notation_edit_txt)).getText().toString());
        ((EditText) note.findViewById(R.id.notation_edit_txt)).setText("预算已复核");
        note.findViewById(R.id.notation_save_btn).performClick();
        viewer.onBackPressed();
        Host.until(() -> {
            try { return serverNotes().getJSONObject(0).getString("data").equals("预算已复核"); } catch (Exception e) { return false; }
        }, 10000);
        assertEquals(1, serverNotes().length());

        viewer = openFirstDocument(list);
        openNoteDialog(viewer).findViewById(R.id.notation_delete).performClick();
        Host.until(() -> {
            try { return serverNotes().length() == 0; } catch (Exception e) { return false; }
        }, 10000);
        assertEquals(0, serverNotes().length());
    }

    // J8: an empty file in the queue is downloaded like the others, and pages unzipped over longer old ones keep only the new bytes
    @Test
    public void anEmptyFileIsDownloadedAndUnzippedPagesReplaceTheOldOnes() throws Exception {
        Field dir = TestApp.server.getClass().getDeclaredField("dataDir");
        dir.setAccessible(true);
        new java.io.FileOutputStream(new File((File) dir.get(TestApp.server), "files/meeting/promo.mp4")).close();
        MainActivity main = Flows.signIn("123456");
        MeetingDatabase db = new MeetingDatabase(main);
        assertTrue(Host.until(() -> {
            try (android.database.Cursor c = db.getReadableDatabase().rawQuery("select download_status from t_doc where id=?", new String[]{"3"})) {
                return c.moveToFirst() && "1".equals(c.getString(0));
            }
        }, 20000));
        File zip = new File(App.RES_DIR, "pages.zip");
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("page_1"));
            out.write("new".getBytes("UTF-8"));
        }
        File page = new File(App.RES_DIR, "pages/page_1");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "older and longer".getBytes("UTF-8"));
        ProtocolUtil.extractZip(zip.getPath(), App.RES_DIR + "pages");
        assertEquals("new", new String(Files.readAllBytes(page.toPath()), "UTF-8"));
    }

    // J11
    @Test
    public void handwritingIsStoredAndThePageImagesReachTheServerOnLeaving() throws Exception {
        ImageBrowseActivity viewer = openFirstDocument(documentsTab());
        // without the overlay permission the pen tool asks for it, and the viewer stays for the next tap
        viewer.findViewById(R.id.img_open_tools).performClick();
        assertEquals("请您开启悬浮窗权限！", ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        Host.run(300);
        assertSame(viewer, Host.topActivity());
        ShadowSettings.setCanDrawOverlays(true);
        viewer.findViewById(R.id.img_open_tools).performClick();
        FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.frameLayout);
        View canvas = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(canvas instanceof CanvasView);
        drag(canvas, 300, 300, 400, 350, 500, 420);
        Field tools = ImageBrowseActivity.class.getDeclaredField("penToolView");
        tools.setAccessible(true);
        ((View) tools.get(viewer)).findViewById(R.id.img_tool_open).performClick();
        // the stored stroke is read back for the page view to draw
        assertTrue(Host.until(() -> ImageBrowseActivity.paintRows.size() == 1, 3000));
        Host.run(1000);
        viewer.onBackPressed();
        Host.until(() -> {
            try { return serverData().getJSONArray("uploads").length() > 0; } catch (Exception e) { return false; }
        }, 15000);
        JSONObject upload = serverData().getJSONArray("uploads").getJSONObject(0);
        assertEquals("postil", upload.getString("kind"));
        assertEquals("1", upload.getString("file_id"));
    }

    // J14
    @Test
    public void publicLibraryFileDownloadsAndOpens() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_files).performClick();
        Host.run(300);
        main.findViewById(R.id.tv_public_file).performClick();
        Host.run(500);
        ListView list = (ListView) main.findViewById(R.id.list_public_files);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.run(300);
        assertTrue(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.id_treenode_label)).getText().toString().startsWith("guide.txt"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Host.until(() -> "已下载".equals(String.valueOf(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.tv_item_status)).getText())), 10000));
        Host.run(300);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
    }
}
