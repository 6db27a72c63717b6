/*
 * A NumberPicker whose EditText child gets a larger text size as it is added. NumberPicker adds
 * its children through addView during construction, so the overrides catch the input field at that
 * point.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class NumberPickerView extends NumberPicker{

	public NumberPickerView(Context context) {
		super(context);
	}

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// ViewGroup's single-argument addView passes on to the three-argument form, which is
		// overridden too, so a child may be styled twice; setting the size again has no further
		// effect.
		styleEditText(child);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		styleEditText(child);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
		styleEditText(child);
	}

	/**
	 * setTextSize(float) takes scaled pixels; children that are not EditText are left untouched.
	 */
	public void styleEditText(View child) {
		if (child instanceof EditText) {
			((EditText) child).setTextSize(23);
		}
	}
}
