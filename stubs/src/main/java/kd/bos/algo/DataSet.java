/* Stand-in for the host class kd.bos.algo.DataSet: rows held in memory and read once, front to back.
 * Operations work on the rows not read yet and return a new data set; Java functions run row by row,
 * string expressions (filter, select) are evaluated as SQL by the stand-in's H2 database. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.util.Tuple2;
import kd.bos.host.AlgoSupport;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rowMeta, rows.get(cursor++));
    }

    /** The data set is its own iterator: rows read through it are consumed. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet filter(String expression) {
        return new DataSet(rowMeta, AlgoSupport.filter(rowMeta, remaining(), expression));
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : remaining()) {
            if (function.test(row(rowMeta, values.clone()))) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : remaining()) {
            result.add(function.map(row(rowMeta, values.clone())));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    /** SQL expressions, each optionally with "as alias", e.g. select("a", "b as c", "x + y as z"). */
    public DataSet select(String... expressions) {
        Tuple2<RowMeta, List<Object[]>> result = AlgoSupport.select(rowMeta, remaining(), String.join(",", expressions));
        return new DataSet(result.t1, result.t2);
    }

    public DataSet removeFields(String[] fieldNames) {
        Set<Integer> removed = new HashSet<>();
        for (String name : fieldNames) {
            removed.add(rowMeta.getFieldIndex(name));
        }
        int[] kept = new int[rowMeta.getFieldCount() - removed.size()];
        for (int i = 0, k = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                kept[k++] = i;
            }
        }
        return new DataSet(project(rowMeta, kept), project(remaining(), kept));
    }

    public GroupbyDataSet groupBy(String[] fieldNames) {
        return new GroupbyDataSet(this, fieldNames);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSetBuilder(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSetBuilder(this, right, true);
    }

    /** The rows of both data sets, laid out by this one's meta. */
    public DataSet union(DataSet other) {
        List<Object[]> result = new ArrayList<>(remaining());
        result.addAll(other.remaining());
        return new DataSet(rowMeta, result);
    }

    /** Sorts by fields given as "name", "name asc" or "name desc"; nulls come first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> AlgoSupport.compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Object[]> result = new ArrayList<>(remaining());
        result.sort(order);
        return new DataSet(rowMeta, result);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] values : remaining()) {
            unique.putIfAbsent(AlgoSupport.key(values, null), values);
        }
        return new DataSet(rowMeta, new ArrayList<>(unique.values()));
    }

    /** At most count rows, starting at row start. */
    public DataSet limit(int start, int count) {
        List<Object[]> all = remaining();
        int from = Math.min(start, all.size());
        return new DataSet(rowMeta, new ArrayList<>(all.subList(from, Math.min(all.size(), from + count))));
    }

    /** An independent data set with the rows not read yet. */
    public DataSet copy() {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : remaining()) {
            result.add(values.clone());
        }
        return new DataSet(rowMeta, result);
    }

    /** The number of non-null values of the field, or of distinct ones. */
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        List<Object> values = new ArrayList<>();
        for (Object[] row : remaining()) {
            if (row[index] != null) {
                values.add(AlgoSupport.key(new Object[] {row[index]}, null).get(0));
            }
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    static Row row(RowMeta meta, Object[] values) {
        return new AbstractRow(meta, values) { };
    }

    static RowMeta project(RowMeta meta, int[] indexes) {
        return new RowMeta(Arrays.stream(indexes).mapToObj(i -> meta.getField(i).copy()).toArray(Field[]::new));
    }

    static List<Object[]> project(List<Object[]> rows, int[] indexes) {
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            Object[] projected = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                projected[i] = values[indexes[i]];
            }
            result.add(projected);
        }
        return result;
    }
}
