/*
 * Backs an expandable list in which each group is one MeetingTopic and its children are that
 * topic's MeetingDoc array. Group rows show a one-based order number, the topic title and an up or
 * down arrow for the expanded state. Child rows show the file name with its page count, an icon
 * picked from the file type, and a status label whose visibility and text depend on viewMode. Both
 * row kinds keep their views in a holder stored as the row's tag, so recycled rows skip the
 * findViewById lookups, and each bound document is left on its row's status view tag.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.FileMessage;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingTopic;

import java.util.ArrayList;
import java.util.List;

public class MeetingFilesAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * List positions index straight into this array: group i is topics[i] and child j of that
	 * group is topics[i].docs[j].
	 */
	public MeetingTopic[] topics;
	/**
	 * Decides the status label in child rows: 1 hides it, 0 shows 打开 (open), and any other value
	 * shows 推送 (push).
	 */
	private int viewMode;
	private MeetingDatabase dbHelper;
	private String userId;
	public FileMessage fileMessage = null;
	public List<String> openedDocIds = new ArrayList<String>();

	public MeetingFilesAdapter(String userId, MeetingTopic[] topics,
			Context context, int viewMode) {
		this.topics = topics;
		this.userId = userId;
		this.dbHelper = new MeetingDatabase(context);
		this.context = context;
		this.viewMode = viewMode;
	}

	@Override
	public int getGroupCount() {
		// 父集个数
		Log.e("MeetingFilesAdapter", "父集size" + topics.length);
		return topics.length;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// 子集个数
		return topics != null ? topics[groupPosition].docs.length : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// 获取父集
		return topics[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 获取父集下标，和子集下标
		return topics[groupPosition].docs[childPosition];
	}

	/**
	 * Ids are plain positions, so the third topic always reports id 2 whatever it holds.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids repeat across groups: the first document of every topic reports 0.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TopicHolder holder;
		if (convertView == null) {
			holder = new TopicHolder();
			convertView = ViewGroup.inflate(parent.getContext(),
					R.layout.el_topic_item, null);
			holder.titleText = convertView
					.findViewById(R.id.tv_topic_name);
			holder.orderText = convertView
					.findViewById(R.id.tv_topic_order);
			holder.arrowIcon = convertView
					.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (TopicHolder) convertView.getTag();
		}
		// Positions are zero-based, so the first topic is numbered 1.
		holder.orderText.setText(String.valueOf(groupPosition + 1));
		holder.titleText.setText(topics[groupPosition].title.toString());
		// The arrow follows the expanded flag the list passes in, so it is set again on every bind
		// of a recycled header.
		if (isExpanded) {

			holder.arrowIcon.setImageResource(R.mipmap.topic_up);
		} else {
			holder.arrowIcon.setImageResource(R.mipmap.topic_down);
		}
		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DocHolder holder;
		if (convertView == null) {
			holder = new DocHolder();
			convertView = ViewGroup.inflate(parent.getContext(),
					R.layout.el_doc_item, null);
			holder.statusLayout = convertView
					.findViewById(R.id.linear_file_status);
			holder.statusText = convertView
					.findViewById(R.id.tv_file_download_status);
			holder.readStatusText = convertView
					.findViewById(R.id.tv_read_status);
			holder.nameText = convertView
					.findViewById(R.id.tv_file_name);
			holder.iconView = convertView
					.findViewById(R.id.img_fragment_file);
			convertView.setTag(holder);
		} else {
			holder = (DocHolder) convertView.getTag();
		}
		if (topics != null) {
			MeetingDoc doc = topics[groupPosition].docs[childPosition];
			// Status label rule: viewMode 1 hides the whole status layout, 0 labels it open, and
			// every other mode labels it push.
			if (viewMode != 1) {
				holder.statusLayout.setVisibility(View.VISIBLE);
				if (viewMode == 0) {
					holder.statusText.setText("打开");
				} else {
					holder.statusText.setText("推送");
				}
			} else {
				holder.statusLayout.setVisibility(View.GONE);

			}
			// For example, file_name "plan" with file_convert_num 12 shows "plan", a tab, then
			// "[共12页]", meaning 12 pages in total.
			holder.nameText.setText(doc.file_name + "\t[共" + doc.file_convert_num
					+ "页]");
			TextView statusView = holder.statusText;
			// Types match case-insensitively, so "PDF" and "pdf" both get file_pdf; a type outside
			// the listed ones sets no image and leaves the view showing what it had.
			if (doc.file_type.equalsIgnoreCase("xlsx")
					|| doc.file_type.equalsIgnoreCase("xls")) {
				holder.iconView.setImageResource(R.mipmap.file_xls);
			} else if (doc.file_type.equalsIgnoreCase("doc")
					|| doc.file_type.equalsIgnoreCase("docx")) {
				holder.iconView.setImageResource(R.mipmap.file_doc);
			} else if (doc.file_type.equalsIgnoreCase("ppt")
					|| doc.file_type.equalsIgnoreCase("pptx")) {
				holder.iconView.setImageResource(R.mipmap.file_pptx);
			} else if (doc.file_type.equalsIgnoreCase("pdf")) {
				holder.iconView.setImageResource(R.mipmap.file_pdf);
			} else if (doc.file_type.equalsIgnoreCase("jpg")
					|| doc.file_type.equalsIgnoreCase("png")) {
				holder.iconView.setImageResource(R.mipmap.file_img);
			} else if (doc.file_type.equalsIgnoreCase("txt")) {
				holder.iconView.setImageResource(R.mipmap.file_txt);
			} else if (doc.file_type.equalsIgnoreCase("mp4")
					|| doc.file_type.equalsIgnoreCase("avi")
					|| doc.file_type.equalsIgnoreCase("wmv")
					|| doc.file_type.equalsIgnoreCase("mkv")
					|| doc.file_type.equalsIgnoreCase("rmvb")) {
				holder.iconView.setImageResource(R.mipmap.video_icon);
			}
			// The doc is written to the tag on every bind, because a recycled row would otherwise
			// still carry the document of the row it last showed.
			statusView.setTag(doc);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 是否允许点击！true为允许
		return true;
	}

	class TopicHolder {
		TextView titleText;
		TextView orderText;
		ImageView arrowIcon;
	}

	class DocHolder {
		public LinearLayout statusLayout;
		public TextView statusText;
		public TextView nameText;
		public ImageView iconView;
		public TextView readStatusText;
	}
}
