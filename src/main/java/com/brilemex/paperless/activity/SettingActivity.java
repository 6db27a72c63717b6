/*
 * Lets the user edit the server address, the desk-plate default name and department, and the
 * main-screen style, then saves them and asks for a reconnect. initViews fills every field from
 * App's current server values and from stored preferences. saveSettings writes the server part
 * first through App.saveIpConfig, so a port that is not a number stops the save before any other
 * value is stored. On success it posts on the "connectSocketLogin" tag and closes the screen.
 */
package com.brilemex.paperless.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilemex.paperless.R;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 设置：服务器地址（ip.txt）、桌牌默认姓名与部门、主界面样式。
 * type "0" 显示全部设置，type "1" 只显示桌牌与样式设置。
 */
public class SettingActivity extends BaseActivity {

    private LinearLayout serverLayout;
    private EditText ipEdit, portEdit, httpEdit, nameEdit, deptEdit;
    private RadioGroup styleGroup;
    private Button saveButton, backButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        serverLayout = findViewById(R.id.linear_setting_server);
        ipEdit = findViewById(R.id.et_setting_ip);
        portEdit = findViewById(R.id.et_setting_port);
        httpEdit = findViewById(R.id.et_setting_http);
        nameEdit = findViewById(R.id.et_setting_name);
        deptEdit = findViewById(R.id.et_setting_dept);
        styleGroup = findViewById(R.id.rg_setting_style);
        saveButton = findViewById(R.id.btn_setting_save);
        backButton = findViewById(R.id.btn_setting_back);

        // With type "1" the server fields are only hidden, not cleared, so they still hold the
        // values loaded below and saveSettings writes them back as loaded.
        if ("1".equals(getIntent().getStringExtra("type"))) {
            serverLayout.setVisibility(View.GONE);
        }
        ipEdit.setText(App.serverIp);
        // serverPort is shown here as text and parsed back to an int on save.
        portEdit.setText(String.valueOf(App.serverPort));
        httpEdit.setText(App.serverHttp);
        nameEdit.setText(ProtocolUtil.getPreference(this, "defaultName"));
        deptEdit.setText(ProtocolUtil.getPreference(this, "defaultDept"));
        ((RadioButton) styleGroup.getChildAt(ProtocolUtil.getIntPreference(this, "styleId"))).setChecked(true);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void saveSettings() {
        try {
            JSONObject object = new JSONObject();
            object.put("ip", ipEdit.getText().toString().trim());
            object.put("http", httpEdit.getText().toString().trim());
            // The port is trimmed and then parsed, so " 8080" saves 8080, while "80a" throws
            // NumberFormatException and lands in the catch.
            object.put("port", Integer.parseInt(portEdit.getText().toString().trim()));
            App.saveIpConfig(object.toString());
        } catch (JSONException | NumberFormatException e) {
            ToastUtil.showToast(this, "端口格式不正确！");
            // Returning here skips the name, department and style writes and the reconnect post.
            return;
        }
        ProtocolUtil.savePreference(this, "defaultName", nameEdit.getText().toString());
        ProtocolUtil.savePreference(this, "defaultDept", deptEdit.getText().toString());
        // The saved style is the checked button's index among the group's children, the same index
        // initViews passes to getChildAt.
        int styleId = styleGroup.indexOfChild(findViewById(styleGroup.getCheckedRadioButtonId()));
        getSharedPreferences("client_info", MODE_PRIVATE).edit().putInt("styleId", styleId).commit();
        EventBus.getDefault().post("connection", "connectSocketLogin");
        ToastUtil.showToast(this, "保存成功！");
        finish();
    }
}
