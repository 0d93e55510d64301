/* Stand-in for the host class kd.bos.algox.DataSetX: a node of a job graph. Its rows are computed in
 * memory when the job session commits (once, then shared by every node built on it); functions get a
 * copy of each row, string filters are evaluated as SQL by the stand-in's H2 database. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.host.AlgoSupport;

public class DataSetX {

    final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Keeps the rows for which the SQL condition over the fields holds, e.g. "collectstatus=1". */
    public DataSetX filter(String condition) {
        return derive(rowMeta, () -> AlgoSupport.filter(rowMeta, rows(), condition));
    }

    public DataSetX filter(FilterFunction function) {
        return derive(rowMeta, () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rows()) {
                if (function.test(new RowX(values.clone()))) {
                    result.add(values);
                }
            }
            return result;
        });
    }

    public DataSetX map(MapFunction function) {
        return derive(function.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rows()) {
                result.add(function.map(new RowX(values.clone())).values().clone());
            }
            return result;
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return derive(function.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rows()) {
                function.flatMap(new RowX(values.clone()), row -> result.add(row.values().clone()));
            }
            return result;
        });
    }

    /** Appends the fields, each row getting the matching default value. */
    public DataSetX addFields(Field[] fields, Object[] defaultValues) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        return derive(new RowMeta(all), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rows()) {
                Object[] extended = Arrays.copyOf(values, all.length);
                System.arraycopy(defaultValues, 0, extended, values.length, fields.length);
                result.add(extended);
            }
            return result;
        });
    }

    public DataSetX removeFields(String[] fieldNames) {
        Set<Integer> removed = new HashSet<>();
        for (String name : fieldNames) {
            removed.add(rowMeta.getFieldIndex(name));
        }
        List<Field> kept = new ArrayList<>();
        List<Integer> keptIndexes = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                kept.add(rowMeta.getField(i));
                keptIndexes.add(i);
            }
        }
        return derive(new RowMeta(kept.toArray(new Field[0])), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rows()) {
                result.add(keptIndexes.stream().map(i -> values[i]).toArray());
            }
            return result;
        });
    }

    /** The first count rows. */
    public DataSetX top(int count) {
        return derive(rowMeta, () -> new ArrayList<>(rows().subList(0, Math.min(count, rows().size()))));
    }

    /** Groups the rows by the fields for a GroupReduceFunction. */
    public GroupedDataSetX groupBy(String... fields) {
        return new GroupedDataSetX(this, fields);
    }

    /** Pairs this data set (left) with another (right) by the fields given through CoGroupDataSetX.on. */
    public CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction function) {
        return new CoGroupDataSetX(this, right, function, new String[0], new String[0]);
    }

    /** Writes the rows to the output when the session commits. */
    public void output(Output output) {
        session.addOutput(this, output);
    }

    synchronized List<Object[]> rows() {
        if (rows == null) {
            rows = source.get();
        }
        return rows;
    }

    private DataSetX derive(RowMeta meta, Supplier<List<Object[]>> compute) {
        return new DataSetX(session, meta, compute);
    }
}
