// Stand-in for libvlc 3.1 (not served for the JVM): the IVLCVout of a MediaPlayer; it records its view and tells its callbacks when it is attached or detached. Nothing is decoded, so no new video layout is ever reported.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AWindow implements IVLCVout {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private SurfaceView videoView;
    private OnNewVideoLayoutListener layoutListener;
    private boolean attached;
    private int windowWidth;
    private int windowHeight;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        videoView = videoSurfaceView;
    }

    @Override
    public void attachViews() {
        attachViews(null);
    }

    @Override
    public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        layoutListener = onNewVideoLayoutListener;
        if (attached) {
            return;
        }
        attached = true;
        for (Callback callback : callbacks) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        layoutListener = null;
        for (Callback callback : callbacks) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }
}
