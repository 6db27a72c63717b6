// Stand-in for libvlc 3.1 (not served for the JVM): the base of the events a player fires, with its listener type.
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;
    protected final long arg1;

    protected VLCEvent(int type, long arg1) {
        this.type = type;
        this.arg1 = arg1;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
