package com.brilemex.paperless;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.fragment.WriteSignNameFragment;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Steps that many tests take as a user would. */
public final class Flows {

    /** Asks the stand-in over HTTP, as the app does. */
    public static JSONObject api(String code, JSONObject param) throws Exception {
        JSONObject body = new JSONObject().put("package", "com.brilemex.paperless").put("version", "1").put("device", "0000")
                .put("device_type", "1").put("api_code", code).put("param", param);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestApp.server.httpPort() + "/paperless/index.php/api").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("paperless=" + URLEncoder.encode(body.toString(), "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    public static JSONObject api(String code, String param) throws Exception {
        return api(code, new JSONObject(param));
    }

    /** From the launcher to the main screen, signed in as the terminal's user (the first terminal gets the secretary). */
    public static MainActivity signIn(String password) throws Exception {
        Activity login = StartTest.startLoginScreen();
        ((EditText) login.findViewById(R.id.attendance_et_psd)).setText(password);
        login.findViewById(R.id.attendance_btn_login).performClick();
        Host.until(() -> Host.topActivity() instanceof MainActivity, 20000);
        // the main screen settles once it has asked for the user's signature: without one the sign pad opens
        Host.until(() -> {
            Fragment pad = ((MainActivity) Host.topActivity()).getSupportFragmentManager().findFragmentByTag(WriteSignNameFragment.class.getName());
            return pad != null && pad.isVisible();
        }, 15000);
        Host.run(500);
        return (MainActivity) Host.topActivity();
    }
}
