/*
 * Passes rows through unchanged while renaming every column of their layout by dropping its first
 * character, so later steps see the same values under shorter names. The constructor stores the
 * source layout and derives the renamed one once; map returns each row as it came, so values keep
 * their original positions.
 */
package kd.fi.pa.enginealgox.func;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

public class SqlFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = 1417872041574203274L;

    /**
     * 结果集元数据
     */
    private final RowMeta resultRowMeta;

    public SqlFieldMapFunction(RowMeta rowMeta) {
        // Must run before buildResultRowMeta, which reads sourceRowMeta.
        setSourceRowMeta(rowMeta);
        this.resultRowMeta = buildResultRowMeta();
    }

    /**
     * 对源数据集中的每一行执行map函数。
     *
     * <p><b>请不要直接修改输入参数![sourceRowX]</b>
     *
     * @param sourceRowX 原始源为一行数据
     * @return 返回处理后的一行数据
     */
    @Override
    public RowX map(RowX sourceRowX) {
        return sourceRowX;
    }

    /**
     * 返回map函数返回的数据集的布局。
     *
     * @return 函数返回Rowx的布局
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    // 构建结果集元数据
    private RowMeta buildResultRowMeta() {
        Field[] sourceFields = this.sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];

        for (int i = 0; i < sourceFields.length; i++) {
            // 去掉字段名的首字符作为结果字段名
            Field sourceFieldCopy = sourceFields[i].copy();
            String sourceFieldName = sourceFieldCopy.getName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                // For example a field named xamount becomes amount; a one-character name becomes
                // empty, and null or empty names are kept.
                sourceFieldCopy.setName(sourceFieldName.substring(1));
            }
            resultFields[i] = sourceFieldCopy;
        }

        return new RowMeta(resultFields);
    }
}
