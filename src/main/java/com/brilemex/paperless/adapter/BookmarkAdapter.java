package com.brilemex.paperless.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.FileBookmark;

import java.util.List;

import uk.co.senab.photoview.notation.NotationItem;

/**
 * Lists bookmarks from one of two sources. In mode 1 it reads the FileBookmark list; in any other
 * mode it reads the NotationItem list. mode never changes after construction, so every row of one adapter
 * takes the same branch.
 */
public class BookmarkAdapter extends BaseAdapter {
	private List<FileBookmark> bookmarks;
	private List<NotationItem> items;
	private int mode = 0;

	/**
	 * Only the list for mode 1 is stored here, so mode should be 1. Any other value makes getCount
	 * read the list this constructor leaves null.
	 */
	public BookmarkAdapter(int mode, List<FileBookmark> bookmarks) {
		this.bookmarks = bookmarks;
		this.mode = mode;
	}

	public BookmarkAdapter(List<NotationItem> bookmarks) {
		this.items = bookmarks;
		mode = 0;
	}

	public int getMode() {
		return mode;
	}

	public int getCount() {
		if (mode == 1)
			return bookmarks.size();
		return items.size();
	}

	public Object getItem(int position) {
		if (mode == 1)
			return bookmarks.get(position);
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkHolder holder;
		if (convertView == null) {
			convertView = ViewGroup.inflate(parent.getContext(),
					R.layout.bookmark_view_item, null);
			holder = new BookmarkHolder();
			holder.contentText = convertView
					.findViewById(R.id.tv_bookmark_content);
			holder.timeText = convertView
					.findViewById(R.id.tv_bookmark_time);
			holder.pageText = convertView
					.findViewById(R.id.tv_bookmark_page);
			convertView.setTag(holder);
		} else {
			holder = (BookmarkHolder) convertView.getTag();
		}
		if (mode == 1) {
			holder.contentText.setText(bookmarks.get(position).content);
			holder.timeText.setText(bookmarks.get(position).time);
			// Pages are stored from zero and shown from one: page 0 is displayed as "1".
			int pageNum = bookmarks.get(position).page + 1;
			holder.pageText.setText(String.valueOf(pageNum));
		} else {
			holder.contentText.setText(items.get(position).text);
			// The time text is never shown again on a recycled row. That holds because this
			// adapter's mode is fixed.
			holder.timeText.setVisibility(View.GONE);
			// The displayed number is pageIndex plus one, matching the one-based page shown in mode 1.
			int pageNum = items.get(position).pageIndex + 1;
			holder.pageText.setText(String.valueOf(pageNum));
		}
		return convertView;
	}

	class BookmarkHolder {
		private TextView contentText;
		private TextView timeText;
		private TextView pageText;
	}
}
