/*
 * Robolectric tests that drive the documents screens as a user would. Each signs in, waits for
 * downloads to be unzipped and opens a document in ImageBrowseActivity, or uses the public
 * library, then checks paging, bookmarks, text notes, handwriting and uploads. Shared helpers
 * reach the document list and the viewer's pages, read what TestApp.server stored through the api
 * helper or its data file, and send touch sequences. Downloads, decoding and uploads finish
 * outside the test's own steps, so checks poll with Host.until or wait with Host.run. Private
 * fields are read by reflection where no view shows the state.
 */
package com.brilemex.paperless;

import static com.brilemex.paperless.Flows.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brilemex.paperless.activity.ImageBrowseActivity;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.adapter.SyncViewPageAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.view.CanvasView;
import com.brilemex.paperless.widget.FileSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** Signed in, on the documents tab, with every download finished and unzipped. */
    static ExpandableListView documentsTab() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_files).performClick();
        // A second helper on the app's database, used here only to read the download state.
        final MeetingDatabase db = new MeetingDatabase(main);
        // Both documents "1" and "2" must be unzipped within 20 s or the helper fails. The 500 ms
        // run afterwards lets the list bind the finished rows.
        assertTrue(Host.until(() -> unzipped(db, "1") && unzipped(db, "2"), 20000));
        Host.run(500);
        return (ExpandableListView) main.findViewById(R.id.el_presentation_content);
    }

    /** The download day is stamped once FileControlService has unzipped the pages. */
    static boolean unzipped(MeetingDatabase db, String id) {
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("select download_time from t_doc where id=?", new String[]{id})) {
            // Only a yyyy-mm-dd day counts; a null or any other text means the unzip has not
            // finished.
            return c.moveToFirst() && c.getString(0) != null && c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d");
        }
    }

    static void tapChild(ExpandableListView list, int group, int child) {
        // An expandable list numbers groups and children in one flat sequence. Packing (group,
        // child) and converting it gives that index, e.g. the first child of an expanded first
        // group is flat position 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only rows on screen, so the first visible position is subtracted to
        // find the row view.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }

    /** Taps the meeting's first document and waits for the viewer to show its first page. */
    static ImageBrowseActivity openFirstDocument(ExpandableListView list) {
        tapChild(list, 0, 0);
        Host.until(() -> Host.topActivity() instanceof ImageBrowseActivity, 10000);
        ImageBrowseActivity viewer = (ImageBrowseActivity) Host.topActivity();
        // Waits up to 5 s for page 0's bitmap to be decoded and set on its ImageView.
        Host.until(() -> page(viewer, 0).getDrawable() != null, 5000);
        return viewer;
    }

    static android.widget.ImageView page(ImageBrowseActivity viewer, int index) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pager children carry their page index as a tag, so the page is found by its tag
            // rather than by child position.
            if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) return (android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.image);
        }
        // A page not yet created yields a new empty ImageView, so a polling caller sees a null
        // drawable instead of an exception.
        return new android.widget.ImageView(viewer);
    }

    static int currentItem(Activity viewer) {
        return ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem();
    }

    static JSONArray serverNotes() throws Exception {
        // Asks the server for user 1's notes in meeting 1, with the parameters the app sends;
        // result_data is the array of notes.
        return api("104", new JSONObject().put("type", "3").put("user_id", "1").put("mid", "1")).getJSONArray("result_data");
    }

    /** What the stand-in keeps in its data file. */
    static JSONObject serverData() throws Exception {
        // dataDir is private on the server object, so reflection reads it.
        Field dir = TestApp.server.getClass().getDeclaredField("dataDir");
        dir.setAccessible(true);
        String text = new String(Files.readAllBytes(new File((File) dir.get(TestApp.server), "data.json").toPath()), "UTF-8");
        // Text before the first brace is dropped so that only the JSON object is parsed.
        return new JSONObject(text.substring(text.indexOf('{')));
    }

    static Dialog openNoteDialog(ImageBrowseActivity viewer) {
        viewer.findViewById(R.id.img_file_notes).performClick();
        Host.run(300);
        // The note editor is a dialog, so the newest dialog Robolectric recorded after the click
        // is the one returned.
        return ShadowDialog.getLatestDialog();
    }

    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        // xy holds x,y pairs. The first pair is the down point, each later pair a move, and the
        // last pair is repeated as the up point. Times grow with the index, e.g. drag(v, 1, 2, 3,
        // 4) gives down(1,2) at t, move(3,4) at t+2 and up(3,4) at t+4.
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
        // The hint shows the one-based page over the page count, so "1/3" is the first of three
        // pages.
        assertEquals("1/3", StartTest.text(viewer, R.id.hint));
        // the page cache counts its bitmaps' bytes against its limit in bytes
        Field cacheField = ImageBrowseActivity.class.getDeclaredField("bitmapCache");
        cacheField.setAccessible(true);
        LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) cacheField.get(viewer);
        // Pages are decoded off the test's steps, so the check first waits for at least one cached
        // bitmap.
        assertTrue(Host.until(() -> cache.snapshot().size() > 0, 5000));
        int bytes = 0;
        for (Bitmap b : cache.snapshot().values()) bytes += b.getByteCount();
        // LruCache.size() sums sizeOf over its entries. It equals the summed byte counts only if
        // sizeOf measures bytes; counting entries would give 1 per bitmap.
        assertEquals(bytes, cache.size());
        viewer.onBackPressed();
        Host.run(2000);

        // the same document kept in a folder whose name has a dot opens as well
        MeetingDatabase db = new MeetingDatabase(viewer);
        File stored = new File(db.getLocatePath("1"));
        // The file is copied, under the same name, into a new folder v1.2 beside the original; the
        // original stays where it was.
        File moved = new File(stored.getParentFile(), "v1.2/" + stored.getName());
        moved.getParentFile().mkdirs();
        Files.copy(stored.toPath(), moved.toPath());
        android.content.ContentValues path = new android.content.ContentValues();
        path.put("locate_path", moved.getPath());
        db.getWritableDatabase().update("t_doc", path, "id = ?", new String[]{"1"});
        // After locate_path points at the copy, "updateFiles" is posted on the event bus so that
        // the list takes up the new path before the next tap.
        org.simple.eventbus.EventBus.getDefault().post("", "updateFiles");
        Host.run(1000);
        viewer = openFirstDocument(list);
        assertEquals("1/3", StartTest.text(viewer, R.id.hint));
    }

    // J9
    @Test
    public void viewerPagesAndJumpsBackToABookmark() throws Exception {
        ImageBrowseActivity viewer = openFirstDocument(documentsTab());
        viewer.findViewById(R.id.img_next_page).performClick();
        Host.run(300);
        // Next page moves from index 0 to 1, shown as "2/3".
        assertEquals("2/3", StartTest.text(viewer, R.id.hint));
        View bookmark = viewer.findViewById(R.id.img_file_bookmark);
        // The pressed state is set around the click, as a finger would set it, and the bookmark is
        // taken on page index 1.
        bookmark.setPressed(true);
        bookmark.performClick();
        bookmark.setPressed(false);
        SeekBar seek = (SeekBar) viewer.findViewById(R.id.seek_bar);
        seek.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself.
        // Progress 2 is the third page.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.run(300);
        assertEquals(2, currentItem(viewer));
        assertEquals("3/3", StartTest.text(viewer, R.id.hint));
        viewer.findViewById(R.id.page_jump).performClick();
        Host.run(300);
        ListView bookmarks = (ListView) viewer.findViewById(R.id.recycler_view_bookmark);
        // Only the bookmark on page index 1 is listed, so tapping item 0 jumps back to that page.
        assertEquals(1, bookmarks.getAdapter().getCount());
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        Host.run(300);
        assertEquals(1, currentItem(viewer));
        assertEquals("2/3", StartTest.text(viewer, R.id.hint));
        // every page file read is closed again
        String pages = new File(viewer.getIntent().getStringExtra("images")).getCanonicalFile().getParent();
        assertTrue(Host.until(() -> openFiles(pages) == 0, 3000));
    }

    /** The sync page adapter, which no screen hosts yet: its pages count, decode to the asked size, and a missing page file is no crash. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void syncPagerShowsItsPagesAtTheAskedSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(App.BASE_DIR, "syncpages");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p1"))) {
            // A 2000x1000 PNG; the assertion expects it decoded at 1000 wide for the 500x500
            // request, half its width.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // decodes on this thread, so a failure in the decode fails the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The arguments are the context, a four-entry cache, the path prefix ending in "p" (the
        // page file here is p1), the asked size of 500x500 and 2 pages.
        SyncViewPageAdapter pager = new SyncViewPageAdapter(app, new LruCache<String, Bitmap>(4), dir + "/p", 500, 500, 2);
        assertEquals(2, pager.getCount());
        FrameLayout container = new FrameLayout(app);
        ImageView first = ((View) pager.instantiateItem(container, 0)).findViewById(R.id.image_sync);
        pager.instantiateItem(container, 1); // page 2 has no file
        Host.run(300);
        assertEquals(1000, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
    }

    /** Descriptors this process holds on files under dir. */
    static int openFiles(String dir) {
        int n = 0;
        // Each entry of /proc/self/fd links to a file this process has open. Resolving the link
        // canonically gives that file's path, so entries under dir are counted. This needs a /proc
        // directory, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (fd.getCanonicalPath().startsWith(dir)) n++;
            } catch (java.io.IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    // J9: the page seek bar made without the layout's attributes
    @Test
    public void seekBarWithoutAttributesDrawsItsImageAboveTheBar() {
        FileSeekBar bar = new FileSeekBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material));
        // Built with no attributes, the bar still reserves room above the bar for its image and
        // none below.
        assertTrue(bar.getPaddingTop() > 0);
        assertEquals(0, bar.getPaddingBottom());
        bar.layout(0, 0, 600, 80);
        // The test passes if drawing into a real bitmap throws nothing; no pixel is checked.
        bar.draw(new Canvas(Bitmap.createBitmap(600, 80, Bitmap.Config.ARGB_8888)));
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
        // Polls the server for up to 10 s until it holds exactly one note; an error while polling
        // counts as not yet.
        Host.until(() -> {
            try { return serverNotes().length() == 1; } catch (Exception e) { return false; }
        }, 10000);
        JSONObject saved = serverNotes().getJSONObject(0);
        assertEquals("预算需复核", saved.getString("data"));
        assertEquals("1", saved.getString("fileid"));

        viewer = openFirstDocument(list);
        note = openNoteDialog(viewer);
        // Reopening the editor shows the saved text, so it loads the existing note rather than
        // opening blank.
        assertEquals("预算需复核", ((EditText) note.findViewById(R.id.notation_edit_txt)).getText().toString());
        ((EditText) note.findViewById(R.id.notation_edit_txt)).setText("预算已复核");
        note.findViewById(R.id.notation_save_btn).performClick();
        viewer.onBackPressed();
        Host.until(() -> {
            try { return serverNotes().getJSONObject(0).getString("data").equals("预算已复核"); } catch (Exception e) { return false; }
        }, 10000);
        // Editing replaces the note: there is still one entry, now holding the new text.
        assertEquals(1, serverNotes().length());

        viewer = openFirstDocument(list);
        note = openNoteDialog(viewer);
        note.findViewById(R.id.notation_close).performClick();
        // Close only hides this dialog, so a new one is opened for the delete.
        assertFalse("close shuts the editor", note.isShowing());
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
        // A zero-byte promo.mp4 is written into the server's files before sign-in, so it is
        // offered along with the meeting's other files.
        new java.io.FileOutputStream(new File((File) dir.get(TestApp.server), "files/meeting/promo.mp4")).close();
        MainActivity main = Flows.signIn("123456");
        MeetingDatabase db = new MeetingDatabase(main);
        // Waits up to 20 s for row 3 of t_doc to reach download_status "1".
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
        // The old page is longer than the three bytes in the zip. Without truncation, "new"
        // written over "older and longer" would read "newer and longer".
        Files.write(page.toPath(), "older and longer".getBytes("UTF-8"));
        ProtocolUtil.extractZip(zip.getPath(), App.RES_DIR + "pages");
        assertEquals("new", new String(Files.readAllBytes(page.toPath()), "UTF-8"));
    }

    // J11
    @Test
    public void thePenToolbarLeavesTheScreenWithTheViewer() throws Exception {
        ImageBrowseActivity viewer = openFirstDocument(documentsTab());
        // The overlay permission is granted first, since without it the pen tool only asks for the
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        viewer.findViewById(R.id.img_open_tools).performClick();
        Field tools = ImageBrowseActivity.class.getDeclaredField("penToolView");
        tools.setAccessible(true);
        View toolbar = (View) tools.get(viewer);
        Host.run(300);
        // The toolbar is attached while the viewer is open; it must be detached once the viewer is
        // destroyed.
        assertTrue(toolbar.isAttachedToWindow());
        viewer.onBackPressed();
        assertTrue(Host.until(viewer::isDestroyed, 10000));
        Host.run(300);
        assertFalse(toolbar.isAttachedToWindow());
    }

    // J11
    @Test
    public void handwritingIsStoredAndThePageImagesReachTheServerOnLeaving() throws Exception {
        ImageBrowseActivity viewer = openFirstDocument(documentsTab());
        // without the overlay permission the pen tool asks for it, and the viewer stays for the next tap
        viewer.findViewById(R.id.img_open_tools).performClick();
        // Without the permission a toast is shown and the tools stay closed.
        assertEquals("请您开启悬浮窗权限！", ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        Host.run(300);
        assertSame(viewer, Host.topActivity());
        ShadowSettings.setCanDrawOverlays(true);
        viewer.findViewById(R.id.img_open_tools).performClick();
        FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.frameLayout);
        // The drawing surface is the last child added to the viewer's frame.
        View canvas = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(canvas instanceof CanvasView);
        // Draws one stroke from (300,300) through (400,350) to (500,420).
        drag(canvas, 300, 300, 400, 350, 500, 420);
        Field tools = ImageBrowseActivity.class.getDeclaredField("penToolView");
        tools.setAccessible(true);
        ((View) tools.get(viewer)).findViewById(R.id.img_tool_open).performClick();
        // the stored stroke is read back for the page view to draw
        assertTrue(Host.until(() -> ImageBrowseActivity.paintRows.size() == 1, 3000));
        Host.run(1000);
        viewer.onBackPressed();
        // Leaving the viewer starts the upload. The server's uploads list is polled for up to 15
        // s, and its first entry must be of kind postil for file 1.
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
        // Tapping row 0 expands it, so row 1 becomes its first child, a file whose label starts
        // with guide.txt.
        assertTrue(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.id_treenode_label)).getText().toString().startsWith("guide.txt"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // each bind while the download runs shows it running
        for (int i = 0; i < 2; i++) {
            // getView with a null convertView builds a new row each time, so the status comes from
            // the adapter's data and not from a reused view.
            assertEquals("下载中", String.valueOf(((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_item_status)).getText()));
        }
        // Waits up to 10 s for the visible row to show the downloaded state.
        assertTrue(Host.until(() -> "已下载".equals(String.valueOf(((android.widget.TextView) list.getChildAt(1).findViewById(R.id.tv_item_status)).getText())), 10000));
        Host.run(300);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Once downloaded, a tap hands the file to another app: the next started intent is
        // ACTION_VIEW with type text/plain for the .txt file.
        assertEquals("text/plain", open.getType());
    }
}
