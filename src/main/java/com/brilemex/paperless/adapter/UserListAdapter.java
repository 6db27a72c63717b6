/*
 * Lists plain strings, one item_user row each, with the string shown in the username TextView.
 * Rows are recycled through a view holder stored as the row view's tag.
 */
package com.brilemex.paperless.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
	List<String> users;
	
	public UserListAdapter(List<String> users){
		this.users = users;
		// users.size() is called here, so the constructor throws if the list is null.
		Log.e("Tag", "适配器" + users.size());
	}
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return users == null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder = null;
		// A fresh row is inflated only when there is no view to recycle. Otherwise the holder
		// saved in the tag is reused, which skips the findViewById lookup.
		if (convertView == null) {
			convertView = ViewGroup.inflate(parent.getContext(), R.layout.item_user, null);
			holder = new UserViewHolder();
			holder.nameView = convertView.findViewById(R.id.username);
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(this.users.get(position).toString());

		return convertView;
	}
	/**
	 * Holds the row's name TextView so that recycled rows can be updated without looking the view
	 * up again.
	 */
	class UserViewHolder {
		TextView  nameView;
	}
}
