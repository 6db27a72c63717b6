package com.brilemex.paperless;

import android.app.Activity;
import android.widget.EditText;

import android.support.v4.app.Fragment;

import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.fragment.WriteSignNameFragment;

/** Steps that many tests take as a user would. */
public final class Flows {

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
