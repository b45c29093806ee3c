package com.tortato.garlevel.ui;

/**
 * One node of the page tree the UI shows: the page path and name, the text shown, whether it has
 * no children to expand, and whether it can be chosen as a translation target.
 */
public class TreeNodeInfo {

    private String path;
    private String name;
    private String text;
    private boolean leaf;
    private boolean validTarget;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isValidTarget() {
        return validTarget;
    }

    public void setValidTarget(boolean validTarget) {
        this.validTarget = validTarget;
    }
}
