/*
 * A TextView that always reports itself as focused, so focus-dependent behaviour runs without real
 * focus.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		// Marquee scrolling for ellipsize="marquee" normally starts only for a focused or selected
		// TextView.
		return true;
	}

}
