/*
 * Keeps only the rows whose dimhash string the given Bloom filter might contain. A Bloom filter
 * can give false positives but not false negatives, so a row whose dimhash was put into the filter
 * is never dropped.
 */
package kd.fi.pa.enginealgox.func.summary;

import com.google.common.hash.BloomFilter;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 根据维度hash过滤历史汇总数据
 */
public class DimhashFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -3034885449573992223L;

    private final int dimhashIndex;

    private final BloomFilter<String> dimhashBloomFilter;

    public DimhashFilterFunction(RowMeta rowMeta,BloomFilter<String> dimhashBloomFilter) {
        // The field index is resolved once here, so test reads by position for each row.
        this.dimhashIndex = rowMeta.getFieldIndex("dimhash");
        this.dimhashBloomFilter = dimhashBloomFilter;
    }

    @Override
    public boolean test(RowX rowX) {
        String dimhash = rowX.getString(dimhashIndex);
        return dimhashBloomFilter.mightContain(dimhash);
    }
}
