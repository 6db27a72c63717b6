/*
 * Turns flat PublicDatabase records into linked TreeNode trees, flattens them in depth-first
 * order, and filters that list down to the rows to show. buildSortedNodes links parents and
 * children, finds the roots and walks each root in pre-order, expanding nodes down to
 * defaultExpandLevel. filterVisible keeps roots and nodes whose parent is expanded. Both steps set
 * each node's icon from isDir.
 */
package com.brilemex.paperless.view.tree;

import android.util.Log;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.PublicDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * TreeNode树
 * 
 *
 */
public class TreeBuilder {
	/**
	 * 
	 * @param datas
	 *            原始数据
	 * @param defaultExpandLevel
	 *            默认展开层级
	 * @return 按树的顺序排列的全部节点
	 */

	public static List<TreeNode> buildSortedNodes(List<PublicDatabase> datas,
			int defaultExpandLevel) {
		// 从原始到所有节点
		List<TreeNode> nodes = buildTree(datas);
		// 初始化结果集合
		List<TreeNode> sortedNodes = new ArrayList<TreeNode>();
		// 按树的顺序收集节点
		for (TreeNode rootNode : collectRootNodes(nodes)) {
			// Roots start at level 1, so defaultExpandLevel 1 expands only the roots and 0 expands
			// nothing.
			addInTreeOrder(sortedNodes, rootNode, defaultExpandLevel, 1);
		}
		return sortedNodes;
	}

	/**
	 * 根据展开状态返回能被显示的集合
	 * 
	 * @param allNodes
	 * @return
	 */
	public static List<TreeNode> filterVisible(List<TreeNode> allNodes) {
		List<TreeNode> visibleNodes = new ArrayList<TreeNode>();
		for (TreeNode node : allNodes) {
			// Only the parent is checked, which relies on collapsing cascading to descendants
			// through setExpanded, so a collapsed ancestor leaves no expanded node below it.
			if (node.isRoot() || node.isParentExpanded()) {
				// 设置图标
				setIconFor(node);
				visibleNodes.add(node);
			}
		}
		return visibleNodes;
	}

	/**
	 * 由原始数据生成节点并建立父子关系
	 * 
	 * @param totalData
	 * @return
	 */
	private static List<TreeNode> buildTree(List<PublicDatabase> totalData) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		// 遍历原始数据生成节点
		for (int i = 0; i < totalData.size(); i++) {
			PublicDatabase publicDatabase = totalData.get(i);
			TreeNode treeNode = new TreeNode();
			treeNode.docId = publicDatabase.doc_id;
			treeNode.level = publicDatabase.doc_level;
			treeNode.title = publicDatabase.doc_title;
			treeNode.size = publicDatabase.doc_size;
			treeNode.pid = publicDatabase.doc_pid;
			treeNode.uid = publicDatabase.doc_uid;
			treeNode.locatePath = publicDatabase.locate_path;
			treeNode.rPath = publicDatabase.doc_rpath;
			treeNode.downloadStatus = publicDatabase.download_status;
			treeNode.isDir = publicDatabase.doc_is_dir;
			nodes.add(treeNode);
		}
		Log.e("TAG", totalData.size() + "排序后的Node+");
		for (int i = 0; i < nodes.size(); i++) {
			// 设置两个节点到父子关系
			TreeNode n = nodes.get(i);
			// Each pair is compared once in both directions, so a child is linked wherever it sits
			// in the input relative to its parent; a node whose pid matches no docId stays a root.
			for (int j = i + 1; j < nodes.size(); j++) {
				TreeNode m = nodes.get(j);
				if (m.getPid().equals(n.getDocId())) {
					n.getChildren().add(m);
					m.setParent(n);
				} else if (m.getDocId().equals(n.getPid())) {
					m.getChildren().add(n);
					n.setParent(m);
				}
			}
		}
		for (TreeNode node : nodes) {
			// 设置图标
			setIconFor(node);
		}

		return nodes;
	}

	/**
	 * 得到root
	 */
	private static List<TreeNode> collectRootNodes(List<TreeNode> tree) {
		List<TreeNode> roots = new ArrayList<TreeNode>();
		for (TreeNode n : tree) {
			if (n.isRoot()) {
				roots.add(n);
			}
		}
		return roots;
	}

	private static void addInTreeOrder(List<TreeNode> result, TreeNode root,
			int defaultExpandLevel, int currentLevel) {
		result.add(root);
		// Example: with defaultExpandLevel 2, roots (level 1) and their children (level 2) are
		// expanded, so grandchildren are visible but their own children are not.
		if (defaultExpandLevel >= currentLevel) {
			root.setExpanded(true);
		}
		// 若是叶子节点，直接返回
		if (root.isLeaf())
			return;
		for (int i = 0; i < root.getChildren().size(); i++) {
			addInTreeOrder(result, root.getChildren().get(i), defaultExpandLevel,
					currentLevel + 1);
		}
	}

	private static void setIconFor(TreeNode n) {
		if(n.isDir.equals("1"))
			n.setIconRes(R.mipmap.flieload);
		else
			n.setIconRes(-1);
	}
}
