// Stand-in for libvlc 3.1 (not served for the JVM): the library instance, holding the context and options it is made with.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    final Context context;
    final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    /** Frees the library instance; nothing is held here. */
    public void release() {
    }
}
