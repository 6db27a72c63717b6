/*
 * A TextView clock that shows the current time as hours and minutes and updates at each whole
 * second while it is attached. The 12/24-hour pattern is read at construction and again whenever a
 * change under the system settings URI reaches the observer. Attaching starts a self-rescheduling
 * tick; detaching sets a flag that stops it and unregisters the observer.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Calendar;

public class TimeWidget extends TextView{
    private String logTag = "TimeWidget";
    private boolean detached = false;
    
	private static String WEEKDAY_NAMES[] = { "星期日", "星期一",
			"星期二", "星期三", "星期四", "星期五", "星期六" };

	Calendar calendar;
	String format;
	private Handler tickHandler;
	private Runnable tickRunnable;
	private SettingsObserver settingsObserver;

	/**
	 * It is registered on the whole Settings.System URI with descendants, so any system setting
	 * change recomputes the pattern.
	 */
	class SettingsObserver extends ContentObserver {
		public SettingsObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			updateTimeFormat();
		}
	}

	/**
	 * 系统是否为24小时制
	 */
	private boolean get24HourMode() {
		return DateFormat.is24HourFormat(getContext());
	}

	/**
	 * 根据系统设置更新时间格式
	 */
	private void updateTimeFormat() {
		if (get24HourMode()) {
			// Neither pattern has an AM/PM marker, so 12-hour mode shows only the hour and
			// minutes.
			format = "k:mm";
		} else {
			format = "h:mm";
		}
	}

	public TimeWidget(Context context) {
		super(context);
		initialize(context);
	}

	public TimeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public TimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		context.getResources();
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		settingsObserver = new SettingsObserver();
		// The observer is created and registered once per construction, while unregistering
		// happens in onDetachedFromWindow.
		getContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, settingsObserver);
		updateTimeFormat();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
		// A new handler and runnable are made on every attach, and each runnable reposts itself
		// rather than an earlier one.
		tickHandler = new Handler();
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				// After detach, an already-posted tick still runs once but neither updates the
				// text nor reposts.
				if (!detached) {
					calendar.setTimeInMillis(System.currentTimeMillis());
					setText(DateFormat.format(format, calendar) + "");
					invalidate();
					// 在下一个整秒时再次刷新
					long now = SystemClock.uptimeMillis();
					// This rounds up to the next whole second of uptime, the clock postAtTime
					// uses: with now = 12345 it gives 13000, and with now = 13000 it gives 14000,
					// so the delay is never zero.
					long next = now + (1000 - now % 1000);
					tickHandler.postAtTime(tickRunnable, next);
				}
			}
		};
		// The first tick runs at once, so the time shows on attach rather than after up to a
		// second.
		tickRunnable.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        getContext().getContentResolver().unregisterContentObserver(
                settingsObserver);
        detached = true;
        Log.i(logTag, "timeWidget on detached from window");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(logTag,"TimeWidget.onTouchEvent");
		return super.onTouchEvent(event);
	}

}
