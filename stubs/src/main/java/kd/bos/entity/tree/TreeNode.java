/* Stand-in for the host class kd.bos.entity.tree.TreeNode: a node of a tree shown in a tree view. */
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNode implements Serializable {

    private String id;
    private String parentid;
    private String text;
    private String longText;
    private boolean isOpened;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
