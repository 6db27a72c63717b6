/*
 * Shows messages through one shared, lazily built Toast whose view is a centred TextView inflated
 * from toast_style. Each call sets that view's text and shows it again. A new message therefore
 * replaces the text of the same toast instead of stacking another one.
 */
package com.brilemex.paperless.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.paperless.R;

public final class ToastUtil {
    static Toast toast;

    /**
     * 显示提示语句
     *
     * @param context 上下文对象
     * @param msg     提示语句
     */
    public static void showToast(Context context, String msg) {
        initToast(context);
        if (toast != null) {
            ((TextView) toast.getView()).setText(msg);
            toast.show();
        }
    }

    /**
     * 初始化Toast
     *
     * @param context 上下文对象
     */
    private static synchronized void initToast(Context context) {
        // Built once, from the application context, so the static field does not keep the calling
        // activity alive.
        if (null == toast && null != context.getApplicationContext()) {
            // Toast时间
            int duration = Toast.LENGTH_SHORT;
            toast = Toast.makeText(context.getApplicationContext(), "", duration);
            // LENGTH_LONG overrides the short duration passed above.
            toast.setDuration(Toast.LENGTH_LONG);
            //inflate View
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout's root must itself be the TextView.
            TextView textView = (TextView)inflater.inflate(R.layout.toast_style, null);
            textView.setGravity(Gravity.CENTER);
            toast.setView(textView);
        }
    }
}
