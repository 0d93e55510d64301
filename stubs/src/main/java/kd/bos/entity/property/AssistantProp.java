/* Stand-in for the host class kd.bos.entity.property.AssistantProp: a reference to assistant data (bos_assistantdata_detail) of one assistant type. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
