/*
 * Converts the join columns of a dataset to strings and passes every other column through
 * unchanged. The constructor copies each field of the input row meta and switches those named in
 * fieldSet to StringType, remembering their indexes. map then fills a new array of the same width.
 * Join values that are not already strings are converted with String.valueOf, so keys of different
 * types, such as a Long and a String id, compare as equal text.
 */
package kd.fi.pa.conf;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JoinTableJoinFieldToStringMapFunction extends MapFunction {

    private static final long serialVersionUID = -1L;
    private final Set<Integer> fieldIndexSet;
    private final RowMeta resultRowMeta;

    /**
     * Field names not present in rowMeta are ignored; the result meta always has as many fields as
     * the input.
     */
    public JoinTableJoinFieldToStringMapFunction(RowMeta rowMeta, Set<String> fieldSet) {
        Field[] fields = rowMeta.getFields();
        Field[] copyFields = new Field[fields.length];
        fieldIndexSet = new HashSet<>();
        for(int i = 0;i < fields.length;i ++){
            copyFields[i] = fields[i].copy();
            if(fieldSet.contains(fields[i].getName())){
                // 只处理连接字段，类型全部转String；非连接字段全部原值映射
                copyFields[i].setDataType(DataType.StringType);
                fieldIndexSet.add(i);
            }
        }
        this.resultRowMeta = new RowMeta(copyFields);
    }

    @Override
    public Object[] map(Row row) {
        // Values are copied by position, so row must follow the input row meta given to the
        // constructor.
        Object[] obj = new Object[resultRowMeta.getFieldCount()];
        for(int i = 0;i < obj.length;i ++){
            if(fieldIndexSet.contains(i)){
                // Strings pass through as they are; other values are converted, e.g. the Long 1001
                // becomes "1001".
                if(row.get(i) instanceof String){
                    obj[i] = row.get(i);
                }
                else {
                    // A null value stays null; String.valueOf would turn it into the text "null".
                    obj[i] = row.get(i) == null ? null : String.valueOf(row.get(i));
                }
            }
            else {
                obj[i] = row.get(i);
            }
        }
        return obj;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

}
