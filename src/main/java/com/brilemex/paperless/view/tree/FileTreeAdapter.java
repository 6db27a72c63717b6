/*
 * Fills tree rows for folders and documents. A folder shows only its title; a file shows its title
 * with its size, a type icon picked from substrings of the title, and a download status. The
 * status combines the node's own downloadStatus with the static pendingDocId and downloadedIds of
 * MeetingPublicFileFragment, so rows follow those shared values whenever the list is redrawn. Row
 * views are recycled through a FileViewHolder stored as the view's tag.
 */
package com.brilemex.paperless.view.tree;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.fragment.MeetingPublicFileFragment;
import com.brilemex.paperless.model.PublicDatabase;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹适配
 */
public class FileTreeAdapter<T> extends BaseTreeAdapter<T> {

	private List<String> mFileNames = new ArrayList<String>();

	public FileTreeAdapter(ListView listView, Context context,
			List<PublicDatabase> datas, int defaultExpandLevel) {
		super(listView, context, datas, defaultExpandLevel);
	}

	@Override
	public View bindItemView(TreeNode node, int position, View convertView,
			ViewGroup parent) {
		FileViewHolder holder = null;
		Log.e("TAG", "获取视图！" + position);
		if (convertView == null) {
			// 为view布局文件
			convertView = inflater
					.inflate(R.layout.tree_item, parent, false);
			holder = new FileViewHolder();
			holder.icon = convertView
					.findViewById(R.id.id_treenode_icon);
			holder.label = convertView
					.findViewById(R.id.id_treenode_label);
			holder.statusView = convertView
					.findViewById(R.id.tv_item_status);
			holder.bottomLine = convertView
					.findViewById(R.id.tv_bottom_line);
			holder.container = convertView
					.findViewById(R.id.linear_fragment_video);
			// The status view's tag is set to the node only when the row is inflated; a recycled
			// row keeps its earlier tag unless the pending branch below sets it again.
			holder.statusView.setTag(node);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}

		// 设置子节点数据
		if (node.getIconRes() == -1) {
			// The checks run in order and match substrings anywhere in the title, so the first hit
			// wins: a title holding both "pdf" and "txt" gets the PDF icon, and a "docx" title
			// already matches "doc".
			if (node.title.contains("xlsx") || node.title.contains("xls")) {
				holder.icon.setImageResource(R.mipmap.file_xls);
			} else if (node.title.contains("doc") || node.title.contains("docx")) {
				holder.icon.setImageResource(R.mipmap.file_doc);
			} else if (node.title.contains("ppt") || node.title.contains("pptx")) {
				holder.icon.setImageResource(R.mipmap.file_pptx);
			} else if (node.title.contains("pdf")) {
				holder.icon.setImageResource(R.mipmap.file_pdf);
			} else if (node.title.contains("txt")) {
				holder.icon.setImageResource(R.mipmap.file_txt);
			} else if (node.title.contains("png") || node.title.contains("jpg")
					|| node.title.contains("gif")) {
				holder.icon.setImageResource(R.mipmap.file_img);
			} else {
				holder.icon.setImageResource(R.mipmap.file_unknown);
			}

		} else {
			// Only folders get a non-negative icon from TreeBuilder.setIconFor, so this branch
			// shows the folder image.
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(R.mipmap.flieload);
		}
		if (node.isDir.equals("1")){
			holder.container.setBackgroundResource(R.drawable.meetings_file_bottom);
			holder.label.setText(node.getTitle());
			holder.statusView.setVisibility(View.GONE);
			holder.bottomLine.setVisibility(View.GONE);
		}else{
			holder.container.setBackgroundResource(R.drawable.meetings_file_bottom);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.bottomLine.setVisibility(View.VISIBLE);
			// An empty size is shown as 0KB; any other size is shown as stored, with no unit
			// added.
			if (ProtocolUtil.isEmptyString(node.size)) {
				holder.label.setText(node.getTitle() + " [大小：0KB]");
			} else {
				holder.label.setText(node.getTitle() + " [大小："+node.size+"]");
			}
			// downloadStatus must be non-null. Status priority is: downloadStatus "1", then the
			// pending doc_id with a non-empty rPath until it is in downloadedIds, then membership
			// in downloadedIds.
			if (node.downloadStatus.equals("1")) {
				holder.statusView.setText("已下载");
			} else if (node.docId.equals(MeetingPublicFileFragment.pendingDocId)
					&& !ProtocolUtil.isEmptyString(node.rPath)
					&& !MeetingPublicFileFragment.downloadedIds.contains(node.docId)) {
				//动态改变布局
				holder.statusView.setTag(node);
				// The pending mark stays until the download's result arrives, so every rebind
				// while the download runs shows this text.
				holder.statusView.setText("下载中");
			} else {
				// This branch covers a node that is neither marked downloaded nor pending, or one
				// that is pending but has no rPath or is already in downloadedIds.
				if (MeetingPublicFileFragment.downloadedIds
						.contains(node.docId)) {
					holder.statusView.setText("已下载");
				}else{
					holder.statusView.setText("下载");
				}
			}
		}
		return convertView;
	}

	private final class FileViewHolder {
		TextView statusView;
		ImageView icon;
		TextView label;
		TextView bottomLine;
		LinearLayout container;
	}
}
