/* Stand-in for the host class kd.bos.algox.GroupedDataSetX: an AlgoX data set grouped by fields, as a
 * generate-rule script groups it for its GroupReduceFunction (GroupReduceFunctionProxy). */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.AlgoSupport;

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
            int[] indexes = Arrays.stream(fields).mapToInt(f -> source.getRowMeta().getFieldIndex(f)).toArray();
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] values : source.rows()) {
                groups.computeIfAbsent(AlgoSupport.key(values, indexes), k -> new ArrayList<>()).add(new RowX(values.clone()));
            }
            List<Object[]> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, row -> result.add(row.values().clone()));
            }
            return result;
        });
    }
}
