package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One summary row of a model table with the ids of its detail rows, in the order added.
 */
public class ModelTableSummaryDetailMappingDTO implements Serializable {

    private static final long serialVersionUID = 7320963553193860912L;

    private Long summaryId;

    /**
     * This is never null. getDetailIds returns this same list, so adding through it also changes
     * the mapping.
     */
    private final List<Long> detailIds = new ArrayList<>(4);

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void addDetailId(Long detailId) {
        detailIds.add(detailId);
    }
}
