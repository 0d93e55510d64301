package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * A regular trace node: one summary or detail row of an analysis model. Ids are kept as strings so
 * that the long values survive the round trip through the front end.
 */
public class Node extends AbstractNode {

    // 分析模型id
    private String modelId;
    // 汇总sumid或明细id
    private String dataId;
    // 子流程日志id（交易序列）
    private String subExecLogId;
    // 父单据id
    private String parentBillId;
    // 是否主节点（追溯起点）
    private boolean main;
    // 节点展示数据
    private NodeDataInfo data;

    public Node() {
        super(DataReviewNodeTypeEnum.NODE);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataId() {
        return dataId;
    }

    /**
     * Holds a summary sumid for a summary row or a detail id for a detail row; parse it as a long
     * to query.
     */
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(String subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(String parentBillId) {
        this.parentBillId = parentBillId;
    }

    public boolean isMain() {
        return main;
    }

    /**
     * False unless set. The node marked main is where the trace starts.
     */
    public void setMain(boolean main) {
        this.main = main;
    }

    public NodeDataInfo getData() {
        return data;
    }

    /**
     * Null until set, so a node built without data shows no measure or rule lines.
     */
    public void setData(NodeDataInfo data) {
        this.data = data;
    }
}
