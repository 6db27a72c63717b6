// Stand-in for libvlc 3.1 (not served for the JVM): a player that decodes nothing; it keeps its state from the calls it gets, advances its time every 500 ms while playing and fires its events on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;

        protected Event(int type, long arg1) {
            super(type, arg1);
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }

    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AWindow window = new AWindow();
    private EventListener eventListener;
    private Media media;
    private int state = Media.State.NothingSpecial;
    private long time;
    private long length;
    private float scale;
    private String aspectRatio;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time = Math.min(time + TICK_MS, length);
            fire(Event.TimeChanged, time);
            if (time < length) {
                handler.postDelayed(this, TICK_MS);
            } else {
                state = Media.State.Ended;
                fire(Event.EndReached, 0);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return window;
    }

    public void setMedia(Media media) {
        handler.removeCallbacks(tick);
        this.media = media;
        state = Media.State.NothingSpecial;
        time = 0;
        length = 0;
        fire(Event.MediaChanged, 0);
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** Starts or resumes; after a stop or the end it starts again from 0. A missing file ends in an error. */
    public void play() {
        if (media == null || state == Media.State.Playing) {
            return;
        }
        if (state != Media.State.Paused) {
            time = 0;
            fire(Event.Opening, 0);
            if (media.length() == 0) {
                state = Media.State.Error;
                fire(Event.EncounteredError, 0);
                return;
            }
            if (length != media.length()) {
                length = media.length();
                fire(Event.LengthChanged, length);
            }
        }
        state = Media.State.Playing;
        fire(Event.Playing, 0);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state == Media.State.Playing) {
            handler.removeCallbacks(tick);
            state = Media.State.Paused;
            fire(Event.Paused, 0);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (state != Media.State.NothingSpecial) {
            state = Media.State.Stopped;
            time = 0;
            fire(Event.Stopped, 0);
        }
    }

    public boolean isPlaying() {
        return state == Media.State.Playing;
    }

    public boolean isSeekable() {
        return state == Media.State.Playing || state == Media.State.Paused;
    }

    /** Seeks within the length while playing or paused. */
    public void setTime(long time) {
        if (isSeekable()) {
            this.time = Math.max(0, Math.min(time, length));
            fire(Event.TimeChanged, this.time);
        }
    }

    /** The length in ms, known once the media has been opened by play(); 0 before. */
    public long getLength() {
        return length;
    }

    public int getPlayerState() {
        return state;
    }

    /** Nothing is decoded, so no video track is known (as libvlc answers for media without one). */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        window.detachViews();
        eventListener = null;
        media = null;
        state = Media.State.NothingSpecial;
    }

    /** Delivers on the main looper to the listener set at that time, as libvlc does. */
    private void fire(int type, long arg1) {
        final Event event = new Event(type, arg1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onEvent(event);
                }
            }
        });
    }
}
