package com.brilemex.paperless;

import android.app.Activity;
import android.widget.EditText;

import com.brilemex.paperless.activity.MainActivity;

/** Steps that many tests take as a user would. */
public final class Flows {

    /** From the launcher to the main screen, signed in as the terminal's user (the first terminal gets the secretary). */
    public static MainActivity signIn(String password) throws Exception {
        Activity login = StartTest.startLoginScreen();
        ((EditText) login.findViewById(R.id.attendance_et_psd)).setText(password);
        login.findViewById(R.id.attendance_btn_login).performClick();
        Host.until(() -> Host.topActivity() instanceof MainActivity, 20000);
        Host.run(3000);
        return (MainActivity) Host.topActivity();
    }
}
