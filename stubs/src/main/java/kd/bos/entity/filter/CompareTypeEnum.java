/* Stand-in for the host enum kd.bos.entity.filter.CompareTypeEnum: the ids of common compare types (see FilterMetadata). */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("83"), GREATER("85"), GREATEROREQUAL("86"), LESS("87"), LESSOREQUAL("88");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
