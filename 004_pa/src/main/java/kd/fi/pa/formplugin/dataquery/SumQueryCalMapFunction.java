/*
 * MapFunction that recomputes report_afterallocation for each row as before-allocation minus send
 * plus receive, then appends three sort columns after the original fields. map and
 * getResultRowMeta must stay in step: both append their columns in the order before-allocation,
 * send, receive.
 */
package kd.fi.pa.formplugin.dataquery;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * @Description 重新计算分配后数据，并追加排序字段
 */
public class SumQueryCalMapFunction extends MapFunction {

    private static final long serialVersionUID = 7207934981255822604L;

    /**
     * Sort key given to zero amounts, so zeros sort below nearly any real amount.
     */
    private final static BigDecimal MIN_VALUE = new BigDecimal(-999999999999999999L);
    private final RowMeta rowMeta;

    public SumQueryCalMapFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] oldDataObj = ((AbstractRow) row).values();
        Object[] addDataObj = new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        // 调整后数据重新计算
        BigDecimal beforeAllocation = row.getBigDecimal("report_beforeallocation");
        BigDecimal send = row.getBigDecimal("report_send");
        BigDecimal receive = row.getBigDecimal("report_receive");
        // For example, 100 before allocation, 30 sent and 10 received give 80.
        BigDecimal afterAllocation = beforeAllocation.subtract(send).add(receive);
        int index = rowMeta.getFieldIndex("report_afterallocation");
        // The recomputed value replaces the existing column in place.
        oldDataObj[index] = afterAllocation;

        // 因为排序最小值填充为 -999999999999999999L了，分配后如果为0全部显示，需要添加 sort字段
        if(beforeAllocation.compareTo(BigDecimal.ZERO) == 0){
            // A zero amount gets MIN_VALUE as its sort key, while a nonzero amount keeps itself;
            // send 0 sorts as MIN_VALUE and send 5 sorts as 5.
            addDataObj[0] = MIN_VALUE;
        }else{
            addDataObj[0] = beforeAllocation;
        }
        if(send.compareTo(BigDecimal.ZERO) == 0){
            addDataObj[1] = MIN_VALUE;
        }else{
            addDataObj[1] = send;
        }
        if(receive.compareTo(BigDecimal.ZERO) == 0){
            addDataObj[2] = MIN_VALUE;
        }else{
            addDataObj[2] = receive;
        }
        // The old values followed by the three sort keys, matching the field order of
        // getResultRowMeta.
        Object[] newDataObj = new Object[oldDataObj.length + addDataObj.length];
        System.arraycopy(oldDataObj, 0, newDataObj, 0, oldDataObj.length);
        System.arraycopy(addDataObj, 0, newDataObj, oldDataObj.length, addDataObj.length);
        return newDataObj;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field beforeAllocationSortField =
                new Field("report_beforeallocation_sort", DataType.BigDecimalType);
        Field sendSortField = new Field("report_send_sort", DataType.BigDecimalType);
        Field receiveSortField = new Field("report_receive_sort", DataType.BigDecimalType);
        Field[] fields = rowMeta.getFields();
        Field[] addFields =
                new Field[] {beforeAllocationSortField, sendSortField, receiveSortField};

        Field[] newFields = new Field[fields.length + addFields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        System.arraycopy(addFields, 0, newFields, fields.length, addFields.length);
        // Builds a fresh RowMeta on each call; its fields must match the values appended in map.
        return new RowMeta(newFields);
    }
}
