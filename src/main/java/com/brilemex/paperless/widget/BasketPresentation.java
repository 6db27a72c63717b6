/*
 * Shows a name and department on a second display, as a desk nameplate. The name and department
 * come from setUserInfo, the styling from setShowData. Both setters and onCreate call
 * refreshContent, so the setters can be called in any order. The screen stays blank until both the
 * views and the show data exist.
 */
package com.brilemex.paperless.widget;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.ScreenShowData;
import com.brilemex.paperless.util.ProtocolUtil;

@TargetApi(17)
public class BasketPresentation extends Presentation {

	private Context context;
	private LinearLayout rootLayout;
	private TextView nameView, deptView;
	private String displayName = "", deptName = "";
	ScreenShowData showData = null;

	public BasketPresentation(Context context, Display display) {
		super(context, display);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.diffrent_display_basket);
		rootLayout = findViewById(R.id.basket_layout);
		nameView = findViewById(R.id.tv_basket_name);
		deptView = findViewById(R.id.tv_basket_dept);

		refreshContent();
	}

	public void setUserInfo(String name, String dept) {
		displayName = name;
		deptName = dept;
		refreshContent();
	}

	public void setShowData(ScreenShowData data) {
		showData = data;
		refreshContent();
	}

	private void refreshContent() {
		// The setters can run before onCreate has inflated the views, so this bails out until
		// then; onCreate calls it again once the views exist. Until show data arrives, a user name
		// that was set is only stored.
		if (showData == null || nameView == null) {
			return;
		}
		// The text sizes, colours and background all come from showData together, applied only
		// when the name size's string form isn't empty by ProtocolUtil's test.
		if (!ProtocolUtil.isEmptyString(String.valueOf(showData.nameSize))) {
			nameView.setTextSize(showData.nameSize);
			deptView.setTextSize(showData.deptSize);
			nameView.setTextColor(showData.nameColor);
			deptView.setTextColor(showData.deptColor);
			rootLayout.setBackgroundColor(showData.bgColor);
		}

		if (!ProtocolUtil.isEmptyString(displayName)) {
			deptView.setVisibility(View.VISIBLE);
			nameView.setText(displayName);
			deptView.setText(deptName);
		} else {
			// With no user name set, the name stored in the "defaultName"/"defaultDept"
			// preferences is used, and the department line stays visible even if that department
			// is empty.
			String defaultName = ProtocolUtil.getPreference(context, "defaultName");
			String defaultDept = ProtocolUtil.getPreference(context, "defaultDept");
			if (!ProtocolUtil.isEmptyString(defaultName)) {
				deptView.setVisibility(View.VISIBLE);
				nameView.setText(defaultName);
				deptView.setText(defaultDept);
			} else {
				// Neither source has a name, so the department line is hidden and a fixed
				// placeholder title is shown instead.
				deptView.setVisibility(View.GONE);
				nameView.setText("电子桌牌");
				deptView.setText("");
			}
		}
	}

}
