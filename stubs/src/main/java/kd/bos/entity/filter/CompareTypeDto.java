/* Stand-in for the host class kd.bos.entity.filter.CompareTypeDto: a compare type as a filter column lists it. */
package kd.bos.entity.filter;

public class CompareTypeDto {

    private String id;
    private String name;
    private int groupId;
    private boolean visible = true;

    public CompareTypeDto() {
    }

    public CompareTypeDto(CompareType type) {
        this.id = type.getId();
        this.name = type.getName();
        this.groupId = type.getGroupId();
        this.visible = type.isVisible();
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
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

    public void setName(String name) {
        this.name = name;
    }
}
