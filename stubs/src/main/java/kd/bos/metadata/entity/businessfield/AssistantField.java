/* Stand-in for the host class kd.bos.metadata.entity.businessfield.AssistantField: a reference to assistant data of one type. */
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    /** Assistant fields reference the assistant data entity. */
    public AssistantField() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
