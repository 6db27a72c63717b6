/*
 * Drives the main screen under Robolectric against the meeting server that TestApp starts on
 * loopback. Most tests sign in as the secretary through signIn, click views, and wait with
 * Host.until for the asynchronous server replies before they check texts, toasts, dialogs or
 * window overlays. The server's own records are read back through participant, an HTTP query of
 * api 002, and through Tablet, a raw TCP client that registers as a second terminal and collects
 * incoming lines on a daemon thread. The cache and database tests bypass the screen and work on
 * ClearFileService and MeetingDatabase directly, through files under App's directories and the
 * stored "mid" preference.
 */
package com.brilemex.paperless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilemex.paperless.activity.LoginActivity;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.fragment.MeetingNoticeFragment;
import com.brilemex.paperless.fragment.MeetingPublicFileFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryPushFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryServerFragment;
import com.brilemex.paperless.fragment.MeetingVideoFragment;
import com.brilemex.paperless.model.MeetingParticipant;
import com.brilemex.paperless.service.ClearFileService;
import com.brilemex.paperless.util.ProtocolUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.simple.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J6 main screen, J7 info tab, J16 notices, J17 call service, J23 countdown, J24 change password. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Covers the header after sign-in, the server-side sign status, and the two forced-leave
     * messages that arrive through sendToAll.
     */
    @Test
    public void mainScreenShowsMeetingAndRoleReportsSignInAndForcedLeaveReturnsToLogin() throws Exception {
        // signIn returns only once the tv_push_sign view is shown, so the header views are already
        // inflated here.
        MainActivity main = signIn();
        // the terminal registered before the sign-in: the screen opens online
        assertEquals(R.mipmap.online_status, shadowOf(((ImageView) main.findViewById(R.id.img_line_status)).getDrawable()).getCreatedFromResId());
        // The meeting name arrives asynchronously, so it is polled first; the boolean result is
        // dropped because the assertEquals below reports a mismatch itself.
        Host.until(() -> "2026年度工作会议".equals(StartTest.text(main, R.id.tv_meeting_name)), 10000);
        assertEquals("2026年度工作会议", StartTest.text(main, R.id.tv_meeting_name));
        assertEquals("张秘书", StartTest.text(main, R.id.tv_user_name));
        assertEquals("会议秘书", StartTest.text(main, R.id.tv_position_name));
        // The secretary entry must be visible for this signed-in user; later tests open secretary
        // pages through it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_meeting_secretary).getVisibility());
        // 1010 reached the server: the secretary is signed in
        assertEquals("1", participant("1").optString("sign_status"));

        // a forced leave for another meeting is ignored, the operator's 40 sends everyone back to the login screen
        TestApp.server.sendToAll("1004 {\"type\":\"41\",\"mid\":\"99\"}");
        // Host.run gives the app 1.5 s to handle the message for the other meeting, after which
        // MainActivity must still be on top.
        Host.run(1500);
        assertTrue(Host.topActivity() instanceof MainActivity);
        TestApp.server.sendToAll("1004 {\"type\":\"40\"}");
        // Host.until returns false on timeout, so assertTrue fails if the login screen has not
        // come up within 10 s.
        assertTrue(Host.until(() -> Host.topActivity() instanceof LoginActivity, 10000));
        assertEquals("会议已切换！", toast());
        // The terminal is still shown online on the login screen after the switch.
        assertEquals("[在线]", StartTest.text(Host.topActivity(), R.id.tv_line_status));
    }

    /**
     * Walks the three sub-tabs of the info page (synopsis, topics, participants) and checks the
     * sign counts against the server's data.
     */
    @Test
    public void infoTabShowsSynopsisTopicsAndParticipantsWithSignStatus() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.tv_meeting_info).performClick();
        // tv_synopsis_content exists only once the info fragment is inflated, so the null check
        // has to come before the text is read.
        assertTrue(Host.until(() -> main.findViewById(R.id.tv_synopsis_content) != null
                && StartTest.text(main, R.id.tv_synopsis_content).startsWith("审议年度工作总结"), 10000));
        // narrower than one character, the synopsis is wrapped a character a line
        TextView synopsis = (TextView) main.findViewById(R.id.tv_synopsis_content);
        // The padding is changed before the EventBus post so that the rebuild the post triggers
        // measures the reduced width.
        synopsis.setPadding(synopsis.getWidth(), 0, 0, 0);
        // The empty string payload carries nothing; the "updateMeetingInfo" tag alone selects the
        // receiving handler.
        EventBus.getDefault().post("", "updateMeetingInfo");
        assertTrue(Host.until(() -> StartTest.text(main, R.id.tv_synopsis_content).startsWith("审\n议\n年"), 5000));
        main.findViewById(R.id.tv_meeting_topic).performClick();
        // texts searches the whole decor view but keeps only shown views, so topic items in hidden
        // fragments are not counted.
        assertTrue(Host.until(() -> texts(main.getWindow().getDecorView(), R.id.tv_topic_item).contains("年度工作总结"), 5000));
        main.findViewById(R.id.tv_meeting_participant).performClick();
        assertTrue(Host.until(() -> main.findViewById(R.id.tv_sign_result) != null
                && StartTest.text(main, R.id.tv_sign_result).contains("已签到:（1人）"), 10000));
        // Example: 3 expected, 1 signed in (the secretary, through this test's own sign-in), so 3
        // − 1 = 2 not yet signed in.
        assertEquals("应到:（3人）\t已签到:（1人）\t未签到:（2人）", StartTest.text(main, R.id.tv_sign_result));
        // names and status come from the same pre-order walk, so index i of one list matches index
        // i of the other as long as every row carries both views.
        List<String> names = texts(main.getWindow().getDecorView(), R.id.tv_participant_name);
        List<String> status = texts(main.getWindow().getDecorView(), R.id.tv_sign_status);
        assertEquals("已签到", status.get(names.indexOf("张秘书")));
        assertEquals("未签到", status.get(names.indexOf("王伟")));
        // the list's items are the groups' participants
        ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.expand_fragment);
        // Child 0 of group 1 is packed, converted to a flat list position and resolved through the
        // adapter; the cast succeeds only if the child items are MeetingParticipant objects.
        assertEquals("王伟", ((MeetingParticipant) groups.getItemAtPosition(groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)))).nickname);
    }

    /**
     * A notice sent from the secretary's page lights the notice dot, and opening the notice list
     * shows the text and turns the dot off.
     */
    @Test
    public void secretarysNoticeLightsTheNoticeDotAndTheListShowsIt() throws Exception {
        MainActivity main = signIn();
        // The secretary tab, then its notice sub-tab, then the send form: each click waits until
        // the next fragment's views are inflated and shown.
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        Host.until(() -> main.findViewById(R.id.tv_secretary_notice) != null, 5000);
        main.findViewById(R.id.tv_secretary_notice).performClick();
        Host.until(() -> main.findViewById(R.id.tv_send_user_notice) != null && main.findViewById(R.id.tv_send_user_notice).isShown(), 5000);
        main.findViewById(R.id.tv_send_user_notice).performClick();
        ((EditText) main.findViewById(R.id.edit_send_content)).setText("请各位准时参会");
        main.findViewById(R.id.tv_send_notice).performClick();
        // the stand-in keeps the notice (022) and tells every tablet (1004 type 37)
        assertTrue(Host.until(() -> main.findViewById(R.id.img_notice_warm).getVisibility() == View.VISIBLE, 10000));
        // Opening the list is what clears the dot; the check comes only after the dialog has shown
        // the notice text.
        main.findViewById(R.id.linear_meeting_notice).performClick();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_notice) != null
                && String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_notice)).getText()).contains("请各位准时参会"), 10000));
        assertEquals(View.GONE, main.findViewById(R.id.img_notice_warm).getVisibility());
    }

    /**
     * Checks the notice dialog's paging with an empty notice list and then with two notices, one
     * of whose times lacks the seconds.
     */
    @Test
    public void noticeDialogPagesOnlyThroughTheNoticesThereAre() throws Exception {
        MainActivity main = signIn();
        // A second MeetingDatabase on the activity's context is used to replace the stored notices
        // that the dialog reads.
        MeetingDatabase db = new MeetingDatabase(main);
        // The meeting id was saved as the "mid" preference during sign-in.
        String mid = ProtocolUtil.getPreference(main, "mid");
        // the notices synced at the start are in before the test replaces them
        assertTrue(Host.until(() -> db.getMeetingMessage(mid).contains("message_detail"), 10000));
        // no notices: tapping either button leaves the dialog as it is
        db.updateMeetingMessage(mid, "");
        // With the notices emptied, the dialog opens on its empty-state text.
        Dialog dialog = openNotices(main);
        // Both paging buttons are pressed through DocumentsTest.drag with a small 5,5 offset
        // rather than performClick.
        DocumentsTest.drag(dialog.findViewById(R.id.btn_next_notice), 5, 5);
        DocumentsTest.drag(dialog.findViewById(R.id.btn_last_notice), 5, 5);
        Host.run(300);
        // After both presses the empty-state text is still there, so neither button moved to a
        // page that does not exist.
        assertEquals("暂无消息通知!", String.valueOf(((TextView) dialog.findViewById(R.id.tv_notice)).getText()));
        dialog.dismiss();
        // past the main screen's one-second guard against repeated taps
        Host.run(1500);
        // a notice whose time lacks the seconds is still listed with the other
        db.updateMeetingMessage(mid, "[{\"message_detail\":\"议程调整\",\"message_create_time\":\"2026-12-17 09:00\"},"
                + "{\"message_detail\":\"请提前签到\",\"message_create_time\":\"2026-12-17 08:30:00\"}]");
        dialog = openNotices(main);
        // Each page starts with a tab and "[index/count]", so "[1/2]" shows that both entries were
        // parsed, including the one without seconds.
        assertTrue(String.valueOf(((TextView) dialog.findViewById(R.id.tv_notice)).getText()).startsWith("\t[1/2]"));
        DocumentsTest.drag(dialog.findViewById(R.id.btn_next_notice), 5, 5);
        Host.run(300);
        // A single press of next reaches the last page, "[2/2]".
        assertTrue(String.valueOf(((TextView) dialog.findViewById(R.id.tv_notice)).getText()).startsWith("\t[2/2]"));
    }

    /**
     * Clicks the notice entry and waits up to 5 s for a shown dialog with a tv_notice view; it
     * returns whatever ShadowDialog recorded last, even after a timeout.
     */
    private static Dialog openNotices(MainActivity main) {
        main.findViewById(R.id.linear_meeting_notice).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_notice) != null, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A service call from a second terminal lights the call dot on the secretary's screen, and
     * answering it with wait sends a 1012 message back to that terminal.
     */
    @Test
    public void participantsCallReachesTheSecretaryAndWaitGoesBackToTheCaller() throws Exception {
        MainActivity main = signIn();
        // Tablet's constructor blocks until the server has answered its registration, so the call
        // below comes from a known terminal.
        Tablet other = new Tablet();
        // The JSON carries the requested service, the caller's uid and the caller's name, which
        // the list shows below.
        other.send("1030 {\"serviceMsg\":\"茶水\",\"uid\":\"2\",\"username\":\"王伟\"}");
        assertTrue(Host.until(() -> main.findViewById(R.id.img_pichet_warm).getVisibility() == View.VISIBLE, 10000));
        assertEquals("收到呼叫服务通知！", toast());
        main.findViewById(R.id.linear_meeting_call).performClick();
        // The call list is the fragment tagged "server"; each link of the chain is null-checked
        // because the fragment and its view are created asynchronously.
        Host.until(() -> main.getSupportFragmentManager().findFragmentByTag("server") != null
                && main.getSupportFragmentManager().findFragmentByTag("server").getView() != null
                && main.getSupportFragmentManager().findFragmentByTag("server").getView().findViewById(R.id.btn_wait) != null, 5000);
        View list = main.getSupportFragmentManager().findFragmentByTag("server").getView();
        assertEquals("内容:茶水", String.valueOf(((TextView) list.findViewById(R.id.tv_server_content)).getText()));
        assertEquals("发起人:王伟", String.valueOf(((TextView) list.findViewById(R.id.tv_server_name)).getText()));
        list.findViewById(R.id.btn_wait).performClick();
        // await drives the app through Host.until until the other terminal has received a line
        // starting with "1012 ".
        String reply = other.await("1012 ");
        // substring(5) drops the four-digit code and its space, leaving the JSON body whose "msg"
        // object carries the reply.
        JSONObject msg = new JSONObject(reply.substring(5)).getJSONObject("msg");
        assertEquals("wait", msg.getString("type"));
        assertEquals("2", msg.getString("uid"));
        assertEquals("茶水", msg.getString("msg"));
        other.close();
    }

    /**
     * The countdown dialog refuses a zero time; with one minute it puts a ticking overlay on the
     * window manager, and the overlay's close button removes it.
     */
    @Test
    public void countdownShowsAnOverlayThatCountsDown() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.linear_time_picker).performClick();
        // The click opens the picker dialog, which ShadowDialog reports as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // nothing chosen: refused
        dialog.findViewById(R.id.tv_dialog_start).performClick();
        assertEquals("请选择计时时间！", toast());
        // The second attempt opens the picker again and fetches the new latest dialog.
        main.findViewById(R.id.linear_time_picker).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.minute_picker)).setValue(1);
        dialog.findViewById(R.id.tv_dialog_start).performClick();
        // The overlay is added through the application's WindowManager, not through the activity's
        // content, so the shadow's list of added views is searched.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        View overlay = null;
        // The overlay is recognised by its close image; if several views matched, the last one
        // would win.
        for (View v : shadowWm.getViews()) {
            if (v.findViewById(R.id.image_close_time) != null) overlay = v;
        }
        assertTrue(overlay != null);
        final TextView time = (TextView) overlay.findViewById(R.id.tv_time);
        // The first tick may lag the click, so the test waits up to 3 s for any text before it
        // takes a snapshot.
        Host.until(() -> time.getText().length() > 0, 3000);
        String first = String.valueOf(time.getText());
        // A different text within 4 s shows that the overlay is counting, without depending on the
        // exact format.
        assertTrue(Host.until(() -> !first.equals(String.valueOf(time.getText())), 4000));
        overlay.findViewById(R.id.image_close_time).performClick();
        assertTrue(!shadowWm.getViews().contains(overlay));
    }

    @Test
    public void passwordChangeRefusesAWrongOldPasswordAndAcceptsTheRightOne() throws Exception {
        MainActivity main = signIn();
        // The sign-in password is 123456, so 654321 is a wrong old password and the server refuses
        // the change.
        changePassword(main, "654321", "abcdef");
        // The result toast appears only after the server replies, so it is polled rather than read
        // at once.
        assertTrue(Host.until(() -> "密码修改失败，请重试！".equals(toast()), 10000));
        changePassword(main, "123456", "abcdef");
        assertTrue(Host.until(() -> "密码修改成功！".equals(toast()), 10000));
        // the server now takes the new password only
        Tablet other = new Tablet();
        // A fresh TCP login with the old password must now get the refusal line.
        other.send("1016 secretary 1 123456");
        assertEquals("1016 0 密码错误", other.await("1016 "));
        other.send("1016 secretary 1 abcdef");
        // The prefix "1016 1" matches only the accepted reply, so a second refusal would make
        // await time out.
        assertEquals("1016 1", other.await("1016 1"));
        other.close();
    }

    /** J6: the cache clean-up deletes nothing while no meeting is stored, and each start keeps the meeting stored then. */
    @Test
    public void cacheCleanUpKeepsTheStoredMeetingsFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Meeting folders are named by the meeting id in parentheses under MEETING_FILE_DIR: "(1)"
        // and "(2)" here.
        File one = new File(App.MEETING_FILE_DIR + "(1)/a.dtq");
        File two = new File(App.MEETING_FILE_DIR + "(2)/b.dtq");
        one.getParentFile().mkdirs();
        two.getParentFile().mkdirs();
        assertTrue(one.createNewFile() && two.createNewFile());
        // The service is created once; the three startCommand calls, with start ids 1 to 3, are
        // rounds of the same instance.
        ServiceController<ClearFileService> cleaner = Robolectric.buildService(ClearFileService.class).create();
        cleaner.startCommand(0, 1);
        // 2.5 s with no "mid" stored gives the first round time to run; both files must survive
        // it.
        Host.run(2500);
        assertTrue(one.exists() && two.exists());
        // With "mid" set to 1, the next round deletes the "(2)" file and keeps the "(1)" file.
        ProtocolUtil.savePreference(app, "mid", "1");
        cleaner.startCommand(0, 2);
        assertTrue(Host.until(() -> !two.exists(), 5000));
        assertTrue(one.exists());
        // the meeting changes: the same service's next round keeps the new meeting's files
        assertTrue(two.createNewFile());
        ProtocolUtil.savePreference(app, "mid", "2");
        cleaner.startCommand(0, 3);
        assertTrue(Host.until(() -> !one.exists(), 5000));
        assertTrue(two.exists());
    }

    /** J6: the meeting database opens with its tables after an upgrade from its first version, and also without external storage. */
    @Test
    public void meetingDatabaseOpensAfterAnUpgradeAndWithoutExternalStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The database file the helper opens lies under App.BASE_DIR in db/, so a file placed
        // there by hand is picked up.
        File file = new File(App.BASE_DIR + "db/paperless_phone.db");
        file.getParentFile().mkdirs();
        // A first-version database is built by hand with only t_doc and one row, so opening it
        // through MeetingDatabase goes through its upgrade path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table t_doc (_id integer primary key autoincrement, id varchar2 NOT NULL, user_id varchar2 NOT NULL, topic_id varchar2 NOT NULL, "
                + "topic_meeting_id varchar2 NOT NULL, topic_manager_id varchar2, file_name varchar, file_convert_size varchar2, file_convert_name varchar2, "
                + "file_convert_folder varchar2, file_convert_status varchar2, file_convert_num varchar(20), file_type varchar, file_classify varchar, "
                + "locate_path varchar2 NOT NULL, info_update varchar2 NOT NULL, is_collection varchar(20) NOT NULL, download_time varchar, read_status varchar(10), "
                + "download_status varchar2)");
        old.execSQL("insert into t_doc (id, user_id, topic_id, topic_meeting_id, locate_path, info_update, is_collection) values ('1', '1', '1', '1', 'x', '0', '0')");
        // setVersion(1) marks the file as the first version; the helper compares this number with
        // its own version when it opens the file.
        old.setVersion(1);
        old.close();
        // The hand-inserted row, with topic_id 1, is still found after the upgrade: exactly one
        // document.
        assertEquals(1, new MeetingDatabase(app).queryTopicDocs("1").length);
        // With external storage unmounted, the helper has to open its database somewhere else and
        // still work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            MeetingDatabase internal = new MeetingDatabase(app);
            // createTables is called explicitly before the query, so the query runs against
            // existing tables.
            internal.createTables();
            assertNotNull(internal.queryTopicDocs("1"));
            // so do the helpers that screens make before they are attached
            Object[][] screens = {{new MeetingNoticeFragment(), "noticeDao"}, {new MeetingPublicFileFragment(), "loader"},
                    {new MeetingSecretaryPushFragment(), "dbHelper"}, {new MeetingSecretaryServerFragment(), "dbManager"}, {new MeetingVideoFragment(), "dbManager"}};
            for (Object[] screen : screens) {
                // The fields are private, so reflection with setAccessible reads them.
                Field helper = screen[0].getClass().getDeclaredField((String) screen[1]);
                helper.setAccessible(true);
                assertNotNull(((MeetingDatabase) helper.get(screen[0])).queryTopicDocs("1"));
            }
        } finally {
            // Mounted storage is restored even when an assertion fails.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    /** Signed in as the secretary; a user without a signature gets the signature pad first (320, handler 56). */
    private static MainActivity signIn() throws Exception {
        // Flows.signIn signs in with password 123456; changePassword relies on that value.
        MainActivity main = Flows.signIn("123456");
        // The wait ends once tv_push_sign is shown; its result is ignored, so a timeout shows up
        // in the caller's later asserts.
        Host.until(() -> main.findViewById(R.id.tv_push_sign) != null && main.findViewById(R.id.tv_push_sign).isShown(), 10000);
        return main;
    }

    /**
     * Opens the password dialog through tv_first_name, fills both fields and confirms; the dialog
     * must close at once, before the server's answer, so callers check the outcome through the
     * toast.
     */
    private static void changePassword(MainActivity main, String oldPwd, String newPwd) {
        main.findViewById(R.id.tv_first_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_pwd)).setText(oldPwd);
        ((EditText) dialog.findViewById(R.id.edit_new_pwd)).setText(newPwd);
        dialog.findViewById(R.id.tx_reset_true).performClick();
        assertTrue(!dialog.isShowing());
    }

    private static String toast() {
        // Returns null when no toast has been shown yet; otherwise it reads the text from the
        // toast's view, which must be a TextView.
        return ShadowToast.getLatestToast() == null ? null : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText());
    }

    /**
     * Collects the texts of shown TextViews with the given id, in pre-order (parent before
     * children); the ViewGroup branch recurses into every child.
     */
    private static List<String> texts(View v, int id) {
        List<String> out = new java.util.ArrayList<>();
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    /** A participant of the stand-in's meeting as the api answers it (002). */
    private static JSONObject participant(String uid) throws Exception {
        // The api takes a form field "paperless" holding the URL-encoded JSON request; api 002
        // lists the participants of meeting 1.
        JSONObject req = new JSONObject().put("api_code", "002").put("param", new JSONObject().put("meeting_id", "1"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestApp.server.httpPort() + "/paperless/index.php/api").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("paperless=" + URLEncoder.encode(req.toString(), "UTF-8")).getBytes("UTF-8"));
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) body.append(line);
        }
        // result_data is an array of participants; the first one whose uid matches is returned,
        // and null if none does.
        JSONArray ps = new JSONObject(body.toString()).getJSONArray("result_data");
        for (int i = 0; i < ps.length(); i++) {
            if (ps.getJSONObject(i).optString("uid").equals(uid)) return ps.getJSONObject(i);
        }
        return null;
    }

    /** A second tablet on the stand-in, as a raw TCP client. */
    private static final class Tablet {
        final Socket socket;
        final Writer out;
        /**
         * A CopyOnWriteArrayList because the reader thread appends while the test thread iterates
         * in await.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Tablet() throws Exception {
            socket = new Socket("127.0.0.1", TestApp.server.tcpPort());
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // The reader adds one entry per line until readLine returns null or the socket is
            // closed, which ends the thread through the ignored exception.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) received.add(line);
                } catch (Exception ignored) {
                }
            });
            // A daemon thread does not keep the JVM alive if close is never called.
            reader.setDaemon(true);
            reader.start();
            // The 1001 registration is sent and its reply awaited before the constructor returns,
            // so later sends come from a registered terminal.
            send("1001 other-tablet com.brilemex.paperless 2");
            await("1001 ");
        }

        void send(String line) throws Exception {
            // Each message is one line ending in CRLF; flush sends it at once instead of leaving
            // it in the writer's buffer.
            out.write(line + "\r\n");
            out.flush();
        }

        /** Lets the app run until a line starting with prefix arrives; returns it and forgets the lines before. */
        String await(String prefix) {
            // A one-element array lets the lambda hand the matching line back out.
            final String[] found = {null};
            Host.until(() -> {
                for (String l : received) {
                    if (l.startsWith(prefix)) {
                        found[0] = l;
                        return true;
                    }
                }
                return false;
            }, 10000);
            // Clearing drops every received line, including any that arrived after the match; on a
            // timeout found[0] stays null and the list is still cleared.
            received.clear();
            return found[0];
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
