/*
 * A NumberPicker that sets text size 23 on every EditText child added through any of the three
 * addView overloads, which enlarges the picker's input field.
 */
package com.brilemex.paperless.view;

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
		setNumberPickerTxtSize(child);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
		setNumberPickerTxtSize(child);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		setNumberPickerTxtSize(child);
	}

	/**
	 * setTextSize with a single float is read in scaled pixels (sp). Children that are not
	 * EditText are left unchanged.
	 */
	public void setNumberPickerTxtSize(View childview) {
		if (childview instanceof EditText) {
			((EditText) childview).setTextSize(23);
		}
	}
}
