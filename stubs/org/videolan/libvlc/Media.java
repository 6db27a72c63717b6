// Stand-in for libvlc 3.1 (not served for the JVM): a local media file; its length is taken from its size at 1 Mbit/s, at least 1 s.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {
    /** Player states, as MediaPlayer.getPlayerState() returns them. */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    public static class VideoTrack {
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    final File file;

    public Media(LibVLC libVLC, String path) {
        file = new File(path);
    }

    /** Only file URIs (or bare paths) can be played; any other URI is a missing file. */
    public Media(LibVLC libVLC, Uri uri) {
        this(libVLC, uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    /** Drops this reference; a player the media was set on keeps its own. */
    public void release() {
    }

    /** Length in ms: the file's size at 1 Mbit/s (125 bytes per ms), at least 1 s; 0 if the file cannot be read. */
    long length() {
        return file.isFile() && file.canRead() ? Math.max(1000, file.length() / 125) : 0;
    }
}
