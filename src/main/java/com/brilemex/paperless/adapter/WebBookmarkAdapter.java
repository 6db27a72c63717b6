/*
 * Lists web bookmarks as single-line rows, each showing the bookmark's content in tv_web_item.
 */
package com.brilemex.paperless.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.WebBookmark;

import java.util.List;

public class WebBookmarkAdapter extends BaseAdapter {

    List<WebBookmark> bookmarks;
    public WebBookmarkAdapter(List<WebBookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return bookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view already carries its ViewHolder as its tag, so only a new view is
        // inflated and searched; the text is then set for position i in both cases.
        if (view == null) {
            view = ViewGroup.inflate(viewGroup.getContext(), R.layout.web_bookmark_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = view.findViewById(R.id.tv_web_item);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.titleView.setText(bookmarks.get(i).content);
        return view;
    }

    class ViewHolder {
        TextView titleView;
    }
}
