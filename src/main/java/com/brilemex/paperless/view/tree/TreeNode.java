package com.brilemex.paperless.view.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	/** 节点图标 */
	private int iconRes;

	public String docId;

	public String level;
	public String title;
	public String size;
	/**
	 * Defaults to "0" for a node whose pid is never assigned.
	 */
	public String pid = "0";
	public String uid;
	public String locatePath;
	public String rPath;
	public String downloadStatus;
	public String isDir;

	/** 是否展开 ,默认否定*/
	private boolean expanded = false;
	/** 子节点 */
	private List<TreeNode> children = new ArrayList<TreeNode>();
	/** 父节点 */
	private TreeNode parent;

	/**
	 * Returns locatePath, which buildTree fills from locate_path.
	 */
	public String getLocatePath() {
		return locatePath;
	}

	/**
	 * @return 节点图标
	 */
	public int getIconRes() {
		return iconRes;
	}

	/**
	 * 设置节点图标
	 */
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	/**
	 * Returns docId, which buildTree fills from doc_id. Child pids are matched against this
	 * value.
	 */
	public String getDocId() {
		return docId;
	}

	public String getPid() {
		return pid;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return 是否展开
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * 子节点列表
	 */
	public List<TreeNode> getChildren() {
		return children;
	}

	/**
	 * 设置父节点
	 */
	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * 判断是否为根节点
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * 判断父节点是否展开
	 */
	public boolean isParentExpanded() {
		if (parent == null)
			return false;
		return parent.isExpanded();
	}

	/**
	 * 判断是否为叶子节点 通过是否存在子节点判断
	 * 
	 */
	public boolean isLeaf() {
		return children.size() == 0;
	}

	/**
	 *得到深度
	 */
	public int getDepth() {
		// Walks up the parent chain: a root is 0, its child 1, a grandchild 2.
		return parent == null ? 0 : parent.getDepth() + 1;
	}

	/**
	 * 设置是否展开，收起时子节点一并收起
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;

		// Collapsing recurses, so a re-expanded node shows its children collapsed. Expanding
		// leaves the children unchanged.
		if (!expanded) {
			for (TreeNode child : children) {
				child.setExpanded(expanded);
			}
		}
	}
}
