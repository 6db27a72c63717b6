/*
 * Fullscreen landscape host screen with a close button. onCreate registers with EventBus, records
 * the display size in static fields, applies the orientation carried by the launching intent and
 * enables a sensor listener. That listener snaps device angles to landscape or reverse landscape
 * and calls onOrientationUpdated on each change. onDestroy stops the listener and unregisters from
 * EventBus, undoing what onCreate set up.
 */
package com.brilemex.paperless.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.view.FunctionLinearLayout;

import org.simple.eventbus.EventBus;

public class FunctionActivity extends AppCompatActivity {

	protected FunctionOrientationListener orientationListener;
	private InputMethodManager inputMethodManager;
	/**
	 * Static, so other classes can read the pixel size of the default display as captured by the
	 * most recent onCreate of this activity.
	 */
	public static int screenWidth, screenHeight;
	private ImageView closeButton;
	private FunctionLinearLayout functionLayout;
	private Fragment fragment = new Fragment();
	public FragmentManager fragmentManager;
	private Bundle savedState;
	private static String TAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		savedState = savedInstanceState;
		// The listener must exist before handleIntent runs, because handleIntent enables it.
		orientationListener = new FunctionOrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   //设置全屏
		// Runs before setContentView, so the orientation is requested and sensor updates start
		// before the layout is inflated.
		handleIntent(getIntent());
		setContentView(R.layout.activity_function);
		fragmentManager = getSupportFragmentManager();
		functionLayout = new FunctionLinearLayout(FunctionActivity.this);
		closeButton = findViewById(R.id.img_close_function);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionActivity.this.finish();
			}
		});   //关闭按钮的监听

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the sensor callbacks started in handleIntent; without this they would keep
		// arriving after the activity is gone.
		orientationListener.disable();
		EventBus.getDefault().unregister(this);
		Log.e("tag","FunctionActivity已销毁");
	}

	protected void handleIntent(Intent intent) {
		// 默认横屏
		int screenOrientation = 0;
		// 仅当intent包含screen_orientation才为画面定向
		if (intent.hasExtra("screen_orientation")) {
			screenOrientation = intent.getIntExtra("screen_orientation", 0);
		}
		setScreenOrientation(screenOrientation);
		orientationListener.enable();
	}
	/**
	 * Only the two landscape constants are honored; any other value, for example
	 * SCREEN_ORIENTATION_PORTRAIT, falls back to plain landscape.
	 */
	private void setScreenOrientation(int screenOrientation) {
		switch (screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:	        	
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);	        	
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
	}
	/**
	 * Empty hook for subclasses; the listener calls it each time its snapped landscape request
	 * differs from the last one it recorded.
	 */
	protected void onOrientationUpdated() {
	}
	protected final class FunctionOrientationListener extends OrientationEventListener {

		private int lastOrientation;

		public FunctionOrientationListener(Context context, int rate) {
			super(context, rate);
			// Starts from the orientation requested at construction, which in onCreate is before
			// handleIntent sets the landscape request.
			lastOrientation = getRequestedOrientation();
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) return;

			// Angles within 10 degrees of 0, 90, 180 or 270 are snapped and any other angle is
			// ignored; 90 and 180 map to reverse landscape, 0 and 270 to landscape. Example: 265
			// snaps to 270 and requests landscape.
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

			if(lastOrientation != getRequestedOrientation()) {
				onOrientationUpdated();
				lastOrientation = getRequestedOrientation();
			}
		}
	}
}
