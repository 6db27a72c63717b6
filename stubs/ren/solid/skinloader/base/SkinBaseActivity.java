// Stand-in for the skin library's base activity (not served): a plain FragmentActivity, no skinning.
package ren.solid.skinloader.base;

import android.support.v4.app.FragmentActivity;

public class SkinBaseActivity extends FragmentActivity {
}
