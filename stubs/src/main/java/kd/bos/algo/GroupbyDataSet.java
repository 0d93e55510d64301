/* Stand-in for the host class kd.bos.algo.GroupbyDataSet: the rows of a data set grouped by fields,
 * either summed (sum ... finish) or handed group by group to a reduce function. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.AlgoSupport;

public class GroupbyDataSet {

    private final DataSet source;
    private final int[] groupIndexes;
    private final List<Integer> sumIndexes = new ArrayList<>();
    private final List<String> sumNames = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupIndexes = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            groupIndexes[i] = source.getRowMeta().getFieldIndex(groupFields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sumIndexes.add(source.getRowMeta().getFieldIndex(field));
        sumNames.add(alias);
        return this;
    }

    /** One row per group: the group fields, then each sum (null when all its values are null). */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (Field field : DataSet.project(meta, groupIndexes).getFields()) {
            fields.add(field);
        }
        for (int i = 0; i < sumIndexes.size(); i++) {
            DataType type = meta.getDataType(sumIndexes.get(i));
            boolean integral = type == DataType.LongType || type == DataType.IntegerType;
            fields.add(new Field(sumNames.get(i), integral ? DataType.LongType : DataType.BigDecimalType));
        }
        RowMeta resultMeta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] values = new Object[resultMeta.getFieldCount()];
            for (int i = 0; i < groupIndexes.length; i++) {
                values[i] = group.get(0)[groupIndexes[i]];
            }
            for (int i = 0; i < sumIndexes.size(); i++) {
                BigDecimal sum = null;
                for (Object[] row : group) {
                    BigDecimal value = AlgoSupport.toBigDecimal(row[sumIndexes.get(i)]);
                    if (value != null) {
                        sum = sum == null ? value : sum.add(value);
                    }
                }
                values[groupIndexes.length + i] = AlgoSupport.toType(resultMeta.getDataType(groupIndexes.length + i), sum);
            }
            result.add(values);
        }
        return new DataSet(resultMeta, result);
    }

    /** Calls the function once per group, in the order the groups first appear. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = source.getRowMeta();
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Iterator<Object[]> values = group.iterator();
            function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Row next() {
                    return DataSet.row(meta, values.next().clone());
                }
            }, collected -> result.add(collected.clone()));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.remaining()) {
            groups.computeIfAbsent(AlgoSupport.key(row, groupIndexes), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}
