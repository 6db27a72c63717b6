/*
 * Adapts a tree of PublicDatabase records to a ListView, showing only the nodes whose parents are
 * expanded. The constructor builds the full ordered node list once and derives the visible list
 * from it. Clicking a row toggles that node, rebuilds the visible list, notifies the list and then
 * reports the click. Subclasses supply the row view, and getView indents it by depth.
 */
package com.brilemex.paperless.view.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brilemex.paperless.model.PublicDatabase;

import java.util.List;

public abstract class BaseTreeAdapter<T> extends BaseAdapter {

	protected List<TreeNode> allNodes;
	protected List<TreeNode> visibleNodes;
	protected LayoutInflater inflater;
	protected Context context;
	private OnTreeNodeClickListener listener;

	public interface OnTreeNodeClickListener {
		void onNodeClick(TreeNode node, int position);
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		this.listener = listener;
	}

	public BaseTreeAdapter(ListView listView, Context context,
			List<PublicDatabase> datas, int defaultExpandLevel) {
		this.context = context;
		allNodes = TreeBuilder.buildSortedNodes(datas, defaultExpandLevel);
		visibleNodes = TreeBuilder.filterVisible(allNodes);
		inflater = LayoutInflater.from(context);

		// 设置节点点击时，可以展开以及关闭
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Toggling runs before the listener, so the listener reads the rebuilt list;
				// position still names the same node because only that node's descendants, which
				// follow it in tree order, appear or vanish.
				toggleNode(position);

				if (listener != null) {
					listener.onNodeClick(visibleNodes.get(position), position);
				}
			}
		});

	}

	/**
	 * 点击展开与关闭
	 * 
	 * @param position
	 */
	public void toggleNode(int position) {
		TreeNode node = visibleNodes.get(position);
		if (node == null)
			return;
		if (!node.isLeaf()) {
			// 更改展开状态
			node.setExpanded(!node.isExpanded());
			// 修改VisibleNode的内部值
			visibleNodes = TreeBuilder.filterVisible(allNodes);
			// 更新数据
			notifyDataSetChanged();
		}

	}

	@Override
	public int getCount() {
		return visibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return visibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNode treeNode = visibleNodes.get(position);
		// 交给子类实现
		View view = bindItemView(treeNode, position, convertView, parent);
		int level = treeNode.getDepth();
		if (level == 0) {
			view.setPadding(15, 3, 15, 3);
		} else {
			// Left padding is 15 per level, counting the root as level one: depth 0 gives 15 and
			// depth 2 gives 45, while the right padding stays 15.
			view.setPadding(15 * (level + 1), 3, 15, 3);
		}

		return view;
	}

	/**
	 * 子类实现，为view设置数据
	 */
	public abstract View bindItemView(TreeNode node, int position,
			View convertView, ViewGroup parent);
}
