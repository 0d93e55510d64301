/* Stand-in for the host class kd.bos.algo.dataset.join.JoinDataSetBuilder: an inner or left join of two
 * in-memory data sets on equal field values. Selected fields may be written "name as alias". */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.host.AlgoSupport;

public class JoinDataSetBuilder implements JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String> leftOn = new ArrayList<>();
    private final List<String> rightOn = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    public JoinDataSetBuilder(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        leftOn.add(leftField);
        rightOn.add(rightField);
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    /** Left rows in order, each followed by its matches; a left join keeps unmatched left rows with nulls. */
    @Override
    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        String[] leftFields = leftSelect != null ? leftSelect : leftMeta.getFieldNames();
        String[] rightFields = rightSelect != null ? rightSelect : rightMeta.getFieldNames();
        int[] leftIndexes = new int[leftFields.length];
        int[] rightIndexes = new int[rightFields.length];
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < leftFields.length; i++) {
            leftIndexes[i] = select(leftMeta, leftFields[i], fields);
        }
        for (int i = 0; i < rightFields.length; i++) {
            rightIndexes[i] = select(rightMeta, rightFields[i], fields);
        }
        int[] leftKey = leftOn.stream().mapToInt(leftMeta::getFieldIndex).toArray();
        int[] rightKey = rightOn.stream().mapToInt(rightMeta::getFieldIndex).toArray();

        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Row row : right) {
            Object[] values = ((AbstractRow) row).values();
            rightByKey.computeIfAbsent(AlgoSupport.key(values, rightKey), k -> new ArrayList<>()).add(values);
        }
        List<Object[]> result = new ArrayList<>();
        for (Row row : left) {
            Object[] leftValues = ((AbstractRow) row).values();
            List<Object> key = AlgoSupport.key(leftValues, leftKey);
            List<Object[]> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches == null) {
                if (!leftOuter) {
                    continue;
                }
                matches = Collections.singletonList(new Object[rightMeta.getFieldCount()]);
            }
            for (Object[] rightValues : matches) {
                Object[] values = new Object[leftIndexes.length + rightIndexes.length];
                for (int i = 0; i < leftIndexes.length; i++) {
                    values[i] = leftValues[leftIndexes[i]];
                }
                for (int i = 0; i < rightIndexes.length; i++) {
                    values[leftIndexes.length + i] = rightValues[rightIndexes[i]];
                }
                result.add(values);
            }
        }
        return Algo.create(JoinDataSetBuilder.class.getName()).createDataSet(result.iterator(),
                new RowMeta(fields.toArray(new Field[0])));
    }

    private static int select(RowMeta meta, String selected, List<Field> fields) {
        String[] parts = selected.trim().split("(?i)\\s+as\\s+");
        int index = meta.getFieldIndex(parts[0].trim());
        fields.add(new Field(parts.length > 1 ? parts[1].trim() : meta.getField(index).getName(), meta.getDataType(index)));
        return index;
    }
}
