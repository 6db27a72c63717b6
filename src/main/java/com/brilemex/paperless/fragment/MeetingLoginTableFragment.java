/*
 * Shows a full-screen dialog with a name and a department on a colored background. The setters
 * only store values, and onCreateView reads them once, so they must be called before the dialog is
 * shown; calls made later do not change a view already built. A tap anywhere on the layout
 * dismisses it and posts on the "refreshLoginTable" tag.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;

import org.simple.eventbus.EventBus;

/**
 * 空闲时全屏显示的电子桌牌：姓名与部门，点击后关闭并重新开始计时
 */
public class MeetingLoginTableFragment extends DialogFragment implements View.OnClickListener {

    private String nameText = "";
    private String deptText = "";
    /**
     * Colors left unset stay 0, which as an ARGB int is fully transparent.
     */
    private int nameTextColor;
    private int deptTextColor;
    private int backgroundColor;
    /**
     * Takes a View visibility constant, such as View.GONE to hide the department line.
     */
    private int deptVisibility = View.VISIBLE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the no-title
        // full-screen theme to apply.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting_login_table, container, false);
        LinearLayout tableLayout = view.findViewById(R.id.login_table_layout);
        TextView nameView = view.findViewById(R.id.tv_login_table_name);
        TextView deptView = view.findViewById(R.id.tv_login_table_dept);
        tableLayout.setBackgroundColor(backgroundColor);
        nameView.setTextColor(nameTextColor);
        deptView.setTextColor(deptTextColor);
        nameView.setText(nameText);
        deptView.setText(deptText);
        deptView.setVisibility(deptVisibility);
        // The listener sits on the whole root layout, so a tap anywhere on the plate closes it.
        tableLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        EventBus.getDefault().post("", "refreshLoginTable");
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public void setDeptText(String deptText) {
        this.deptText = deptText;
    }

    public void setNameTextColor(int nameTextColor) {
        this.nameTextColor = nameTextColor;
    }

    public void setDeptTextColor(int deptTextColor) {
        this.deptTextColor = deptTextColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDeptVisibility(int deptVisibility) {
        this.deptVisibility = deptVisibility;
    }
}
