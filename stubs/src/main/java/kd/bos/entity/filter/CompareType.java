/*
 * Stand-in for the host class kd.bos.entity.filter.CompareType: one way of comparing a filter field (id, value keyword,
 * SQL operator, group, input control kind). The table of them is in FilterMetadata.
 */
package kd.bos.entity.filter;

public class CompareType {

    private String id;
    private String name;
    private String value;
    private String operate;
    private int groupId;
    private int inputCtlType;
    private boolean needInput = true;
    private boolean fieldCompare;
    private String className;
    private boolean visible = true;

    public CompareType() {
    }

    public CompareType(String id, String name, String value, String operate, int groupId, int inputCtlType, boolean needInput) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.operate = operate;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.needInput = needInput;
    }

    public CompareType copy() {
        CompareType c = new CompareType(id, name, value, operate, groupId, inputCtlType, needInput);
        c.fieldCompare = fieldCompare;
        c.className = className;
        return c;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getOperate() {
        return operate;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getInputCtlType() {
        return inputCtlType;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }

    public void setFieldCompare(boolean fieldCompare) {
        this.fieldCompare = fieldCompare;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
