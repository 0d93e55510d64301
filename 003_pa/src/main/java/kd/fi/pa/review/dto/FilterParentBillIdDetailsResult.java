/*
 * Pairs one parent bill id with the entry rows found for it during summary-level data tracing.
 * Both values are fixed by the constructor, and the list comes back as the same reference that was
 * passed in.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 【汇总】数据追溯，通过单据id对应的所有分录
 *
 */
public class FilterParentBillIdDetailsResult {

    //单据id
    private long parentBillId;

    //单据id对应的所有分录
    private List<DynamicObject> details;

    public FilterParentBillIdDetailsResult(long parentBillId, List<DynamicObject> details) {
        this.parentBillId = parentBillId;
        this.details = details;
    }

    public long getParentBillId() {
        return parentBillId;
    }

    public List<DynamicObject> getDetails() {
        return details;
    }
}
