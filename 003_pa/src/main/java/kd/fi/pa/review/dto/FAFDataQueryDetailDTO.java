/*
 * Carries the inputs of a detail data query: the analysis model, summary record and sub-task ids,
 * whether codes are shown, a data range text and a list of detail record ids. Each getter returns
 * what its setter stored, so the id list is the same reference the caller passed in.
 */
package kd.fi.pa.review.dto;

import java.util.List;

public class FAFDataQueryDetailDTO {
    /**
     * 分析模型ID
     */
    private long modelId;

    /**
     * 汇总流水ID
     */
    private long summaryId;

    /**
     * 子任务ID
     */
    private long subExecLogId;

    /**
     * 是否显示编码
     */
    private boolean showNumber;

    /**
     * 数据范围
     */
    private String dataRange;

    /**
     * 明细流水ID
     */
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(long summaryId) {
        this.summaryId = summaryId;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    /**
     * Returns null until setDetailIds is called, whereas the long ids default to 0.
     */
    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }
}
