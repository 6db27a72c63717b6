// Stand-in for AndroidEventBus (not served): delivers post(event, tag) to the registered @Subscriber methods with that tag.
package org.simple.eventbus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    public static final String DEFAULT_TAG = "default_tag";

    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    // ASYNC subscribers run on one looper thread, as AndroidEventBus's dispatcher (a HandlerThread) does,
    // so that what they start (loopj requests, handlers) has a looper to answer on.
    private HandlerThread asyncThread;
    private Handler asyncHandler;

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /** Finds the @Subscriber methods of the subscriber's class and its superclasses, private ones too. */
    public void register(Object subscriber) {
        unregister(subscriber);
        Set<String> seen = new HashSet<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                // A method overridden in a subclass is taken once, from the subclass.
                if (annotation != null && method.getParameterTypes().length <= 1
                        && seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    method.setAccessible(true);
                    subscriptions.add(new Subscription(subscriber, method, annotation));
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        subscriptions.removeIf(s -> s.target == subscriber);
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(Object event, String tag) {
        for (Subscription s : subscriptions) {
            if (s.tag.equals(tag) && s.accepts(event)) {
                Runnable delivery = () -> deliver(s, event);
                if (s.mode == ThreadMode.MAIN) {
                    new Handler(Looper.getMainLooper()).post(delivery);
                } else {
                    asyncHandler().post(delivery);
                }
            }
        }
    }

    private synchronized Handler asyncHandler() {
        if (asyncThread == null || !asyncThread.isAlive()) {
            asyncThread = new HandlerThread("EventBus-async");
            asyncThread.setDaemon(true);
            asyncThread.start();
            asyncHandler = new Handler(asyncThread.getLooper());
        }
        return asyncHandler;
    }

    private void deliver(Subscription s, Object event) {
        // A delivery queued before its subscriber was unregistered is dropped.
        if (!subscriptions.contains(s)) {
            return;
        }
        try {
            if (s.method.getParameterTypes().length == 0) {
                s.method.invoke(s.target);
            } else {
                s.method.invoke(s.target, event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class Subscription {
        final Object target;
        final Method method;
        final String tag;
        final ThreadMode mode;

        Subscription(Object target, Method method, Subscriber annotation) {
            this.target = target;
            this.method = method;
            this.tag = annotation.tag();
            this.mode = annotation.mode();
        }

        /** A method without a parameter takes any event; a primitive parameter takes its boxed type. */
        boolean accepts(Object event) {
            Class<?>[] params = method.getParameterTypes();
            return params.length == 0 || event != null && box(params[0]).isInstance(event);
        }

        private static Class<?> box(Class<?> type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == boolean.class) return Boolean.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            return Character.class;
        }
    }
}
