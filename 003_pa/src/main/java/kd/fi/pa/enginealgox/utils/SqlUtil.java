package kd.fi.pa.enginealgox.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Builds the parameterised SQL that the algo outputs run once per row. A field x is column fx;
 * each '?' stands for one field of the row meta.
 */
public class SqlUtil {

    private static final String KEY_FIELD = "id";

    private SqlUtil() {
    }

    /**
     * INSERT with one parameter per field, in the row meta's order.
     */
    public static String getInsertSQL(RowMeta rowMeta, String tableName) {
        // For example, fields [amount, id] give "INSERT INTO t (famount, fid) VALUES (?, ?)".
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (Field field : rowMeta.getFields()) {
            columns.add(column(field));
            marks.add("?");
        }
        return "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", marks) + ")";
    }

    /**
     * UPDATE by id: every other field is set.
     */
    public static String getUpdateSQL(RowMeta rowMeta, String tableName) {
        // The parameters follow the row meta's order only when id is the last field.
        return getUpdateSQLExcludeFields(rowMeta, tableName, Collections.emptySet());
    }

    /**
     * UPDATE by id and the excluded fields (sharding fields that pick the row but are not
     * changed): the other fields are set. The parameters follow the row meta's order when, as in
     * the row metas of AnalysisModelRowMetaBuilder, the set fields come before id and the excluded
     * fields after it.
     */
    public static String getUpdateSQLExcludeFields(RowMeta rowMeta, String tableName, Set<String> excludeFields) {
        List<String> sets = new ArrayList<>();
        List<String> wheres = new ArrayList<>();
        for (Field field : rowMeta.getFields()) {
            String name = field.getName();
            // id is matched ignoring case. Excluded names must match exactly.
            if (KEY_FIELD.equalsIgnoreCase(name) || excludeFields.contains(name)) {
                wheres.add(column(field) + " = ?");
            } else {
                sets.add(column(field) + " = ?");
            }
        }
        // The row meta needs at least one field to set and one key field; otherwise SET or WHERE
        // is left empty. For example, [amt, id, org] excluding {org} gives "UPDATE t SET famt = ?
        // WHERE fid = ? AND forg = ?".
        return "UPDATE " + tableName + " SET " + String.join(", ", sets) + " WHERE " + String.join(" AND ", wheres);
    }

    private static String column(Field field) {
        // For example, field "amount" maps to column "famount".
        return "f" + field.getName();
    }
}
