/*
 * A LinearLayout with no added behavior, declaring only the Context-only constructor.
 */
package com.brilemex.paperless.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 功能面板的容器布局
 */
public class FunctionLinearLayout extends LinearLayout {

    public FunctionLinearLayout(Context context) {
        super(context);
    }
}
