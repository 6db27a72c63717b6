/*
 * Drives the signed-in app through Robolectric against the shared test server (TestApp.server) to
 * check media playback, signature capture, whiteboards, the in-app browser, the orientation sensor
 * and face sign-in. Most tests start from Flows.signIn, then click real views and advance the main
 * looper with Host.run or poll with Host.until. The nested Tablet opens its own TCP connection to
 * the same server, so one test can both watch what this device broadcasts and inject messages as
 * if another device had sent them. Static helpers fake finger gestures by dispatching MotionEvent
 * sequences, and others read back toasts and stored note rows.
 */
package com.brilemex.paperless;

import static com.brilemex.paperless.Flows.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.paperless.activity.FunctionActivity;
import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.activity.VideoPlayerActivity;
import com.brilemex.paperless.activity.WebClientActivity;
import com.brilemex.paperless.adapter.WhiteBoardListAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.fragment.WhiteWriteFragment;
import com.brilemex.paperless.model.WhiteBoard;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.view.WhiteBoardView;
import com.brilemex.paperless.view.WhiteSignNameView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Meeting videos, signature pad, whiteboard, web browser, face sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    /** A second tablet played over a raw socket: it registers and keeps every line it receives. */
    static class Tablet {
        /**
         * Opened against the test server's TCP port on loopback, the same server the app under
         * test is connected to, so lines this device broadcasts reach it.
         */
        final Socket socket;
        /**
         * Written by the reader thread while the test thread iterates it; copy-on-write gives each
         * iteration a snapshot, so no ConcurrentModificationException can occur.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Tablet(String deviceId) throws Exception {
            socket = new Socket("127.0.0.1", TestApp.server.tcpPort());
            // The reader is created and started before the first send, so no reply to the
            // registration line can arrive before anyone is reading.
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
            });
            // A daemon thread cannot keep the JVM alive after the tests finish; it ends on its own
            // once the socket is closed and readLine returns null or throws.
            reader.setDaemon(true);
            reader.start();
            // Registration goes out first; lines sent before it would come from a device the
            // server does not yet know.
            send("1001 " + deviceId + " com.brilemex.paperless 2");
        }

        void send(String line) throws Exception {
            OutputStream out = socket.getOutputStream();
            // Each message is one UTF-8 line ending in a newline, the framing the reader side also
            // expects via readLine; flushing pushes it out right away.
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        }

        /** The JSON of the 1014 lines received, in order. */
        List<JSONObject> video() throws Exception {
            List<JSONObject> found = new java.util.ArrayList<>();
            // substring(5) removes the five-character prefix "1014 " (four digits and a space),
            // leaving only the JSON body.
            for (String l : lines) if (l.startsWith("1014 ")) found.add(new JSONObject(l.substring(5)));
            return found;
        }
    }

    /**
     * Returns the empty string rather than null when no toast has been shown or its view is not a
     * TextView, so assertEquals reports a plain mismatch instead of throwing a
     * NullPointerException.
     */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null || !(t.getView() instanceof TextView) ? "" : String.valueOf(((TextView) t.getView()).getText());
    }

    /** Signed in, with the meeting video downloaded; returns the video page's list. */
    static ListView videoPage(MainActivity main) {
        MeetingDatabase db = new MeetingDatabase(main);
        // The download is judged complete only when the local file for id "3" is exactly 20 *
        // 125000 = 2,500,000 bytes long; a partly written file keeps the wait polling.
        assertTrue(Host.until(() -> new File(db.getLocatePath("3")).length() == 20 * 125000, 30000));
        // Opens the meeting files section and then its video tab; each Host.run(300) lets the
        // fragment switch settle before the next lookup.
        main.findViewById(R.id.tv_meeting_files).performClick();
        Host.run(300);
        main.findViewById(R.id.tv_meeting_video).performClick();
        Host.run(300);
        ListView list = (ListView) main.findViewById(R.id.list_video_files);
        // Builds row 0 through the adapter directly, which works even if the ListView has not laid
        // out its children yet.
        assertEquals("宣传片.mp4", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_video_name)).getText().toString());
        return list;
    }

    /** Drags the seek bar's thumb to fraction f of its width, as a finger does. */
    static void seek(SeekBar bar, float f) {
        long t = SystemClock.uptimeMillis();
        // The touch x lies inside the track, past the left padding; for width 500 with 20 padding
        // on each side and f = 0.5, x = 20 + 460 * 0.5 = 250.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * f;
        float y = bar.getHeight() / 2f;
        // Down, move and up share the same x and y, so the thumb jumps to that point and the
        // release completes the drag, as a real tap-and-release would.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void meetingVideoPlaysPausesAndSeeks() throws Exception {
        MainActivity main = Flows.signIn("123456");
        ListView list = videoPage(main);
        // Clicking the first row opens the player activity, which the following wait detects as
        // the top activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(Host.until(() -> Host.topActivity() instanceof VideoPlayerActivity, 5000));
        Activity player = Host.topActivity();
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekBarTime);
        // Lets the player run for 1200 ms before reading the total time and progress.
        Host.run(1200);
        assertEquals("00:00:20", StartTest.text(player, R.id.tvTotalTime));
        // The progress appears to be in milliseconds: halfway through the 20 s clip reads 10000
        // below, so at least 500 after 1200 ms shows playback advanced.
        assertTrue("playing moves the bar", bar.getProgress() >= 500);

        // The same imgPlay button toggles between play and pause; this first click pauses the
        // running video.
        player.findViewById(R.id.imgPlay).performClick();
        int paused = bar.getProgress();
        Host.run(1200);
        assertEquals("pause holds the time", paused, bar.getProgress());

        // Seeking to 0.5 of a 20 s clip gives 0.5 * 20000 = 10000, shown as 00:00:10.
        seek(bar, 0.5f);
        Host.run(200);
        assertEquals("00:00:10", StartTest.text(player, R.id.tvCurrentTime));
        // A second click resumes play from the 10000 mark, so after 1200 more ms the progress must
        // be past 10000.
        player.findViewById(R.id.imgPlay).performClick();
        Host.run(1200);
        assertTrue(bar.getProgress() > 10000);
        // Stop closes the player and returns to the main screen.
        player.findViewById(R.id.img_stop_play).performClick();
        assertTrue(Host.until(() -> Host.topActivity() == main, 3000));
    }

    @Test
    public void secretarysSynchronizedVideoIsControlledOnEveryTablet() throws Exception {
        MainActivity main = Flows.signIn("123456");
        // Created before the sync button is pressed so that the other device is registered and
        // receives the start broadcast.
        Tablet other = new Tablet("tablet-2");
        ListView list = videoPage(main);
        // Each row has its own sync button; pressing the one on row 0 both opens the local player
        // and broadcasts to other devices.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_sync_video).performClick();
        assertTrue(Host.until(() -> Host.topActivity() instanceof VideoPlayerActivity, 5000));
        Activity player = Host.topActivity();
        assertEquals("the sender keeps the controls", View.VISIBLE, player.findViewById(R.id.linear_control).getVisibility());
        // The first 1014 line is the start message, naming type "3" and the same fileId "3" the
        // local download used.
        JSONObject start = other.video().get(0);
        assertEquals("3", start.getString("type"));
        assertEquals("3", start.getString("fileId"));
        Host.run(1200);

        player.findViewById(R.id.imgPlay).performClick();
        seek((SeekBar) player.findViewById(R.id.seekBarTime), 0.5f);
        player.findViewById(R.id.img_stop_play).performClick();
        // The lambda swallows the checked exception from video(); the wait's result is not
        // asserted, and the gets below fail if fewer than four lines arrived.
        Host.until(() -> { try { return other.video().size() == 4; } catch (Exception e) { return false; } }, 3000);
        List<JSONObject> sent = other.video();
        // The order is pause (type 5), seek with progress 10000 from the 0.5 drag (type 4), then
        // stop (type 6), matching the three actions above.
        assertEquals("5", sent.get(1).getString("type"));
        assertEquals("pause", sent.get(1).getString("controlType"));
        assertEquals("4", sent.get(2).getString("type"));
        assertEquals(10000, sent.get(2).getInt("progress"));
        assertEquals("6", sent.get(3).getString("type"));
        // Closing the socket ends the Tablet's reader thread.
        other.socket.close();
    }

    @Test
    public void tabletFollowsAnotherTabletsSynchronizedVideo() throws Exception {
        MainActivity main = Flows.signIn("123456");
        videoPage(main);
        // Registered only after the main screen is on the video page; this time the Tablet plays
        // the sender rather than the listener.
        Tablet other = new Tablet("tablet-2");
        // A start message of type "3" for file "3" from another sender makes this device open its
        // own player as a follower.
        other.send("1014 {\"type\":\"3\",\"fileId\":\"3\",\"sendId\":\"2\"}");
        assertTrue(Host.until(() -> Host.topActivity() instanceof VideoPlayerActivity, 5000));
        Activity player = Host.topActivity();
        // A follower's player hides its control bar, unlike the sender's, which stays visible.
        assertEquals("a follower gets no controls", View.GONE, player.findViewById(R.id.linear_control).getVisibility());
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekBarTime);
        Host.run(1200);
        assertTrue(bar.getProgress() > 0);

        // the follower's screen goes to the background and back, which leaves its player paused: the sender's pause keeps it so
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
        // Pause then resume through the instrumentation runs the activity's own lifecycle
        // callbacks, the same path the app takes when its screen is covered and shown again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
        // Control messages carry an empty fileId; the follower acts on the one already open.
        other.send("1014 {\"type\":\"5\",\"fileId\":\"\",\"sendId\":\"2\",\"controlType\":\"pause\"}");
        Host.run(500);
        int paused = bar.getProgress();
        Host.run(1000);
        assertEquals("the sender's pause holds the time", paused, bar.getProgress());
        // Progress 15000 is 15 s into the clip, which the current-time label must show as
        // 00:00:15.
        other.send("1014 {\"type\":\"4\",\"fileId\":\"\",\"sendId\":\"2\",\"progress\":15000}");
        Host.run(500);
        assertEquals("00:00:15", StartTest.text(player, R.id.tvCurrentTime));
        // Type "6" is the stop message; the follower's player must close and hand back to main.
        other.send("1014 {\"type\":\"6\",\"fileId\":\"\",\"sendId\":\"2\"}");
        assertTrue("the sender's stop closes the player", Host.until(() -> Host.topActivity() == main, 3000));
        other.socket.close();
    }

    /** The function screen listens to the orientation sensor while it is open, and no more once it is closed. */
    @Test
    public void theFunctionScreenStopsListeningToTheSensorWhenClosed() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer gives the activity a sensor to listen to; without one it
        // might register nothing and the first assertion would not test anything.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() carries the activity through create, start and resume, so it is open and
        // listening.
        ActivityController<FunctionActivity> function = Robolectric.buildActivity(FunctionActivity.class).setup();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        function.get().findViewById(R.id.img_close_function).performClick();
        // The controller drives the rest of the lifecycle to destroy after the close click, so the
        // listener count is checked once the activity is fully gone.
        function.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void signaturePadOpensForAUserWithoutOneAndTheSignatureReachesTheServer() throws Exception {
        // Signing in as this user makes the signature pad appear, so the wait below polls until
        // the submit view exists and is shown.
        MainActivity main = Flows.signIn("123456");
        assertTrue("a user without a signature gets the pad", Host.until(() -> main.findViewById(R.id.tv_push_sign) != null && main.findViewById(R.id.tv_push_sign).isShown(), 5000));
        main.findViewById(R.id.tv_push_sign).performClick();
        // Submitting before any stroke yields this first toast; the later submit after a stroke
        // yields a different one.
        assertEquals("请先签名！", toast());
        FrameLayout pad = (FrameLayout) main.findViewById(R.id.frame_view);
        // The pad is the first child of frame_view; the stroke runs from (100,100) to (400,250).
        draw(pad.getChildAt(0), 100, 100, 400, 250);
        main.findViewById(R.id.tv_push_sign).performClick();
        assertEquals("开始提交！", toast());
        assertTrue(Host.until(() -> "手写签名提交成功！".equals(toast()), 10000));

        // Asks the server, through the test API, for this meeting and user's signature record,
        // type "1", to find where the uploaded image was stored.
        JSONObject asked = api("320", new JSONObject().put("mid", ProtocolUtil.getPreference(main, "mid")).put("uid", App.loadUuid()).put("type", "1"));
        String path = asked.getJSONObject("result_data").getString("sign_pic_path");
        // The stored path is relative to /paperless/ on the test server's HTTP port.
        try (InputStream in = new URL("http://127.0.0.1:" + TestApp.server.httpPort() + "/paperless/" + path).openStream()) {
            byte[] png = in.readAllBytes();
            // A PNG file's bytes 1 to 3 are the ASCII letters P, N, G; ISO-8859-1 maps each byte
            // to one char, so the decoded string matches exactly.
            assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        }
    }

    /** A stroke from (x1,y1) to (x2,y2), as a finger draws it. */
    static void draw(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten evenly spaced moves: from (100,100) to (400,250), step i = 1 lands at (130,115) and
        // step 10 at (400,250), each 10 ms apart.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void whiteboardIsDrawnSavedReopenedAndDeleted() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_white_board).performClick();
        Host.run(300);
        View board = main.getSupportFragmentManager().findFragmentByTag(WhiteWriteFragment.class.getName()).getView();
        assertTrue(board.isShown());
        FrameLayout frame = (FrameLayout) board.findViewById(R.id.frame_view);
        // Starts a new board, which places a board view as the frame's only child and shows the
        // text tool along with the pens.
        board.findViewById(R.id.img_new_board).performClick();
        Host.run(300);
        assertTrue("the text tool shows with the pens", board.findViewById(R.id.image_button_text).isShown());
        draw(frame.getChildAt(0), 50, 50, 300, 200);
        // Saving a board removes its view from the frame and writes one file into the board
        // folder.
        board.findViewById(R.id.img_save_board).performClick();
        Host.run(300);
        assertEquals(0, frame.getChildCount());
        File[] saved = new File(App.WHITE_BOARD_DIR).listFiles();
        assertEquals(1, saved.length);

        // Opens the saved-board list; each row's text is the saved file's name.
        board.findViewById(R.id.img_sboard_list).performClick();
        Host.run(300);
        RecyclerView list = (RecyclerView) board.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.tv_white_item);
        assertEquals(saved[0].getName(), row.getText().toString());
        // Clicking a row reopens that board into the frame and enables delete.
        row.performClick();
        Host.run(300);
        assertEquals(1, frame.getChildCount());
        assertTrue(board.findViewById(R.id.img_delete_board).isEnabled());
        // Saving a board that was reopened updates it in place, so the list still counts one item
        // rather than two.
        board.findViewById(R.id.img_save_board).performClick();
        Host.run(300);
        assertEquals("saving a reopened board keeps one board", 1, list.getAdapter().getItemCount());
        row = (TextView) list.getChildAt(0).findViewById(R.id.tv_white_item);
        // Reopened once more so that delete has a current board to remove.
        row.performClick();
        Host.run(300);
        // Delete must clear both the file on disk and the list's row.
        board.findViewById(R.id.img_delete_board).performClick();
        Host.run(300);
        assertEquals(0, new File(App.WHITE_BOARD_DIR).listFiles().length);
        assertEquals(0, list.getAdapter().getItemCount());
        // A fresh fragment rebuilds its list from what is stored, so zero here shows the deleted
        // board did not linger in storage.
        WhiteWriteFragment again = new WhiteWriteFragment();
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, again).commitNow();
        assertEquals(0, ((RecyclerView) again.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** In text mode, a tap on the board opens the note dialog, which saves the given text. */
    static void note(View v, float x, float y, String text) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Takes the newest dialog, so this works only when the tap has just opened the note
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.notation_edit_txt)).setText(text);
        // The save button stores the note text for the tapped point.
        dialog.findViewById(R.id.notation_save_btn).performClick();
    }

    static List<String> noteTexts(Context context) {
        List<String> texts = new ArrayList<>();
        // Ordering by _id returns notes in the order their rows were inserted; try-with-resources
        // closes the cursor even if an assertion fails.
        try (Cursor c = new MeetingDatabase(context).getReadableDatabase().rawQuery("select txt from white_board_text order by _id", null)) {
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
        }
        return texts;
    }

    @Test
    public void whiteboardNotesAreStoredOnceAndEachEditReachesItsOwnRow() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_white_board).performClick();
        Host.run(300);
        View board = main.getSupportFragmentManager().findFragmentByTag(WhiteWriteFragment.class.getName()).getView();
        FrameLayout frame = (FrameLayout) board.findViewById(R.id.frame_view);
        RecyclerView list = (RecyclerView) board.findViewById(R.id.recycler_view);
        board.findViewById(R.id.img_new_board).performClick();
        Host.run(300);
        board.findViewById(R.id.image_button_text).performClick();
        // Two notes at well-separated points, so each gets its own row.
        note(frame.getChildAt(0), 100, 100, "A");
        note(frame.getChildAt(0), 300, 300, "B");
        // a new board saved twice is one board, its notes stored once
        ((WhiteBoardView) frame.getChildAt(0)).saveBoard();
        ((WhiteBoardView) frame.getChildAt(0)).saveBoard();
        Host.run(300);
        // The double saveBoard above must leave one board in the list and exactly the two notes, A
        // then B, not four rows.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("A", "B"), noteTexts(main));

        // Saved through the button this time, so the board leaves the frame before the list is
        // opened and its row clicked.
        board.findViewById(R.id.img_save_board).performClick();
        board.findViewById(R.id.img_sboard_list).performClick();
        Host.run(300);
        list.getChildAt(0).findViewById(R.id.tv_white_item).performClick();
        Host.run(300);
        board.findViewById(R.id.image_button_text).performClick();
        // A2 and A3 are tapped close to A, and B2 close to B; expecting exactly A3 then B2 means
        // each edit overwrote its own earlier row instead of adding a new one.
        note(frame.getChildAt(0), 110, 110, "A2");
        note(frame.getChildAt(0), 310, 310, "B2");
        note(frame.getChildAt(0), 115, 115, "A3");
        board.findViewById(R.id.img_save_board).performClick();
        Host.run(300);
        assertEquals(Arrays.asList("A3", "B2"), noteTexts(main));
    }

    @Test
    public void boardViewsDrawAndSaveWithoutCrashingAndAThumbnailLeavesNoFileOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WhiteSignNameView pad = new WhiteSignNameView(context, null);
        // A fixed 400 by 300 layout gives the pad a size, so the touch handling and draw below
        // work on real bounds.
        pad.layout(0, 0, 400, 300);
        draw(pad, 50, 50, 300, 200);
        // Drawing onto a Canvas backed by a bitmap runs the view's draw code with the stroke just
        // made.
        pad.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));

        // a board folder that cannot be written: the save fails without a crash
        File folder = new File(App.WHITE_BOARD_DIR);
        // delete only removes the folder if it is empty or absent; createNewFile then puts a plain
        // file at that path, so writing a board inside it must fail.
        folder.delete();
        folder.createNewFile();
        // Must return without throwing despite the unwritable folder.
        new WhiteBoardView(context, 400, 300, "", "1", "1").saveBoard();
        // Removes the plain file so later saves can create a real folder again.
        folder.delete();

        // A small real PNG serves as a saved board's image, for the adapter to load as a
        // thumbnail.
        File png = new File(App.WHITE_BOARD_DIR, "thumb.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WhiteBoard row = new WhiteBoard();
        row.name = png.getName();
        row.path = png.getPath();
        WhiteBoardListAdapter adapter = new WhiteBoardListAdapter(context, Arrays.asList(row));
        FrameLayout parent = new FrameLayout(context);
        // Creating and binding one holder loads the thumbnail the way the list does on screen.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(parent, 0), 0);
        List<Path> open = new ArrayList<>();
        // On Linux, each entry in /proc/self/fd is a symbolic link to the file that descriptor has
        // open; any link ending in the PNG's name means the thumbnail load left it open.
        for (Path fd : Files.list(Paths.get("/proc/self/fd")).toArray(Path[]::new)) {
            try {
                // A descriptor closed between listing and reading makes readSymbolicLink throw,
                // which the empty catch below skips.
                if (Files.readSymbolicLink(fd).endsWith(png.getName())) {
                    open.add(fd);
                }
            } catch (Exception gone) {
            }
        }
        // Comparing with an empty list makes a failure print the descriptors that are still open.
        assertEquals(new ArrayList<Path>(), open);
    }

    @Test
    public void browserLoadsAPageAndKeepsItsBookmark() throws Exception {
        String url = "http://127.0.0.1:" + TestApp.server.httpPort() + "/paperless/index.php/apipage/vote_api_detail_table/1";
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_web).performClick();
        assertTrue(Host.until(() -> Host.topActivity() instanceof WebClientActivity, 5000));
        Activity web = Host.topActivity();
        ((EditText) web.findViewById(R.id.edit_web)).setText(url);
        // The go button loads the typed address, which the shadow records as the last loaded URL.
        web.findViewById(R.id.btn_web).performClick();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        web.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the add-bookmark item, the same as tapping that
        // menu entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_add_web_bookmark));
        web.findViewById(R.id.btn_close_web).performClick();
        // Close returns to main; the 1500 ms run lets the finish complete.
        Host.run(1500);
        assertTrue(Host.topActivity() == main);
        // the blank page loaded on closing finishes after the screen is gone, as on a tablet
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");

        // A new browser screen must load the stored bookmark list, with the one entry added above.
        main.findViewById(R.id.tv_meeting_web).performClick();
        assertTrue(Host.until(() -> Host.topActivity() instanceof WebClientActivity, 5000));
        Activity again = Host.topActivity();
        ListView bookmarks = (ListView) again.findViewById(R.id.list_web_bookmark);
        assertEquals(1, bookmarks.getAdapter().getCount());
        // Clicking the bookmark loads its address into the new screen's web view.
        bookmarks.performItemClick(bookmarks.getAdapter().getView(0, null, bookmarks), 0, 0);
        assertEquals(url, shadowOf((WebView) again.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void faceScreenOpensTheFrontCameraPreviewAndUploadsACapturedFace() throws Exception {
        Activity login = StartTest.startLoginScreen();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granting CAMERA and adding camera "1" with default characteristics give the face screen
        // a camera it is allowed to open.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        android.hardware.camera2.CameraManager cameras = (android.hardware.camera2.CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("1", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        login.findViewById(R.id.loginImg).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The face sign-in item opens the detector fragment, found below by its tag
        // "faceDetector".
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_face_sign));
        Host.run(300);
        com.brilemex.paperless.fragment.MeetingFaceDetectorFragment face = (com.brilemex.paperless.fragment.MeetingFaceDetectorFragment)
                ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("faceDetector");
        android.view.SurfaceView preview = (android.view.SurfaceView) face.getDialog().findViewById(R.id.surfaceView_recognition);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Copying the callback list first lets a callback add or remove callbacks without breaking
        // the loop; calling surfaceCreated stands in for the preview surface becoming ready.
        for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        Host.run(1000);
        assertTrue(face.getDialog().isShowing());
        // The private captureSession field is non-null only once a preview session exists.
        assertTrue("the front camera runs its preview", org.robolectric.util.ReflectionHelpers.getField(face, "captureSession") != null);

        // a frame with a face, as the camera and the face detector hand it on (the host has neither)
        java.lang.reflect.Method save = face.getClass().getDeclaredMethod("saveBitmap", android.graphics.Bitmap.class);
        // saveBitmap is private, so reflection has to make it accessible before the call.
        save.setAccessible(true);
        // A blank 50 by 50 bitmap is enough for the upload path, which the test reaches without a
        // real camera or face detector.
        save.invoke(face, android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888));
        // Polls the server's recorded uploads until one is marked "face"; the lambda turns checked
        // exceptions into false so polling continues.
        assertTrue("the face photo reaches the server (318)", Host.until(() -> {
            try { return DocumentsTest.serverData().getJSONArray("uploads").toString().contains("\"face\""); } catch (Exception e) { return false; }
        }, 10000));

        face.getDialog().findViewById(R.id.image_close_camera).performClick();
        Host.run(300);
        // After closing, the dialog is either gone entirely or no longer showing; either passes.
        assertTrue(face.getDialog() == null || !face.getDialog().isShowing());
    }
}
