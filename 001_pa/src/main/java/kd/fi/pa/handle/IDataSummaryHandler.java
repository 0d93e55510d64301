package kd.fi.pa.handle;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.handle.impl.ShareDataSummaryHandler;

/**
 * Adds detail rows of an analysis model into its summary rows.
 */
public interface IDataSummaryHandler {

    /**
     * The handler used by the actions; a new instance each call, as handlers keep no state.
     */
    static IDataSummaryHandler getInstance() {
        // Callers see only the interface; the concrete class is chosen here alone.
        return new ShareDataSummaryHandler();
    }

    /**
     * Groups the detail rows by their dimension values, adds their measures into the matching
     * summary rows (inserting missing ones) and marks the details as used.
     *
     * @return the number of summary rows inserted or updated
     */
    Long summary(Collection<DynamicObject> detailList, Long analysisModelId);
}
