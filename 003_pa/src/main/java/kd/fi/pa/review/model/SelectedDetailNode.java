package kd.fi.pa.review.model;

/**
 * A detail node already shown beside a folded node, as the trace control sends it back: its node
 * id, the detail row id and the business type code, given flat or inside the node's data.
 */
public class SelectedDetailNode {

    private String id;

    private String dataId;

    private String typeValue;

    private NodeDataInfo data;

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

    /**
     * The business type code (DataReviewBusinessTypeEnum); taken from the node data when not given
     * flat.
     */
    public String getTypeValue() {
        // An empty flat value counts as missing too. With neither value set the result is null.
        if ((typeValue == null || typeValue.isEmpty()) && data != null) {
            return data.getTypeValue();
        }
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public NodeDataInfo getData() {
        return data;
    }

    public void setData(NodeDataInfo data) {
        this.data = data;
    }
}
