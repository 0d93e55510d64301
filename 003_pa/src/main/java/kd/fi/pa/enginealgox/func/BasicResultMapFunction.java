package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;

/**
 * Rearranges each row into the layout an output writes: the result fields are taken by name from
 * the source row, fields the source lacks become null and extra source fields are dropped.
 */
public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -2853364512437061840L;

    private final PARowMetaBuilder sourceRowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    public BasicResultMapFunction(RowMeta sourceRowMeta, RowMeta resultRowMeta) {
        // The source meta is set so the framework can check the incoming rows against it.
        setSourceRowMeta(sourceRowMeta);
        this.sourceRowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.resultRowMetaBuilder = new PARowMetaBuilder(resultRowMeta);
    }

    @Override
    public RowX map(RowX sourceRowX) {
        // Each row is read through the source meta and converted by field name into the result
        // layout.
        return resultRowMetaBuilder.createConversion(sourceRowMetaBuilder.create(sourceRowX)).getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Must describe exactly the rows that map returns.
        return resultRowMetaBuilder.getRowMeta();
    }
}
