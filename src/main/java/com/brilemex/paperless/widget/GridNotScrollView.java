/*
 * A GridView that measures itself tall enough for every row, so a scrolling parent does the
 * scrolling.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridNotScrollView extends GridView {

	public GridNotScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridNotScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度不受限制，使所有item完全展开而不滚动
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 4, MeasureSpec.AT_MOST);
		// The shift keeps the bound clear of the mode bits at the top of a MeasureSpec.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
