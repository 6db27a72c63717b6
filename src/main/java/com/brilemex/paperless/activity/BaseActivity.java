/*
 * Base screen for skinned activities: onCreate hides the title bar, goes fullscreen, then runs
 * subclass hooks in a fixed order around setting the layout. An inner orientation listener snaps
 * sensor angles to one of the two landscape orientations and calls onOrientationChange when the
 * requested orientation changes. Touch-downs that reach the activity hide the soft keyboard.
 */
package com.brilemex.paperless.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ren.solid.skinloader.base.SkinBaseActivity;

public abstract class BaseActivity extends SkinBaseActivity {

	private InputMethodManager inputMethodManager;
	private static String TAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is only built here; like any OrientationEventListener it delivers angles
		// only after enable() is called on it.
		orientationListener = new BaseOrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Both window settings come before setContentView below, because Android rejects
		// requestWindowFeature once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   //设置全屏
		// beforeContentSet runs before the layout exists, initViews right after setContentView so
		// findViewById works, and afterContentSet last; all of it finishes inside a subclass's
		// super.onCreate call.
		beforeContentSet();
		setContentView(getLayoutId());
		initViews();
		afterContentSet();
	}

	protected abstract int getLayoutId();
	protected abstract void initViews();
	protected void beforeContentSet() {}
	protected void onOrientationChange() {}
	protected void afterContentSet() {}

	protected BaseOrientationListener orientationListener;
	protected final class BaseOrientationListener extends OrientationEventListener {
		
		private int lastOrientation;
		
		public BaseOrientationListener(Context context, int rate) {
			super(context, rate);
			lastOrientation = getRequestedOrientation();
		}
		
		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) return;

	        // Only readings within 10 degrees of 0, 90, 180 or 270 are snapped; anything else,
	        // such as 45, returns so tilting between positions never flips the screen. Example: 95
	        // snaps to 90, which requests reverse landscape.
	        int toOrientation=0;
	        if (orientation > 350 || orientation < 10) {//0度
	            toOrientation = 0;
	        } else if (orientation > 80 && orientation < 100) {//90度
	            toOrientation = 90;
	        } else if (orientation > 170 && orientation < 190) {//180度
	            toOrientation = 180;
	        } else if (orientation > 260 && orientation < 280) {//270度
	            toOrientation = 270;
	        } else {
	            return;
	        }
	        switch (toOrientation) {
	        case 90:
	        case 180:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        	break;
	        case 0:
	        case 270:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	        	
	        	break;
	        }
	        
	        // The hook fires only when the snapped request differs from the previous one, so
	        // steady readings do not call it repeatedly.
	        if(lastOrientation != getRequestedOrientation()) {
	        	onOrientationChange();
	        	lastOrientation = getRequestedOrientation();
	        }
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 点击时隐藏软键盘
			if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
}
