/*
 * A ViewPager that catches an IllegalArgumentException thrown by its touch handling and reports
 * the event as unhandled. It also makes the one-argument setCurrentItem jump to the page without
 * smooth scrolling.
 */
package com.brilemex.paperless.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 
 * 忽略 ViewPager 触摸处理中抛出的 IllegalArgumentException
 * 
 */
public class ViewPagerFixed extends ViewPager {

	private int pageIndex = 0;

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// After an exception the method returns false, so the event is treated as not consumed
		// instead of crashing the view.
		boolean flag = false;
		try {
			flag = super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		try {
			flag = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	@Override
	public void setCurrentItem(int index, boolean smoothScroll) {
		super.setCurrentItem(index, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		// Forces smoothScroll to false, so any page change made by index alone jumps directly.
		super.setCurrentItem(item, false);
	}
}
