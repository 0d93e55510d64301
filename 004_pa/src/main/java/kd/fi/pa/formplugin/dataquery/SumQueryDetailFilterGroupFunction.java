/*
 * Group reducer that keeps a group only when exactly one of its rows has a data status that
 * DataStatusEnum marks as off. It then emits that row first, followed by the group's other rows. A
 * group with no such row produces nothing, and a group with more than one raises KDBizException.
 * The output keeps the source row layout.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.fi.pa.algo.RowProcessor;
import kd.fi.pa.enums.DataStatusEnum;

/**
 * @Description 用于过滤出最小明细维度集合的数据
 */
public class SumQueryDetailFilterGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    private final RowProcessor sourceRowProcessor;

    public SumQueryDetailFilterGroupFunction(RowMeta rowMeta){
        setSourceRowMeta(rowMeta);
        sourceRowProcessor = new RowProcessor(rowMeta);
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        List<Row> offDetailRows = new ArrayList<>(1);
        List<Row> otherDetailRows = new ArrayList<>(16);
        while (iter.hasNext()) {
            Row row = iter.next();
            // datastatus is read as a long and narrowed to a byte to look up the enum code.
            long dataStatus = (long) sourceRowProcessor.getValue("datastatus", row);
            DataStatusEnum dataStatusEnum = DataStatusEnum.getEnumByCode((byte) dataStatus);
            if(dataStatusEnum.isOffStatus()){
                offDetailRows.add(row);
            } else {
                otherDetailRows.add(row);
            }
        }
        // 没有分摄差异明细的分组直接忽略
        if(offDetailRows.size() == 1){
            // The off row is emitted first, so within a kept group it comes before the other rows.
            collector.collect(((AbstractRow)offDetailRows.get(0)).values());
            // 同时输出该分组的其余明细
            for (Row row : otherDetailRows) {
                Object[] rowValues = ((AbstractRow) row).values();
                collector.collect(rowValues);
            }
        } else if(offDetailRows.size() > 1){
            // 有多条满足分摄差异类型字段上的最小明细维度不可能
            throw new KDBizException("found more than one same dimension off detail");
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The rows pass through unchanged, so the source meta describes the output.
        return this.sourceRowMeta;
    }
}
