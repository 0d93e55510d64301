/* Stand-in for the host class kd.bos.algox.CoGroupDataSetX: the co-group of two AlgoX data sets. Rows of
 * both sides are grouped by the key fields added with on; the function gets each key's left and right
 * rows, keys in the order they first appear on the left, then right-only keys. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.AlgoSupport;

public class CoGroupDataSetX extends DataSetX {

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function, String[] leftKeys, String[] rightKeys) {
        super(left.session, function.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> leftGroups = group(left, leftKeys);
            Map<List<Object>, List<RowX>> rightGroups = group(right, rightKeys);
            Map<List<Object>, Boolean> keys = new LinkedHashMap<>();
            leftGroups.keySet().forEach(k -> keys.put(k, true));
            rightGroups.keySet().forEach(k -> keys.put(k, true));
            List<Object[]> result = new ArrayList<>();
            for (List<Object> key : keys.keySet()) {
                function.coGroup(leftGroups.getOrDefault(key, Collections.emptyList()),
                        rightGroups.getOrDefault(key, Collections.emptyList()), row -> result.add(row.values().clone()));
            }
            return result;
        });
        this.left = left;
        this.right = right;
        this.function = function;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
    }

    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final String[] leftKeys;
    private final String[] rightKeys;

    /** Adds a key: the left field must equal the right field. */
    public CoGroupDataSetX on(String leftField, String rightField) {
        String[] newLeft = Arrays.copyOf(leftKeys, leftKeys.length + 1);
        String[] newRight = Arrays.copyOf(rightKeys, rightKeys.length + 1);
        newLeft[leftKeys.length] = leftField;
        newRight[rightKeys.length] = rightField;
        return new CoGroupDataSetX(left, right, function, newLeft, newRight);
    }

    static Map<List<Object>, List<RowX>> group(DataSetX dataSet, String[] keys) {
        int[] indexes = Arrays.stream(keys).mapToInt(k -> dataSet.getRowMeta().getFieldIndex(k)).toArray();
        return dataSet.rows().stream().collect(Collectors.groupingBy(values -> AlgoSupport.key(values, indexes),
                LinkedHashMap::new, Collectors.mapping(values -> new RowX(values.clone()), Collectors.toList())));
    }
}
