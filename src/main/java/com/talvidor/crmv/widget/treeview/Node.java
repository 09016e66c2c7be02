/*
 * Holds one tree row's data; the adapter reads the fields directly and changes the expand state,
 * icon and children as branches open, close and load.
 */
package com.talvidor.crmv.widget.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的节点：id、父节点 id、名称、层级（根为 0）、图标、是否展开、是否叶子，以及已加载的子节点。
 * icon is a drawable resource id, or -1 for none. children stays null until they are loaded.
 */
public class Node {
    protected int _id;
    protected int _parentId;
    protected String _label;
    /**
     * Stays 0 unless set_level is called; the adapter sets it to the parent's level plus one.
     */
    protected int _level;
    protected int _icon = -1;
    protected boolean _expand = false;
    protected boolean _isLeaf;
    protected List<Node> _children;

    public Node(int id, int parentId, String label, boolean isLeaf) {
        this._id = id;
        this._parentId = parentId;
        this._label = label;
        this._isLeaf = isLeaf;
    }

    public void set_level(int level) {
        this._level = level;
    }

    public void set_icon(int icon) {
        this._icon = icon;
    }

    public boolean isExpand() {
        return _expand;
    }

    void setExpand(boolean expand) {
        this._expand = expand;
    }

    void setChildren(List<Node> children) {
        // Stores a copy, so the adapter's own list of fetched children is not shared with later
        // changes to the caller's list.
        this._children = new ArrayList<>(children);
    }
}
