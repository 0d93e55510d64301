/*
 * Wraps an analysis model record and finds its account dimension among the dimension_entry rows.
 * It then uses that dimension to expand an account node into itself plus all its descendants.
 */
package kd.fi.pa.mservice.system;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.pa.mservice.BusinessDynamic;
import kd.fi.pa.mservice.BusinessDynamicFactory;

public class AnalysisModel extends BusinessDynamic {

    private static final long serialVersionUID = -1729962896751977201L;
    /**
     * Filled lazily by generator and kept for later calls; null means no account dimension has
     * been found yet.
     */
    private DynamicObject accountField = null;

    public AnalysisModel(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Scans every entry without stopping, so when more than one entry has necessity_dim "2" the
     * last one wins.
     */
    private void generator() {
        DynamicObjectCollection dEntry = getDynamic().getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String necessity = entry.getString("necessity_dim");
            if (Objects.equals("2", necessity)) {
                accountField = dimension;
            }
        }
    }

    /**
     * Throws when no entry qualifies. The field then stays null, so each later call scans the
     * entries again.
     */
    public DynamicObject getAccountField() {
        if (accountField == null) {
            generator();
            if (accountField == null) {
                throw new KDBizException("dimension account not null.");
            }
        }
        return accountField;
    }

    public Dimension getAccountDimension() {
        return BusinessDynamicFactory.createDimension(getAccountField());
    }

    public Set<Long> getSelfAndChildAccountIds(Long nodeId) {
        Dimension dimension = getAccountDimension();
        return dimension.loopAllChildIdAndSelf(Collections.singleton(nodeId));
    }
}
