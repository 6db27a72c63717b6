/*
 * Tests screen sync between the signed-in app and a second client, Tablet, which talks to
 * TestApp.server over a raw TCP socket. Tablet records every line it receives on a background
 * thread. Each test notes received.size() before an action and awaits a reply prefix from that
 * index, so replies to earlier steps cannot match. Lines sent by the tablet drive the app; the
 * test polls activities, views, dialogs and the server's api with Host.until. Shared helpers sign
 * in, open the documents tab and locate secretary pages, dialogs and sign status. Tablet is the
 * only per-test state, and closeTablet tears it down.
 */
package com.brilemex.paperless;

import static com.brilemex.paperless.Flows.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilemex.paperless.activity.ImageBrowseActivity;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.activity.SyncScreenActivity;
import com.brilemex.paperless.fragment.MeetingSecretaryPushFragment;
import com.brilemex.paperless.fragment.MeetingSecretarySyncFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryWindowFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.brilemex.paperless.app.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.senab.photoview.SyncPhotoView;

/** Screen sync: following, presenting, requests, pushes and the secretary's control panel, with a second tablet on a raw socket. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set by the tests that need a second client; left null by any test that fails before creating
     * one.
     */
    private Tablet tablet;

    @After
    public void closeTablet() throws Exception {
        // Closing the socket ends the reader thread's readLine loop.
        if (tablet != null) tablet.socket.close();
    }

    /** The other tablet: speaks the line protocol to the stand-in and keeps every line it receives. */
    static final class Tablet {
        final Socket socket;
        /**
         * The reader thread appends to this list while the test thread iterates over it in await,
         * so the list must be copy-on-write.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Tablet() throws Exception {
            socket = new Socket("127.0.0.1", TestApp.server.tcpPort());
            // Adds trimmed lines until end of stream. An exception, usually the socket closing,
            // just ends the thread.
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) received.add(line.trim());
                } catch (Exception e) {
                    // closed
                }
            });
            // Runs as a daemon so a reader that has not finished cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // Sent once, right after connecting and before any line a test sends.
            send("1001 other-tablet com.brilemex.paperless 2");
        }

        void send(String line) throws Exception {
            OutputStream out = socket.getOutputStream();
            // Each line is UTF-8 and terminated by CRLF.
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }

        /** The first line received after index from that starts with prefix, waiting as the device runs. */
        String await(String prefix, int from, long ms) {
            // A one-element array lets the lambda hand its match back, since the lambda cannot
            // assign a local variable.
            final String[] found = new String[1];
            Host.until(() -> {
                for (int i = from; i < received.size(); i++) {
                    if (received.get(i).startsWith(prefix)) {
                        found[0] = received.get(i);
                        return true;
                    }
                }
                return false;
            }, ms);
            return found[0];
        }
    }

    /** The documents tab, once both meeting documents are downloaded and unzipped. */
    static ExpandableListView documentsTab(MainActivity main) {
        main.findViewById(R.id.tv_meeting_files).performClick();
        File dir = new File(App.MEETING_FILE_DIR, "(1)");
        // The tab is usable only once both documents exist unzipped on disk, so this polls the
        // file system for up to 30 s. The extra 500 ms lets the list pick up the files.
        Host.until(() -> new File(dir, "(1)summary/summary_1").exists() && new File(dir, "(2)budget/budget_1").exists(), 30000);
        Host.run(500);
        return (ExpandableListView) main.findViewById(R.id.el_presentation_content);
    }

    static void tapChild(ExpandableListView list, int group, int child) {
        // Converts (group, child) into a flat list position. getChildAt is then indexed relative
        // to the first visible row, so the row must be on screen.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }

    static ImageBrowseActivity openFirstDocument(ExpandableListView list) {
        tapChild(list, 0, 0);
        // Waits until the viewer is on top, then gives it 1.5 s to load the page.
        Host.until(() -> Host.topActivity() instanceof ImageBrowseActivity, 10000);
        Host.run(1500);
        return (ImageBrowseActivity) Host.topActivity();
    }

    /** What a presenter's tablet sends as its sync matrix (wangwei presenting the first document). */
    static JSONObject matrix(int page, double scale) throws Exception {
        // Every call produces the same document, ids and centre point; only pagenum and both scale
        // factors change. Callers wrap it under para or msg, or send it bare.
        return new JSONObject().put("screenId", "0,1").put("compereid", "2").put("fileNum", 3).put("centralpoint_x", 480)
                .put("centralpoint_y", 800).put("pagenum", page).put("fileId", "1").put("scaleX", scale).put("scaleY", scale)
                .put("offsetX", 0).put("offsetY", 0).put("username", "王伟").put("fileName", "年度工作总结.docx").put("mid", "1")
                .put("fileType", "docx").put("zoom", 0);
    }

    static Dialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs that are not showing, or that have no title view, are skipped. When no
            // dialog matches, callers that chain findViewById fail with a NullPointerException.
            TextView t = d.isShowing() ? (TextView) d.findViewById(R.id.tv_dialog_title) : null;
            if (t != null && title.equals(String.valueOf(t.getText()))) return d;
        }
        return null;
    }

    @Test
    public void followsAnotherTabletsSyncPagesZoomStrokesAndStop() throws Exception {
        MainActivity main = Flows.signIn("123456");
        documentsTab(main);
        tablet = new Tablet();
        // These four lines are sent in order before any screen opens; the test then expects the
        // sync screen to come up on the presenter's first page.
        tablet.send("1007 0");
        tablet.send("1007 1 " + new JSONObject().put("para", matrix(0, 1)));
        tablet.send("1012 " + new JSONObject().put("msg", matrix(0, 1)).put("type", -1));
        tablet.send("1003 " + matrix(0, 1));
        assertTrue(Host.until(() -> Host.topActivity() instanceof SyncScreenActivity, 10000));
        SyncScreenActivity screen = (SyncScreenActivity) Host.topActivity();
        SyncPhotoView photo = (SyncPhotoView) screen.findViewById(R.id.img_sync);
        assertTrue("the presenter's page is shown", Host.until(() -> photo.getDrawable() != null, 8000));
        assertEquals(View.GONE, screen.findViewById(R.id.linear_tip).getVisibility());

        tablet.send("1005 1" + new JSONObject().put("para", matrix(1, 1)));
        // pageIndex must become 1, the pagenum carried in the matrix.
        assertTrue("the page turn is followed", Host.until(() -> photo.pageIndex == 1, 8000));
        tablet.send("1003 " + matrix(1, 2));
        float[] v = new float[9];
        assertTrue("the zoom is followed", Host.until(() -> {
            photo.getImageMatrix().getValues(v);
            // The x scale must exceed 1.5 × display width ÷ 480. On a 720-pixel-wide display that
            // threshold is 2.25.
            return v[Matrix.MSCALE_X] > 1.5f * screen.getWindowManager().getDefaultDisplay().getWidth() / 480f;
        }, 8000));
        // One stroke for page 1; exactly one stroke must then be held by the photo view.
        tablet.send("1009 " + new JSONObject().put("screenId", "0,1").put("undo", 0).put("val", new org.json.JSONArray("[6,10,10,7,60,60,8,120,120]"))
                .put("paintColor", 0xffff0000).put("type", 1).put("paintSize", 5).put("pagenum", 1));
        assertTrue("the stroke is drawn", Host.until(() -> photo.strokes.size() == 1, 8000));

        tablet.send("1007 0");
        assertTrue("the stop closes the sync screen", Host.until(() -> Host.topActivity() instanceof MainActivity, 8000));
        // After the stop, the main screen must not offer a way back into the sync.
        assertEquals(View.GONE, main.findViewById(R.id.tv_back_sync).getVisibility());
    }

    @Test
    public void presentsADocumentToTheOtherTabletAndStops() throws Exception {
        MainActivity main = Flows.signIn("123456");
        ExpandableListView list = documentsTab(main);
        ImageBrowseActivity viewer = openFirstDocument(list);
        tablet = new Tablet();
        Host.run(1000);
        // Taken after a second of run time, so lines sent while the tablet connected are not
        // matched.
        int from = tablet.received.size();
        viewer.findViewById(R.id.img_sync_screen).performClick();
        Host.run(300);
        dialogTitled("是否发起同屏？").findViewById(R.id.tv_dialog_yes).performClick();
        // substring(5) drops the five characters "1012 " and leaves the JSON.
        String order = tablet.await("1012 ", from, 8000);
        assertNotNull(order);
        JSONObject msg = new JSONObject(order.substring(5)).getJSONObject("msg");
        assertEquals("1", msg.getString("compereid"));
        assertEquals("1", msg.getString("fileId"));
        assertNotNull(tablet.await("1003 ", from, 5000));

        from = tablet.received.size();
        viewer.findViewById(R.id.img_next_page).performClick();
        // Here the JSON follows "1005 1" directly, so substring(6) drops exactly those six
        // characters.
        String page = tablet.await("1005 1", from, 8000);
        assertNotNull(page);
        assertEquals(1, new JSONObject(page.substring(6)).getJSONObject("para").getInt("pagenum"));

        from = tablet.received.size();
        viewer.findViewById(R.id.img_sync_screen).performClick();
        Host.run(300);
        dialogTitled("是否结束同屏？").findViewById(R.id.tv_dialog_yes).performClick();
        // Pressing the same sync button again, then confirming, must send the stop line.
        assertNotNull(tablet.await("1007 0", from, 8000));
    }

    @Test
    public void participantRequestsASyncAndPresentsOnceTheSecretaryAllows() throws Exception {
        // Called before signing in. With it, the same tap that sends 1012 in the previous test has
        // to produce a 1011 request instead.
        api("092", "{\"client_num\":\"secretary-tablet\",\"client_name\":\"Android\"}");
        MainActivity main = Flows.signIn("123456");
        ImageBrowseActivity viewer = openFirstDocument(documentsTab(main));
        tablet = new Tablet();
        Host.run(1000);
        int from = tablet.received.size();
        viewer.findViewById(R.id.img_sync_screen).performClick();
        Host.run(300);
        dialogTitled("是否发起同屏？").findViewById(R.id.tv_dialog_yes).performClick();
        String request = tablet.await("1011 ", from, 8000);
        assertNotNull(request);
        JSONObject para = new JSONObject(request.substring(5)).getJSONObject("para");
        assertEquals("2", para.getString("compereid"));

        from = tablet.received.size();
        // The tablet allows the request by echoing its para back as msg with type -1. The
        // participant must then send 1003 carrying its own compereid within 15 s.
        tablet.send("1012 " + new JSONObject().put("msg", para).put("type", -1));
        String order = tablet.await("1003 ", from, 15000);
        assertNotNull("the allowed participant presents", order);
        assertEquals("2", new JSONObject(order.substring(5)).getString("compereid"));
        // The viewer's status label must switch to the stop-sync text, which shows that this
        // device is now presenting.
        assertTrue(Host.until(() -> Host.topActivity() instanceof ImageBrowseActivity
                && "停止同屏".equals(StartTest.text(Host.topActivity(), R.id.tv_sync_status)), 8000));
    }

    @Test
    public void participantAcceptsTheSecretarysPushAndPresentsIt() throws Exception {
        api("092", "{\"client_num\":\"secretary-tablet\",\"client_name\":\"Android\"}");
        MainActivity main = Flows.signIn("123456");
        documentsTab(main);
        tablet = new Tablet();
        Host.run(1000);
        int from = tablet.received.size();
        // This push offer must raise a confirmation dialog on the device before anything is sent
        // back.
        tablet.send("1007 2 " + new JSONObject().put("msg", matrix(0, 0).put("compereid", "2")).put("type", -1));
        assertTrue(Host.until(() -> dialogTitled("秘书向你推送同屏，同意？") != null, 8000));
        dialogTitled("秘书向你推送同屏，同意？").findViewById(R.id.tv_dialog_yes).performClick();
        // Both awaits search from the same index, so the order of the two replies is not checked.
        assertNotNull(tablet.await("1007 1", from, 8000));
        assertNotNull(tablet.await("1012 ", from, 8000));
        assertTrue(Host.until(() -> Host.topActivity() instanceof ImageBrowseActivity, 10000));
        // The viewer must open the document named in the pushed matrix.
        assertEquals("年度工作总结.docx", StartTest.text(Host.topActivity(), R.id.tv_file_name));
    }

    @Test
    public void secretaryPushesAFileAnswersARequestAndControlsTheSync() throws Exception {
        MainActivity main = Flows.signIn("123456");
        documentsTab(main);
        tablet = new Tablet();
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        Host.run(1000);
        main.findViewById(R.id.tv_secretary_push).performClick();
        Host.run(1000);
        ExpandableListView files = (ExpandableListView) page(main, MeetingSecretaryPushFragment.class).findViewById(R.id.el_presentation_content);
        tapChild(files, 0, 0);
        Host.run(500);
        // The latest popup window shown in the application is the person picker that tapping a
        // file opens.
        PopupWindow picker = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        ExpandableListView groups = (ExpandableListView) picker.getContentView().findViewById(R.id.expand_activity);
        // Relies on the picker's row at index 1 being a GridView of people, which needs the group
        // above it to be expanded.
        GridView people = (GridView) groups.getChildAt(1);
        int from = tablet.received.size();
        people.performItemClick(people.getChildAt(0), 0, 0);
        String push = tablet.await("1007 2 ", from, 8000);
        assertNotNull(push);
        // substring(7) drops the seven characters "1007 2 ".
        JSONObject msg = new JSONObject(push.substring(7)).getJSONObject("msg");
        assertEquals("1", msg.getString("fileId"));
        assertEquals("2", msg.getString("compereid"));
        assertTrue(!picker.isShowing());

        // The request is sent before the sync page is opened; it must then show up as the page's
        // only list entry.
        tablet.send("1011 " + new JSONObject().put("para", matrix(0, 1)));
        main.findViewById(R.id.tv_secretary_sync).performClick();
        ListView requests = (ListView) page(main, MeetingSecretarySyncFragment.class).findViewById(R.id.list_server_content);
        assertTrue(Host.until(() -> requests.getAdapter().getCount() == 1, 8000));
        // Builds the row directly from the adapter, so the check does not depend on the ListView
        // having laid out its children.
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals("发起人:王伟", String.valueOf(((TextView) row.findViewById(R.id.tv_server_name)).getText()));
        from = tablet.received.size();
        row.findViewById(R.id.btn_dispose).performClick();
        String allowed = tablet.await("1012 ", from, 8000);
        assertEquals("2", new JSONObject(allowed.substring(5)).getJSONObject("msg").getString("compereid"));
        // Handling the request must remove it from the list.
        assertTrue(Host.until(() -> requests.getAdapter().getCount() == 0, 5000));

        main.findViewById(R.id.tv_secretary_notice).performClick();
        View panel = page(main, MeetingSecretaryWindowFragment.class);
        // The index is taken once, so the two 1041 awaits below both search from here and their
        // order is not checked.
        from = tablet.received.size();
        panel.findViewById(R.id.tv_stop_sync).performClick();
        dialogTitled("强制停止当前同屏？").findViewById(R.id.tv_dialog_yes).performClick();
        assertNotNull(tablet.await("1041 4", from, 5000));
        panel.findViewById(R.id.tv_go_back_sync).performClick();
        dialogTitled("强制返回同屏界面？").findViewById(R.id.tv_dialog_yes).performClick();
        assertNotNull(tablet.await("1041 3", from, 5000));
        // Reads the sign status through the server api; it must be "1" before the clear and "0"
        // after it.
        assertEquals("1", signStatus("1"));
        panel.findViewById(R.id.tv_clear_sign_status).performClick();
        dialogTitled("强制注销签到？").findViewById(R.id.tv_dialog_yes).performClick();
        assertTrue(Host.until(() -> "0".equals(signStatus("1")), 8000));
    }

    /** The view of the secretary page that cls shows, once it is there. */
    static View page(MainActivity main, Class<? extends Fragment> cls) {
        // Fragments attach asynchronously after a tab click, so this polls for up to 5 s. If the
        // fragment never appears, the next line fails with a NullPointerException.
        Host.until(() -> frag(main, cls) != null && frag(main, cls).getView() != null, 5000);
        return frag(main, cls).getView();
    }

    static Fragment frag(MainActivity main, Class<? extends Fragment> cls) {
        // Searches the top-level fragments and one level of their child fragments, returning the
        // first instance of cls.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(c)) return c;
            }
        }
        return null;
    }

    /** A participant's sign status as the stand-in holds it. */
    static String signStatus(String uid) {
        try {
            org.json.JSONArray ps = api("002", "{\"meeting_id\":\"1\"}").getJSONArray("result_data");
            for (int i = 0; i < ps.length(); i++) {
                if (ps.getJSONObject(i).getString("uid").equals(uid)) return ps.getJSONObject(i).getString("sign_status");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    @Test
    public void leftSyncCanBeRejoinedAndAStoppedSyncLetsTheNextOneIn() throws Exception {
        MainActivity main = Flows.signIn("123456");
        documentsTab(main);
        tablet = new Tablet();
        tablet.send("1007 0");
        tablet.send("1012 " + new JSONObject().put("msg", matrix(0, 1)).put("type", -1));
        assertTrue(Host.until(() -> Host.topActivity() instanceof SyncScreenActivity, 10000));
        SyncScreenActivity screen = (SyncScreenActivity) Host.topActivity();
        Host.run(1000);

        // the back key asks first and keeps the screen
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.run(300);
        assertTrue(!screen.isFinishing());
        // The latest alert dialog is the confirmation raised by the back key; its positive button
        // leaves the sync screen.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.topActivity() instanceof MainActivity, 5000));
        assertTrue("back-to-sync is offered", Host.until(() -> main.findViewById(R.id.tv_back_sync).getVisibility() == View.VISIBLE, 5000));

        // the secretary's "back to sync" (1041 3) reopens it, the secretary's stop (1041 4) closes it
        tablet.send("1041 3");
        assertTrue(Host.until(() -> Host.topActivity() instanceof SyncScreenActivity, 8000));
        Host.run(1000);
        tablet.send("1041 4");
        assertTrue(Host.until(() -> Host.topActivity() instanceof MainActivity, 8000));
        assertTrue("back-to-sync is withdrawn", Host.until(() -> main.findViewById(R.id.tv_back_sync).getVisibility() == View.GONE, 5000));

        // after the stop, the next sync's first matrix opens the screen again
        tablet.send("1003 " + matrix(2, 1));
        // The screen must reopen after a stop without any new 1012 line, and the next assertion
        // checks it follows page 2.
        assertTrue(Host.until(() -> Host.topActivity() instanceof SyncScreenActivity, 8000));
        assertTrue(Host.until(() -> ((SyncPhotoView) Host.topActivity().findViewById(R.id.img_sync)).pageIndex == 2, 5000));

        // the operator's change of this meeting ends the sync screen
        TestApp.server.sendToAll("1004 {\"type\":\"34\",\"mid\":\"1\"}");
        assertTrue(Host.until(() -> Host.topActivity() instanceof MainActivity, 8000));
    }
}
