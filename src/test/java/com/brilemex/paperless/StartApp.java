/*
 * Runs the whole app inside Robolectric with native graphics, so it can be driven from the command
 * line and its screens inspected. start() launches whatever activity the manifest marks as
 * launcher through Host, then applies each scripted step in order. A step locates its target
 * through find and id, and then gives the device 1.5 s of run time. After every step, show dumps
 * the text on screen and shot renders it to a PNG. Both show and shot look at Host's top activity
 * plus every dialog that is still showing, because dialogs live in their own windows.
 */
package com.brilemex.paperless;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as its host does (launcher activity from the manifest, meeting-server stand-in on loopback),
 * then the steps in -Dsteps (separated by ';'): click:ID, type:ID:TEXT, menu:ID (an item of the open popup menu),
 * back, wait:MS, server:LINE (the operator sends a line to every client), shot:NAME. After each step it prints what
 * the screen shows; screenshots go to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the launcher starts, so permission checks made during startup see them as
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Makes Settings.canDrawOverlays report true for any code that asks.
        ShadowSettings.setCanDrawOverlays(true);
        // Resolves the manifest's launcher activity; the next line takes its class name from this
        // intent's component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Host.run(1000);
        show("start");
        shot("start");
        // With no -Dsteps, the default script confirms the first dialog, waits 8 s and saves a
        // screenshot named login.
        String steps = System.getProperty("steps", "click:tv_dialog_yes;wait:8000;shot:login");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            // The limit of 3 keeps colons inside TEXT: "type:et_a:x:y" splits into ["type",
            // "et_a", "x:y"]. A step that needs p[1] but has no colon fails with an index error.
            String[] p = step.trim().split(":", 3);
            switch (p[0]) {
                case "click": find(p[1]).performClick(); break;
                case "type": ((EditText) find(p[1])).setText(p[2]); break;
                case "menu": {
                    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                    // Calls the listener of the most recently created popup menu directly, passing
                    // the item whose id name was given, instead of tapping the menu on screen.
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id(p[1])));
                    break;
                }
                case "back": Host.topActivity().onBackPressed(); break;
                case "wait": Host.run(Long.parseLong(p[1])); break;
                // Takes the rest of the whole step rather than p[1], so a line containing colons
                // is sent intact: "server:a:b" sends "a:b".
                case "server": TestApp.server.sendToAll(step.trim().substring("server:".length())); break;
                case "shot": shot(p[1]); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Gives the app time to react before its screen is printed.
            Host.run(1500);
            show(step.trim());
        }
    }

    /**
     * Looks up an id by its resource name in the app package; getIdentifier returns 0 when no id
     * has that name.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.brilemex.paperless");
    }

    /**
     * Showing dialogs are searched before the activity. A button in a dialog therefore wins over a
     * view with the same id underneath it.
     */
    private static View find(String name) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id(name)) != null) return d.findViewById(id(name));
        }
        View v = Host.topActivity().findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return v;
    }

    private static void show(String after) {
        StringBuilder out = new StringBuilder("\n== after " + after + ": " + Host.topActivity().getClass().getSimpleName() + "\n");
        texts(Host.topActivity().getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.append("  [dialog]\n");
                texts(d.getWindow().getDecorView(), out);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        // Only a toast whose view is a TextView is printed. Because the latest toast is reported,
        // the same toast can appear after several steps.
        if (toast != null && toast.getView() instanceof TextView) out.append("  [toast] ").append(((TextView) toast.getView()).getText()).append('\n');
        System.out.println(out);
    }

    /**
     * Walks the tree depth-first and skips any view that is not VISIBLE, together with all of its
     * children.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Resource ids carry a non-zero top byte, so only those are looked up by entry name.
            // Ids that are unset or generated fall back to the class name, because
            // getResourceEntryName would throw for them.
            String name = v.getId() > 0 && (v.getId() & 0xff000000) != 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
            String text = ((TextView) v).getText().toString().replace('\n', ' ');
            // Long texts are cut to keep one line per view: a 100-character text prints its first
            // 80 characters followed by an ellipsis.
            out.append("  ").append(name).append(": ").append(text.length() > 80 ? text.substring(0, 80) + "…" : text).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void shot(String name) throws Exception {
        View root = Host.topActivity().getWindow().getDecorView();
        // Each size is clamped to at least 1, because createBitmap rejects a width or height of 0
        // when the decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Centres each dialog over the activity, since its decor view is not part of the
            // activity's tree. For example, a 400×300 dialog on a 480×800 bitmap is drawn at (40,
            // 250).
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory; mkdirs does nothing if target already
        // exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] target/" + name + ".png");
    }
}
