/*
 * Adds nothing to Node; the adapter creates each fetched child as one.
 */
package com.talvidor.crmv.widget.treeview;

/**
 * 树形选择列表中的一个节点。
 */
public class TreeNode extends Node {

    public TreeNode(int id, int pId, String name, boolean isLeaf) {
        super(id, pId, name, isLeaf);
    }
}
