// Stand-in for AndroidEventBus (not served): the thread a @Subscriber method runs on.
package org.simple.eventbus;

public enum ThreadMode {
    /** On the main looper. */
    MAIN,
    /** On the bus's background thread. */
    ASYNC
}
