// Stand-in for the skin library's start-up hook (not served): accepts the context, no skinning.
package ren.solid.library.a;

import android.content.Context;

public class a {
    public static void a(Context context) {
    }
}
