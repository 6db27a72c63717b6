/*
 * Brings the app from its launcher up to a login screen that shows the expected online status,
 * meeting title and user name, then asserts on that screen. startLoginScreen and text are public
 * and static so other tests can reuse them; SyncTest calls text.
 */
package com.brilemex.paperless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity that the manifest names, accepts the privacy dialog and waits for the login screen. */
    public static Activity startLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch so startup permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Host.start(launcher, launch);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Clicks the confirm button of every shown dialog that has one, whether or not the
            // dialog is still showing.
            if (dialog.findViewById(R.id.tv_dialog_yes) != null) dialog.findViewById(R.id.tv_dialog_yes).performClick();
        }
        // These three texts fill in as the app talks to the test server, so the code polls for up
        // to 20 s. The result of Host.until is ignored, so on timeout the activity is still
        // returned and the test's own assertions then fail.
        Host.until(() -> "[在线]".equals(text(login, R.id.tv_line_status)) && "2026年度工作会议".equals(text(login, R.id.meeting_title))
                && text(login, R.id.attendance_tv_username).length() > 0, 20000);
        return login;
    }

    public static String text(Activity activity, int id) {
        // String.valueOf turns null text into "null". A missing view fails with a
        // NullPointerException, and a view that is not a TextView fails with a ClassCastException.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void launcherShowsLoginScreenOnlineWithTheTerminalsMeeting() throws Exception {
        Activity login = startLoginScreen();
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertEquals("[在线]", text(login, R.id.tv_line_status));
        assertEquals("2026年度工作会议", text(login, R.id.meeting_title));
        assertTrue(text(login, R.id.attendance_tv_username).length() > 0);
    }
}
