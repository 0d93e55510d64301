/*
 * MapFunction that overwrites fields in each row of an algo data set with the values in
 * accountDataMap, keyed by field name. The same map applies to every row, and the rows keep the
 * source layout.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.fi.pa.algo.RowProcessor;

/**
 * @Description 处理科目汇总数据添加到结果数据集map
 */
public class SumQueryAccountMapFunction extends MapFunction {

    private static final long serialVersionUID = -3372652906001765513L;

    private final Map<String, Object> accountDataMap;
    private final RowProcessor rowProcessor;


    public SumQueryAccountMapFunction(RowMeta rowMeta, Map<String, Object> accountDataMap){
        setSourceRowMeta(rowMeta);
        this.rowProcessor = new RowProcessor(rowMeta);
        this.accountDataMap = accountDataMap;
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowData = ((AbstractRow) row).values();
        for (Map.Entry<String, Object> entry : accountDataMap.entrySet()) {
            // RowProcessor, built on the source row meta, places each value into the row's own
            // array by field name.
            rowProcessor.updateValue(entry.getKey(), rowData,entry.getValue());
        }
        return rowData;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The layout is unchanged because only values are replaced.
        return this.getSourceRowMeta();
    }
}
