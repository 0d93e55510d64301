package kd.fi.pa.review.model;

/**
 * A detail node already shown beside a folded node, as the trace control sends it back: its node
 * id, the detail row id and the business type code of its data.
 */
public class SelectedDetailNode {

    private String id;

    private String dataId;

    private String typeValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
}
