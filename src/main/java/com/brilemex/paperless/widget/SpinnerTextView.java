/*
 * A FrameLayout that acts as a dropdown. A click toggles a popup list built from the child
 * adapter; picking a row closes the popup and replaces the frame's content with that row's view
 * from the adapter, then notifies the item listener. A click does nothing until setChildAdapter
 * has been called. setOnClickListener is overridden only to store the caller's listener, so the
 * internal toggle listener installed in the constructor stays in place.
 */
package com.brilemex.paperless.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilemex.paperless.R;

public class SpinnerTextView extends FrameLayout{

	private BaseAdapter adapter;
	private ListView listView;
	private PopupWindow popupWindow;
	private OnClickListener clickListener;
	private OnItemClickListener itemClickListener;

	public SpinnerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// super is needed because this class's setOnClickListener only stores the listener and
		// never installs it.
		super.setOnClickListener(dropdownClickListener);
	}


	private final OnClickListener dropdownClickListener =
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click while the popup is open only closes it, and the external click
					// listener is not called.
					if(popupWindow != null && popupWindow.isShowing()){
						popupWindow.dismiss();
	                } else if (adapter != null) {
						popupWindow = new PopupWindow();
						// A non-null background, even an empty one, lets a focusable PopupWindow
						// close on touches outside it.
						popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
						popupWindow.setFocusable(true);
						popupWindow.setWidth(getWidth());
						// 高度随listview的内容自适应
						popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
						popupWindow.setContentView(buildListView());
						popupWindow.showAsDropDown(v);

						if (clickListener != null) {
							// The caller's listener runs only when the dropdown opens.
							clickListener.onClick(v);
						}
	                }

				}
			};
	/**
	 * ListView处理
	 */
	private final OnItemClickListener itemClickHandler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 当用户触发了子项目点击事件时，必须处理相应的界面逻辑
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			// 用户当前是选中了待更新的指定项目，所以必须显示此项目
			showSelectedItem(position);

			if (itemClickListener != null) {
				itemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};
	
	private final void showSelectedItem(int position) {
		this.removeAllViews();
		
		// Passing a null convertView makes the adapter build a fresh view each time.
		View view = adapter.getView(position, null, this);
		// A non-clickable child lets taps reach the frame, so tapping the shown item reopens the
		// dropdown.
		view.setClickable(false);
		view.setBackgroundResource(android.R.color.transparent);
		// The three-argument addView bypasses the override below, and removeAllViews above keeps
		// the frame down to one child.
		addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	private final View buildListView() {
		// The ListView is built once and reused, but the adapter is set again on every open, so a
		// replacement adapter takes effect.
		if (listView == null) {
			listView = new ListView(getContext());
			listView.setOnItemClickListener(itemClickHandler);
			listView.setBackgroundResource(R.drawable.gra_list_border);
			listView.setPadding(10, 10, 10, 10);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return listView;
	}
	
	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		this.itemClickListener = l;
	}
	
	public void setChildAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	public BaseAdapter getChildAdapter() {
		return adapter;
	}
	
	public ListView getChildListView() {
		return listView;
	}
	
	@Override
	public void addView(View child) {
		// Adding a child through this overload replaces any existing content, so the frame holds
		// at most one view.
		this.removeAllViews();
		super.addView(child);
	}
}
