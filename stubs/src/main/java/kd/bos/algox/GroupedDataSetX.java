/* Stand-in for the host class kd.bos.algox.GroupedDataSetX: an AlgoX data set grouped by fields, as a
 * generate-rule script groups it for its GroupReduceFunction (GroupReduceFunctionProxy). */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

public class GroupedDataSetX {

    private final DataSetX source;
    private final String[] fields;

    GroupedDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** Calls the function once per group, groups in the order they first appear. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(source.session, function.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (List<RowX> group : CoGroupDataSetX.group(source, fields).values()) {
                function.reduce(group, row -> result.add(row.values().clone()));
            }
            return result;
        });
    }
}
