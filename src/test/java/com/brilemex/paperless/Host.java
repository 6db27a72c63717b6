package com.brilemex.paperless;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.service.ControlService;
import com.brilemex.paperless.tcp.TcpSocketManager;

import org.simple.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What a tablet gives the app and Robolectric does not on its own: mounted storage with free space, ControlService
 * created when MainActivity binds it, started activities and services run, results go back to the activity that asked,
 * and time passes on the main looper as on a device.
 */
public final class Host {
    private static ServiceController<ControlService> controlService;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();
    private static long lastClock;

    static void prepare(final Application app) {
        // the tablet's clock goes on from the last test: the app keeps times in static fields (click throttles)
        long behind = lastClock - System.currentTimeMillis();
        if (behind >= 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind + 5000));
        stack.clear();
        requestCodes.clear();
        // one tablet, one storage: App's folders are fixed when its class loads, in the first test
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(App.ROOT_DIR));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity) {
                    controlService = Robolectric.buildService(ControlService.class).create();
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControlService.class),
                            controlService.get().onBind(new Intent()));
                }
            }
            @Override public void onActivityDestroyed(Activity activity) {
                if (activity instanceof MainActivity && controlService != null) {
                    controlService.destroy();
                    controlService = null;
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        });
    }

    /**
     * The end of a test, as if the app's process ended: its service stops, and nothing its screens registered with
     * the event bus or the socket reaches the next test (their onDestroy would end the process, as on a tablet).
     */
    static void shutDown() {
        lastClock = System.currentTimeMillis();
        if (controlService != null) controlService.destroy();
        controlService = null;
        stack.clear();
        try {
            Field subscriptions = EventBus.class.getDeclaredField("subscriptions");
            subscriptions.setAccessible(true);
            ((List<?>) subscriptions.get(EventBus.getDefault())).clear();
            Field listeners = TcpSocketManager.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(TcpSocketManager.getInstance())).removeIf(l -> !l.getClass().getName().endsWith("$ReconnectListener"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that intent names, as the launcher or another activity would, and returns it. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        Integer requestCode = null;
        if (!stack.isEmpty()) {
            ShadowActivity.IntentForResult forResult = shadowOf(top().get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                requestCode = shadowOf(top().get()).getNextStartedActivityForResult().requestCode;
            }
            top().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        if (requestCode != null) requestCodes.put(controller.get(), requestCode);
        return controller.get();
    }

    /** The activity on top, as the user sees it. */
    public static Activity topActivity() {
        return stack.isEmpty() ? null : top().get();
    }

    private static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static void runActivities(Application app) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Integer requestCode = requestCodes.remove(c.get());
            if (requestCode != null && !stack.isEmpty()) {
                shadowOf(top().get()).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            c.pause().stop().destroy();
            // a tablet brings the stopped screen below back with onRestart, onStart and onResume
            if (wasTop && !stack.isEmpty()) top().restart().resume();
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) {
                System.out.println("[host] not opened here: " + started);
                continue;
            }
            try {
                start((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the device run for ms milliseconds of real time. */
    public static void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs the device until done holds or ms milliseconds pass; returns done's last answer. */
    @SuppressWarnings("unchecked")
    public static boolean until(BooleanSupplier done, long ms) {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // real time (the app's clock is the simulated one): the main looper's clock follows it
        long last = Instant.now().toEpochMilli();
        long end = last + ms;
        while (true) {
            long now = Instant.now().toEpochMilli();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            runActivities(app);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // ControlService is bound, not started: Robolectric lists the bind here too
                if (ControlService.class.getName().equals(started.getComponent().getClassName())) continue;
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    Robolectric.buildService(cls, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!stack.isEmpty()) { // the running task, as ActivityManager reports it on a tablet
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = top().get().getComponentName();
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            }
            if (done.getAsBoolean()) return true;
            if (Instant.now().toEpochMilli() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
