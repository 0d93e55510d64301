/*
 * Serializable holder for the parameters of one source-review request: model, detail and sub
 * execution log ids, display flags, period, organisation and account id lists, and two JSON filter
 * strings. FAFReviewSourceHelper reads its getters to fill the faf_reviewsource custom parameters.
 */
package kd.fi.pa.formplugin.datareview.dto;

import java.io.Serializable;
import java.util.List;

/**
 *  查看来源的数据传输对象
 *
 */
public class FAFReviewSourceDTO implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = -7820401635044203681L;

    /**
     * The ids are primitives and default to 0 when never set, so an unset id is passed on as 0
     * rather than null.
     */
    private long modelId;
    private long detailId;
    private long subExecLogId;
    private boolean showNumber;
    private long periodId;
    private boolean onlyShowProcessBefore;
    /**
     * The setters store the given list reference, so later changes the caller makes to the list
     * show through the getters.
     */
    private List<Long> orgIds;
    private List<Long> accountIds;
    /**
     * The filters are kept as raw JSON text; nothing in this class parses or checks them.
     */
    private String customFilterJson;
    private String dimFilterValueJson;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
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

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isOnlyShowProcessBefore() {
        return onlyShowProcessBefore;
    }

    public void setOnlyShowProcessBefore(boolean onlyShowProcessBefore) {
        this.onlyShowProcessBefore = onlyShowProcessBefore;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getCustomFilterJson() {
        return customFilterJson;
    }

    public void setCustomFilterJson(String customFilterJson) {
        this.customFilterJson = customFilterJson;
    }

    public String getDimFilterValueJson() {
        return dimFilterValueJson;
    }

    public void setDimFilterValueJson(String dimFilterValueJson) {
        this.dimFilterValueJson = dimFilterValueJson;
    }
}
