/*
 * A base adapter that shows each item as an inflated spinner_list_item TextView with a given
 * background and black text. Subclasses supply the count and the items, and getItemAt gives raw
 * positional access. A ViewHolder kept in each view's tag avoids looking the TextView up again on
 * recycled views. mode is only stored here.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;

public abstract class TintedArrayAdapter<T> extends BaseAdapter {

	protected Context context;
	protected int mode;
	/**
	 * Defaults to 0; subclasses such as SkipFirstAdapter read it to decide which position to hide.
	 */
	protected int offset;
	protected int backgroundRes;

	protected static class ViewHolder {
		public TextView textView;

		public ViewHolder(TextView textView) {
			this.textView = textView;
		}
	}
	
	public TintedArrayAdapter(Context context, int mode, int backgroundRes) {
		this.context = context;
		this.mode = mode;
		this.backgroundRes = backgroundRes;
	}
	
	public abstract T getItemAt(int position);
	
	@Override
	public abstract int getCount();

	@Override
	public abstract T getItem(int position);

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when items move.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        TextView tv;

        if (convertView == null) {
        	convertView = View.inflate(context, R.layout.spinner_list_item, null);

            tv = convertView.findViewById(R.id.tv_tinted_spinner);
            // View.setBackground exists from API 16; below that the layout's own background stays.
            if (Build.VERSION.SDK_INT >= 16)
                tv.setBackground(ContextCompat.getDrawable(context, backgroundRes));
            holder = new ViewHolder(tv);
            convertView.setTag(holder);
        } else {
            // A recycled view keeps the background it was given when it was inflated.
            holder = (ViewHolder) convertView.getTag();
            tv = holder.textView;
        }

        // getItem must return non-null, since its toString() supplies the text.
        tv.setText(getItem(position).toString());
        tv.setTextColor(context.getResources().getColor(R.color.black));

        return convertView;
    }

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
