/*
 * An adapter view of a ListAdapter with one item hidden, the one at the inherited offset (0 unless
 * setOffset is called).
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.widget.ListAdapter;

public class SkipFirstAdapter extends TintedArrayAdapter {

	private final ListAdapter wrappedAdapter;
	
	public SkipFirstAdapter(Context context,
			ListAdapter wrappedAdapter,
			int mode, int backgroundRes) {
		super(context, mode, backgroundRes);
		this.wrappedAdapter = wrappedAdapter;
	}

	@Override
	public int getCount() {
		return wrappedAdapter.getCount() - 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions from offset on shift up by one. With offset 2 and wrapped items A,B,C,D, the
		// count is 3 and positions 0..2 give A,B,D.
		if (position >= offset)
			return wrappedAdapter.getItem(position + 1);
		else
			return wrappedAdapter.getItem(position);
	}

	@Override
	public Object getItemAt(int position) {
		return wrappedAdapter.getItem(position);
	}
	
}
