/*
 * A GridView that measures itself to the full height of all its rows instead of scrolling, for use
 * inside a scrolling parent.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UserGridView extends GridView{

	public UserGridView(Context context) {
		super(context);
	}

	public UserGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度不受限制，使所有item完全展开而不滚动
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// AT_MOST with a huge bound lets the grid take as much height as its content needs, and
		// the shift keeps the bound out of the two mode bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
